/*
 * Names the five modes of PIN code handling: set, repeat, enter, change, settings.
 */
package com.melrevia.mobile.android.befrank.model;

public enum PinCodeMode {
    SET,
    REPEAT,
    ENTER,
    CHANGE,
    SETTINGS
}
