package com.raltaZo;

/**
 * The largest bitmap that a hardware-accelerated canvas draws, read by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
public final class TextureLimits {

    public static int maxTextureWidth;
    public static int maxTextureHeight;

    private TextureLimits() {
    }
}
