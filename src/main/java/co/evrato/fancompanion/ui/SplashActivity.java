package co.evrato.fancompanion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.util.DeepLinksHelper;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PrefsTools;

import java.util.Observable;
import java.util.Observer;

import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

/**
 * The launcher. Opens LViS and, once it has initialised, loads the project's app settings and
 * starts HomeActivity, handing on as "target" the launch intent's "target" extra or the deep link
 * of a dynamic link that the launch intent carries. Offline it says so and offers a retry.
 * HomeActivity comes back here when the settings are empty or have changed; with its settings
 * loaded, it is handed on to at once.
 */
public class SplashActivity extends Activity {

    private String target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        target = getIntent().getStringExtra("target");
        DeepLinksHelper.receiveDeepLink(this, getIntent(), new Observer() {
            @Override
            public void update(Observable observable, Object link) {
                if (link != null) {
                    target = link.toString();
                }
                // A launch while HomeActivity runs with the settings it needs: a new connection
                // would cut HomeActivity's, so it only gets the target.
                if (!AppSettings.isEmpty() && !"true".equals(PrefsTools.readString("key_need_to_restart"))) {
                    openHomeActivity();
                } else {
                    connectLViS();
                }
            }
        });
    }

    public void onRetryClick(View view) {
        connectLViS();
    }

    private void connectLViS() {
        boolean connected = NetworkTools.isConnected(this);
        findViewById(R.id.progress).setVisibility(connected ? View.VISIBLE : View.GONE);
        findViewById(R.id.connection_error).setVisibility(connected ? View.GONE : View.VISIBLE);
        if (!connected) {
            return;
        }

        LViS.getInstance().open(new LViSObserver() {
            @Override
            public void onInit(boolean reinit) {
                if (!reinit) {
                    AppSettings.setSettings(LViS.getInstance().getSettings());
                    // The settings are fresh, so HomeActivity has no reason to restart.
                    PrefsTools.writeString("key_need_to_restart", String.valueOf(false));
                    openHomeActivity();
                }
            }

            @Override
            public void onScheduleReinit(long backoffMillis) {
            }

            @Override
            public void onEventPublished(Event event) {
            }

            @Override
            public void onSettingsChanged() {
            }
        });
    }

    private void openHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        if (target != null) {
            intent.putExtra("target", target);
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
