/*
 * Selects a camera preview size and rotates or mirrors semi-planar YUV420 frames, where a Y plane
 * of width*height bytes is followed by height/2 rows of interleaved two-byte chroma pairs.
 * getOptimalPreviewSize passes its request to getCloselyPreSize, which prefers an exact size and
 * otherwise the closest aspect ratio. The rotate methods read from data, write into a
 * caller-supplied imageBuffer of at least width*height*3/2 bytes and return that same buffer.
 * yuvMirror flips a frame left to right in place. All methods are static and keep no state.
 */
package com.zego.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtil {
    /**
     * 根据给定的尺寸与候选尺寸列表看是否有匹配的
     */
    public static Camera.Size getCloselyPreSize(int surfaceWidth, int surfaceHeight,
                                                List < Camera.Size > preSizeList) {

        int ReqTmpWidth;
        int ReqTmpHeight;
        ReqTmpWidth = surfaceWidth;
        ReqTmpHeight = surfaceHeight;

        // The exact pass runs first and returns the first entry whose width and height both equal
        // the request, so a supported size is used unchanged.
        for (Camera.Size size: preSizeList) {
            if ((size.width == ReqTmpWidth) && (size.height == ReqTmpHeight)) {
                return size;
            }
        }

        // The fallback compares width/height ratios only and ignores area. For example, a 1280x720
        // request (1.778) picks 1920x1080 (1.778) over 640x480 (1.333). With surfaceHeight 0 the
        // ratio is infinite, or NaN for 0x0, so no delta beats the minimum and null is returned,
        // as it is for an empty list.
        float reqRatio = ((float) ReqTmpWidth) / ReqTmpHeight;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size: preSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            // Strict less-than keeps the earliest of several sizes with an equal ratio, so list
            // order breaks ties.
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        return retSize;
    }

    /**
     * The argument order differs from getCloselyPreSize: the list comes first here.
     */
    public static  Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        return getCloselyPreSize(width, height, sizes);
    }

    // YUV420 格式是 Y::U::V = 4:1:1
    // 先y数据y分量,然后u,v分量交替放置
    public static byte[] rotateYUV420Degree180(byte[] data, byte[] imageBuffer,
                                               int imageWidth, int imageHeight)
    {
        // Reversing the whole Y plane byte by byte turns it 180 degrees, because output index pos
        // takes input index width*height-1-pos.
        int pos = 0;
        // 旋转Y
        for (int it = imageWidth * imageHeight - 1; it >= 0; --it ){
            imageBuffer[pos] = data[it] ;
            pos += 1;
        }

        // 旋转U，V
        for (int it = imageWidth * imageHeight * 3 / 2 - 1; it >= imageWidth * imageHeight; it -= 2){
            imageBuffer[pos] = data[it-1];
            pos += 1;
            imageBuffer[pos] = data[it];
            pos += 1;
        }
        return imageBuffer;
    }

    // YUV420 格式是 Y::U::V = 4:1:1
    // 先y数据y分量,然后u,v分量交替放置
    public static byte[] rotateYUV420Degree270(byte[] data, byte[] imageBuffer,
                                               int imageWidth, int imageHeight)
    {
        // nWidth and nHeight start at zero, so this block runs whenever either dimension is
        // non-zero and sets wh to the Y plane size and uvHeight to the chroma row count.
        int nWidth = 0, nHeight = 0;
        int wh = 0;
        int uvHeight = 0;
        if (imageWidth != nWidth || imageHeight != nHeight){
            nWidth = imageWidth;
            nHeight = imageHeight;
            wh = imageWidth * imageHeight;
            uvHeight = imageHeight >> 1; // uvHeight = height / 2
        }
        // 旋转Y
        int k = 0;
        // Each output row of imageHeight bytes is one source column read from top to bottom,
        // starting from the rightmost, so the output is imageHeight wide and imageWidth tall.
        for (int i = imageWidth - 1; i >= 0; i--){
            int nPos = 0;
            for (int j = 0; j < imageHeight; j++) {
                // For a 4x2 frame, the first output row is data[3], data[7] and the next is
                // data[2], data[6].
                imageBuffer[k] = data[nPos + i];
                k++;
                nPos += imageWidth;
            }
        }
        // Each two-byte pair column, from the rightmost, is read down uvHeight rows and written as
        // a unit. imageWidth is taken as even.
        for (int i = imageWidth - 2; i >= 0; i = i-2){
            // nPos restarts at the chroma plane for each pair column. For a 4x2 frame, k continues
            // from 8, and the pairs at 10-11 and then 8-9 are written in that order.
            int nPos = wh;
            for (int j = 0; j < uvHeight; j++) {
                imageBuffer[k] = data[nPos + i];
                imageBuffer[k + 1] = data[nPos + i + 1];
                k += 2;
                nPos += imageWidth;
            }
        }
        return imageBuffer;
    }

    // YUV420 格式是 Y::U::V = 4:1:1
    // 先y数据y分量,然后u,v分量交替放置
    public static byte[] rotateYUV420Degree90(byte[] data, byte[] imageBuffer,
                                              int imageWidth, int imageHeight)
    {
        // 旋转Y
        int k = 0;
        // Output row i is source column i read from bottom to top, which gives a plane imageHeight
        // wide and imageWidth tall. For a 4x2 frame, the first row is data[4], data[0].
        for(int i = 0; i < imageWidth; i++) {
            for(int j = imageHeight - 1; j >= 0; j--) {
                imageBuffer[k] = data[j * imageWidth + i];
                k++;
            }
        }

        // 旋转U，V
        int uPos = imageWidth * imageHeight * 3 / 2 - 1;
        // it indexes the second byte of each pair, stepping from imageWidth-1 down to 1, which
        // visits every pair column when imageWidth is even.
        for(int it = imageWidth - 1; it > 0; it -= 2) {
            int nPos = imageWidth * imageHeight;
            for(int j = 0; j < imageHeight / 2; j++) {
                imageBuffer[uPos] = data[nPos + it];
                uPos -= 1;

                imageBuffer[uPos] = data[nPos + it - 1];
                uPos -= 1;

                nPos += imageWidth;
            }
        }
        return imageBuffer;
    }

    /**
     * Swaps bytes from both ends of each Y row, and whole two-byte pairs from both ends of each
     * chroma row.
     */
    public static void yuvMirror(byte[] yuvBuffer, int width, int height) {
        int i = 0, j = 0;
        byte temp;

        // Mirror y
        for (j = 0; j < height; j ++) {
            i = j * width;
            // k is the last byte of row j, and the swap stops when i meets k, so a middle byte in
            // an odd-width row stays put.
            int k = (j + 1) * width - 1;
            while (i < k) {
                temp = yuvBuffer[i];
                yuvBuffer[i] = yuvBuffer[k];
                yuvBuffer[k] = temp;
                i++;
                k--;
            }
        }

        // Mirror uv
        int offset = width * height;
        for (j = 0; j < height / 2; j ++) {
            i = j * width;
            // k starts at the first byte of the row's last pair, so whole pairs trade places and
            // keep their byte order. For width 4, pair 0-1 swaps with pair 2-3.
            int k = (j + 1) * width - 2;
            while (i < k) {
                temp = yuvBuffer[i + offset];
                yuvBuffer[i + offset] = yuvBuffer[k + offset];
                yuvBuffer[k + offset] = temp;

                temp = yuvBuffer[i + offset + 1];
                yuvBuffer[i + offset + 1] = yuvBuffer[k + offset + 1];
                yuvBuffer[k + offset + 1] = temp;

                i += 2;
                k -= 2;
            }
        }
    }
}
