/*
 * Checks runtime permission grants through ContextCompat, singly or for a whole list.
 */
package permissions.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class PermissionUtil {

    // 权限是否已授予
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 权限是否全部已授予
    public static boolean hasPermissions(Context context, List<String> permissions) {
        // Stops at the first permission not granted; an empty list gives true, and a null list
        // throws NullPointerException.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }
}
