package co.evrato.fancompanion.ui.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;

/**
 * The cookie notice (from the app settings' cookie_popup_text, else the string resource) with an
 * agree button. Agreeing is handed to OnAgreeButtonClick, which stores
 * consent and dismisses the popup; back cancels it and reaches the OnCancelListener. Phones get a
 * full-screen theme; on tablets the popup is a dialog of a fixed width.
 */
public class CookiePopup extends AppCompatDialog {

    public interface OnAgreeButtonClick {
        void onClick();
    }

    public CookiePopup(Context context, DialogInterface.OnCancelListener onCancelListener,
                       final OnAgreeButtonClick onAgreeButtonClick, int themeResId, boolean isTablet) {
        super(context, themeResId);
        setContentView(R.layout.dialog_cookie_popup);
        setOnCancelListener(onCancelListener);
        // Only back cancels; a touch outside the tablet dialog does not.
        setCanceledOnTouchOutside(false);

        // The notice comes from the app settings where they hold one.
        TextView cookieText = findViewById(R.id.cookie_text);
        if (!TextUtils.isEmpty(AppSettings.getString("cookie_popup_text"))) {
            cookieText.setText(AppSettings.getString("cookie_popup_text"));
        } else {
            cookieText.setText(R.string.cookie_popup_text);
        }
        findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreeButtonClick.onClick();
            }
        });

        if (isTablet) {
            getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
