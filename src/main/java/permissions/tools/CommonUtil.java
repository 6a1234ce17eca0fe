/*
 * Writes and reads string values in a private SharedPreferences file chosen by name.
 */
package permissions.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class CommonUtil {

    // 保存本地存储信息
    public static void saveSettingNote(Context context, String fileName, Map<String, String> map) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new values.
        editor.apply();
    }

    // 获取本地存储信息, 未保存过的key为"0"
    public static String getSettingNote(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "0");
    }
}
