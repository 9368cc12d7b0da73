package org.talroro.core.video;

/**
 * Plain data holder with public fields; url defaults to null and the ints to 0.
 */
public class BBRtcImage {
    public String url; // image url
    public int x;
    public int y;
    public int width; //image width
    public int height; //image height
}
