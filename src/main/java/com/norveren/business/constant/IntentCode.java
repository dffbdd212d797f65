/*
 * Result and request codes for activity result handling.
 */
package com.norveren.business.constant;

import android.app.Activity;

public class IntentCode {
    public static final int RESULT_OK = Activity.RESULT_OK;
    public static final int REQUEST_FOR_CLIP = 5001;


}
