package com.norveren.business.util;

import com.norveren.business.base.BaseApplication;

public class DisplayUtil {

    public static int screenWPx() {
        return BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
