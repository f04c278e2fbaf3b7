package com.mivorio.dev508729.app464580;

/**
 * When an interstitial helper runs the action it was given (InterstitialHelperBase).
 */
public enum ActionTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
