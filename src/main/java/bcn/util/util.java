package bcn.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Helpers shared by the screens: alerts, number format, the device IMEI and the XID encoding of
 * the V5 operations.
 */
public class util {

    /**
     * Shows an alert with an OK button; cancelable says whether Back or a tap outside closes it.
     */
    public void alertDialog(Activity activity, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Groups thousands with commas, e.g. FormatNumber(1234, 0) gives "1,234".
     */
    public String FormatNumber(int number, int decimals) {
        return String.format(Locale.US, "%,." + decimals + "f", (double) number);
    }

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getImei();
    }

    /**
     * Encodes a value for the V5 operations (UTF-8 URL encoding): digits pass unchanged.
     */
    public static String setXID(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a value that a V5 operation encoded, e.g. a register's letters.
     */
    public static String getXID(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
