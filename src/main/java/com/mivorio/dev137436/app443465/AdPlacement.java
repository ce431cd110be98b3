/*
 * Holds the AdFormat enum, whose only value is NONE.
 */
package com.mivorio.dev137436.app443465;

/**
 * Where a banner is placed. Only the format is used: showBannerAd passes NONE.
 */
public final class AdPlacement
{
    public enum AdFormat
    {
        NONE
    }
}
