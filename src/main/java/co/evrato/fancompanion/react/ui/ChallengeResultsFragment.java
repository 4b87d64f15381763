/*
 * Launches the ChallengeResults component with is_tablet in its payload, together with the app
 * settings and app-specific options that toLaunchOptions adds.
 */
package co.evrato.fancompanion.react.ui;

import android.os.Bundle;

import co.evrato.fancompanion.react.core.ReactFragment;

import com.google.gson.JsonObject;

/**
 * The challenge results tab.
 */
public class ChallengeResultsFragment extends ReactFragment
{
    private boolean isTablet;

    public static ChallengeResultsFragment newInstance() {
        return new ChallengeResultsFragment();
    }

    /**
     * Takes effect only when called before the component starts, since the value is read into the
     * launch options then.
     */
    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    protected Bundle getLaunchOptions()
    {
        JsonObject payload = new JsonObject();
        payload.addProperty("is_tablet", isTablet);

        return toLaunchOptions(payload);
    }

    @Override
    protected String getMainComponentName() {
        return "ChallengeResults";
    }
}
