package com.mivorio.dev508729.app464580;

/**
 * Ad settings.
 */
public final class AdConfig {
    private AdConfig() {
    }

    /** Where a content ad goes; NONE means no ad. */
    public enum AdPlacement {
        NONE
    }
}
