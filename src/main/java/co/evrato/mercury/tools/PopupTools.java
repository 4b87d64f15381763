/*
 * Shows the message as a short toast in the given context.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.widget.Toast;

public class PopupTools {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
