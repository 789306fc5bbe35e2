package com.lorritec.launcher.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.lorritec.launcher.R;

public class DensityUtils {
    private static final int[] DIGITS = {R.drawable.number_0, R.drawable.number_1, R.drawable.number_2,
            R.drawable.number_3, R.drawable.number_4, R.drawable.number_5, R.drawable.number_6,
            R.drawable.number_7, R.drawable.number_8, R.drawable.number_9};

    public static int dpToPx(Context context, float dp) {
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * The drawable of a digit 0-9.
     */
    public static int getDigitResource(int digit) {
        return DIGITS[digit];
    }

    public static Toast makeToast(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }
}
