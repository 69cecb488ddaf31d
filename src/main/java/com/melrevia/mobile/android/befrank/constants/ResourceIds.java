/*
 * Holds the view ids the PIN screen looks up by position: ten numpad buttons and five digit
 * fields, in the order digits are entered and read back.
 */
package com.melrevia.mobile.android.befrank.constants;

import com.melrevia.mobile.android.befrank.R;

public class ResourceIds {

    public static final int[] BUTTON_IDS = new int[]{
            R.id.button0,
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
            R.id.button8,
            R.id.button9
    };

    public static final int[] PINCODE_DIGIT_IDS = new int[]{
            R.id.pin_0,
            R.id.pin_1,
            R.id.pin_2,
            R.id.pin_3,
            R.id.pin_4
    };
}
