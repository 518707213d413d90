/*
 * Reports whether the running device identifies itself with the rk3288_box model string.
 */
package net.zenretia.hardware.utils;

import android.os.Build;

public class Utils {

    private static final String MODEL_3288_BOX = "rk3288_box";

    public static boolean is3288Box() {
        // Exact, case-sensitive match, so any other spelling returns false.
        return Build.MODEL.equals(MODEL_3288_BOX);
    }
}
