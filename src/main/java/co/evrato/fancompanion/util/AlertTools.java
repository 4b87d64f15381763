/*
 * Shows an error dialog on the UI thread, built from the dialog_error layout with the localized
 * error title, the given message and an OK button. The last dialog is kept in a static field, so
 * each call first dismisses the previous one. At most one dialog from this class is visible at a
 * time, and the OK button closes it through the same field.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.evrato.fancompanion.R;

public class AlertTools {

    /**
     * Shared by all calls and holding the last dialog built, together with the activity it was
     * created from, until the next call replaces it.
     */
    private static AlertDialog dialog;

    public static void showAlertError(final Activity activity, final String message) {
        // With a null activity nothing is shown and no error is raised.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater li = activity.getLayoutInflater();
                    // Back presses and outside taps do not close the dialog; the OK button or the
                    // next call to this method does.
                    builder.setCancelable(false);
                    View dialogView = li.inflate(R.layout.dialog_error, null);
                    TextView title = dialogView.findViewById(R.id.title);
                    TextView errorText = dialogView.findViewById(R.id.text);
                    Button button = dialogView.findViewById(R.id.button);

                    title.setText(R.string.error);
                    errorText.setText(message);
                    button.setText(R.string.ok);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the static field at click time; a later call has already
                            // dismissed this dialog and replaced the field.
                            dialog.dismiss();
                        }
                    });

                    builder.setView(dialogView);

                    dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    // Width, and on tablets the horizontal offset, are applied to the dialog after
                    // it is shown.
                    GlobalHelper.fixDialogWidth(activity, dialog);
                }
            });
        }
    }
}
