/*
 * Builds one row per contestant from AppSettings, showing the name and, when the contestant has an
 * image, that image loaded by Picasso behind it. A tap hands the contestant's tag to the
 * LatestFragment and switches back to the latest tab. setLatestFragment has to be called before
 * any row is tapped, because the click handler uses that field without a null check.
 */
package co.evrato.fancompanion.ui.navigation.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

/**
 * The Discover tab of the latest screen: the contestants of the settings. Picking one filters the
 * latest grid by the contestant's tag and switches back to it.
 */
public class DiscoverFragment extends Fragment {

    /**
     * Read only when a row is clicked, not when the rows are built, so it may be set after
     * onCreateView as long as that happens before the first tap.
     */
    private LatestFragment latestFragment;

    public void setLatestFragment(LatestFragment latestFragment) {
        this.latestFragment = latestFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        LinearLayout items = view.findViewById(R.id.discover_items);

        // Every contestant gets a row here, unlike the filter panel, which lists only those with
        // show_in_filter. The loop variable is final so that each row's handler keeps its own
        // contestant.
        for (final AppSettings.Contestant contestant : AppSettings.getContestants()) {
            View item = inflater.inflate(R.layout.view_contestant_filter_item, items, false);
            ((TextView) item.findViewById(R.id.item_text)).setText(contestant.name);
            // A null or empty image leaves the background as the layout draws it. Otherwise the
            // address goes through UrlTools.fixUrl before Picasso loads it.
            if (!TextUtils.isEmpty(contestant.image)) {
                Picasso.with(getActivity()).load(UrlTools.fixUrl(contestant.image)).into((ImageView) item.findViewById(R.id.item_background));
            }
            item.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set first and the tab switch comes after it.
                    latestFragment.setTag(contestant.tag);
                    latestFragment.switchFromDiscoverToLatest();
                }
            });
            items.addView(item);
        }
        return view;
    }
}
