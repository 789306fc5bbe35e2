package lib.base.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM operator's country and network codes.
 */
public final class TelephonyUtils {

    private TelephonyUtils() {
    }

    /** MCC and MNC of the SIM operator ("46001"), "" when there is no SIM. */
    public static String getMccMnc(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    /** The MCC alone, "" when there is no SIM. */
    public static String getMcc(Context context) {
        String mccMnc = getMccMnc(context);
        return mccMnc.length() >= 3 ? mccMnc.substring(0, 3) : "";
    }
}
