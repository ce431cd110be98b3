package com.mivorio.dev137436.app443465;

/**
 * The largest bitmap a hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on its first draw.
 * Until then it holds 2048, a size every hardware-accelerated device supports.
 */
final class TextureLimits {
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private TextureLimits() {
    }
}
