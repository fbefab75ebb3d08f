/*
 * Reads a whole asset file into one string and returns an empty string if opening or reading
 * fails.
 */
package app.call.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetUtil {

    public static String readAssetText(Context context, String fileName) {
        StringBuffer buffer = new StringBuffer();
        try (InputStreamReader input =
                new InputStreamReader(context.getResources().getAssets().open(fileName));
                BufferedReader reader = new BufferedReader(input)) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped rather than kept, so a file holding "a" and "b" on two
                // lines yields "ab".
                buffer.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return buffer.toString();
    }
}
