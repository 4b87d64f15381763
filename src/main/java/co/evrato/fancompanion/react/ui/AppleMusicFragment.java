/*
 * Keeps whether the component may start in its arguments bundle under "started", and the
 * overridden startReactApplication checks that flag, so the base onCreateView launches the
 * component only once it is set. start sets the flag and launches at once if the view exists;
 * otherwise the next onCreateView does it. Child screens are built already started, with their
 * path stored under "uri", which getLaunchOptions hands to the component.
 */
package co.evrato.fancompanion.react.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.react.core.ReactFragment;

import com.google.gson.JsonObject;

/**
 * The music tab. Its component starts once start() is called (when LViS first connects); deeper
 * /music/... paths open as child music screens, started at once, on its child back stack.
 */
public class AppleMusicFragment extends ReactFragment
{
    private static final String ARG_STARTED = "started";
    private static final String ARG_URI = "uri";

    public static AppleMusicFragment newInstance(boolean started)
    {
        Bundle args = new Bundle();
        args.putBoolean(ARG_STARTED, started);

        AppleMusicFragment fragment = new AppleMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void start()
    {
        // Only the first call has an effect; later ones find the flag set and do nothing.
        if (!getArguments().getBoolean(ARG_STARTED))
        {
            getArguments().putBoolean(ARG_STARTED, true);
            // Without a view there is no root view yet; onCreateView starts the component when it
            // makes one.
            if (getView() != null) {
                startReactApplication();
            }
        }
    }

    /**
     * Opens uri as a child music screen, unless the top child already shows it.
     */
    public void openChildFragment(String uri)
    {
        Fragment top = getChildFragmentManager().findFragmentById(R.id.music_child_container);
        // Compares the requested path with the top child's, so opening the same path twice in a
        // row adds only one screen.
        if (top != null && TextUtils.equals(uri, top.getArguments().getString(ARG_URI))) {
            return;
        }

        AppleMusicFragment fragment = newInstance(true);
        fragment.getArguments().putString(ARG_URI, uri);

        // Each child goes on the back stack, so a back press removes it and shows the screen
        // beneath.
        getChildFragmentManager().beginTransaction()
                .add(R.id.music_child_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Child music screens cover this one.
        view.setId(R.id.music_child_container);
        view.setBackgroundResource(R.color.colorPrimary);
        return view;
    }

    @Override
    protected void startReactApplication()
    {
        if (getArguments().getBoolean(ARG_STARTED)) {
            super.startReactApplication();
        }
    }

    @Override
    protected Bundle getLaunchOptions()
    {
        JsonObject payload = new JsonObject();
        payload.addProperty("is_tablet", RMApplication.isTablet);
        // The tab itself has no stored uri, so its payload carries a JSON null here.
        payload.addProperty("uri", getArguments().getString(ARG_URI));

        return toLaunchOptions(payload);
    }

    @Override
    protected String getMainComponentName() {
        return "AppleMusic";
    }
}
