/*
 * Wraps the support-library self-permission checks with one method per permission group. Each
 * method returns true unless the check fails for the given context. For location, the result is
 * false only when fine and coarse are both denied. For storage, it is false only when read, write
 * and manage external storage are all denied, so one grant in the group is enough.
 * isPermissionGranted checks only the phone-state permission.
 */
package bcn.easytocar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UtilPermissions {
    public boolean isPermissionGranted(Context context) {
        boolean flg = true;
        if (!isPHONEGranted(context)) flg = false;
        return flg;
    }
    public boolean isCAMERAGranted(Context context) {
        boolean flg = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            flg = false;
        return flg;
    }
    public boolean isLOCATIONGranted(Context context) {
        boolean flg = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            flg = false;
        return flg;
    }
    public boolean isSTORAGEGranted(Context context) {
        boolean flg = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            flg = false;
        return flg;
    }
    public boolean isPHONEGranted(Context context) {
        boolean flg = true;
        // MainActivity uses this result to decide between its permission screen and its loading
        // screen.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            flg = false;
        return flg;
    }
}
