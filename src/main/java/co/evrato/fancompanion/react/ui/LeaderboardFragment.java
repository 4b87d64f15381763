/*
 * Builds the launch payload for the "Leaderboard" component. getLaunchOptions starts from
 * getSpecificLaunchOptions, which collects the login identity, session id and overall-leaderboard
 * URL. It then adds the tablet flag, the app settings and each app-specific option, and stores the
 * JSON as one string under "payload" in a Bundle.
 */
package co.evrato.fancompanion.react.ui;

import android.os.Bundle;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.react.core.ReactFragment;
import co.evrato.mercury.social.User;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import uk.co.evrato.enmasse.core.Enmasse;

public class LeaderboardFragment extends ReactFragment
{
    /**
     * Stays false unless setIsTablet is called before the launch options are built.
     */
    private boolean isTablet;

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    protected Bundle getLaunchOptions()
    {
        Bundle bundle = new Bundle();

        JsonObject payload = getSpecificLaunchOptions();
        // Covers an override that returns null, so the shared keys below still have an object to
        // go into.
        if (payload == null) {
            payload = new JsonObject();
        }

        try
        {
            payload.addProperty("is_tablet", isTablet);
            payload.add("app_setup", AppSettings.getSettings());

            // These are added last, so an app-specific key with the same name as an earlier key
            // replaces it.
            for (Map.Entry<String, JsonElement> e : getAppSpecificOptions().entrySet()) {
                payload.add(e.getKey(), e.getValue());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        bundle.putString("payload", payload.toString());

        return bundle;
    }

    protected JsonObject getSpecificLaunchOptions()
    {
        String access_token = "";
        String publicUserId = "";
        String loginSystem = "";

        String privateUserId = Enmasse.getInstance().getSessionId();
        String endpoint = Leaderboard.readEndpoint + "/api/projects/" + Leaderboard.lvisProjectUuid + "/leaderboards/overall/";

        // Facebook takes priority when both logins are authorised. With neither, the token, public
        // id and login system all stay empty strings, while the session id and URL are still sent.
        if (User.getCurrentUser().isFacebookAuthorised())
        {
            access_token = AccessToken.getCurrentAccessToken().getToken();

            if (Profile.getCurrentProfile() != null) {
                publicUserId = Profile.getCurrentProfile().getId();
            }

            loginSystem = "fb";
        }
        else if (User.getCurrentUser().isTwitterAuthorised())
        {
            publicUserId = String.valueOf(User.getCurrentUser().getCachedTwitterUser().getId());

            loginSystem = "tw";
        }

        JsonObject payload = new JsonObject();

        payload.addProperty("access_token", access_token);
        payload.addProperty("private_user_id", privateUserId);
        payload.addProperty("public_user_id", publicUserId);
        payload.addProperty("login_system", loginSystem);
        payload.addProperty("base_url", endpoint);

        return payload;
    }

    @Override
    protected String getMainComponentName() {
        return "Leaderboard";
    }
}
