package com.mivorio.dev508729.app464580;

/**
 * The largest bitmap size a hardware-accelerated canvas can draw, as recorded by
 * MaxTextureSizeView and MaxTextureSizeLinearLayout. Both stay 0 until a hardware-accelerated
 * draw records them.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
