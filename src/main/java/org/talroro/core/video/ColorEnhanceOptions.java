/*
 * Holds two color enhancement levels, stored as given; the no-argument constructor keeps the
 * defaults of 0.5 strength and 1.0 skin protection.
 */
package org.talroro.core.video;

/*
Configuration options for color enhancement
 */
public class ColorEnhanceOptions {
    public float strengthLevel = 0.5f;
    public float skinProtectLevel = 1.0f;

    public ColorEnhanceOptions() {
    }

    public ColorEnhanceOptions(float strengthLevel, float skinProtectLevel) {
        this.strengthLevel = strengthLevel;
        this.skinProtectLevel = skinProtectLevel;
    }
}
