/*
 * Shows one configured menu entry, choosing what to display from the entry's type string once the
 * view exists. The entry and the optional listener must be set through the setters before the view
 * is created, and with no entry nothing is shown. Tab entries build a pager of child pages, while
 * web, profile and voting-history entries swap one child fragment into a frame. The "tectonic"
 * type hands the entry to the listener instead of showing anything, and web pages and selected
 * tabs are logged through the global tracker.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;

public class MenuItemFragment extends Fragment {

    /**
     * onViewCreated reads this only once, so setting it after the view exists does not change what
     * is shown.
     */
    private AppSettings.MenuItem item;
    /**
     * May stay null; only the "tectonic" type uses it, and the call is skipped when it is missing.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItem(AppSettings.MenuItem item) {
        this.item = item;
    }

    public AppSettings.MenuItem getItem() {
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (item != null) {
            // Types not listed here match no branch, so no content is added and no view is made
            // visible.
            switch (item.type) {
                case "tabs":
                    showTabs(view);
                    break;
                case "webview":
                    showWebView(view);
                    RMApplication.globalTracker.trackEvent(item.caption, GATracker.Action.VIEW);
                    break;
                case "profile":
                    showProfile(view);
                    break;
                case "voting-history":
                    showVotingHistory(view);
                    break;
                case "tectonic":
                    if (itemClickListener != null) {
                        itemClickListener.onClick(item);
                    }
                    break;
            }
        }
    }

    private void showTabs(View view) {
        view.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

        ViewPager pager = view.findViewById(R.id.pager);
        final TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        MenuItemTabsAdapter tabsAdapter = new MenuItemTabsAdapter(getChildFragmentManager());

        if (item != null && item.tabs != null) {
            // Only web and voting-history tabs are supported; other types are skipped, so there
            // can be fewer tabs than configured entries. An exception while building one tab is
            // printed and drops only that tab.
            for (AppSettings.MenuItem tabItem : item.tabs) {
                try {
                    switch (tabItem.type) {
                        case "webview":
                            // The address prefers webviewUrl and falls back to uri when it is
                            // null.
                            tabsAdapter.addItem(tabItem.caption, SimpleWebViewFragment.newInstance(tabItem.webviewUrl != null ? tabItem.webviewUrl : tabItem.uri, WebViewHelper.getUserAgentIfAvailable()));
                            break;
                        case "voting-history":
                            tabsAdapter.addItem(tabItem.caption, new VotingHistoryFragment());
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        pager.setAdapter(tabsAdapter);
        // Keeping every page offscreen means each tab's page is created once and kept while the
        // user switches tabs.
        pager.setOffscreenPageLimit(tabsAdapter.getCount());

        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getText() != null) {
                    RMApplication.globalTracker.trackEvent(tab.getText().toString(), GATracker.Action.VIEW);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The listener is added after the pager has already selected the first tab, so it only
        // fires on later changes; the first tab is logged here by hand.
        if (tabLayout.getTabCount() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null && tab.getText() != null) {
                RMApplication.globalTracker.trackEvent(tab.getText().toString(), GATracker.Action.VIEW);
            }
        }

        // The first child of the tab layout is taken as the strip holding one view per tab, each
        // with LinearLayout params. Giving each a weight of 1 makes, for example, three tabs split
        // the width into equal thirds.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View v = tabs.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            layoutParams.weight = 1;
            v.setLayoutParams(layoutParams);
        }
    }

    private void showWebView(View view) {
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);

        // commitAllowingStateLoss lets the swap go through even after the host state was saved, at
        // the cost of losing the change if that state is restored.
        this.getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, SimpleWebViewFragment.newInstance(item.webviewUrl != null ? item.webviewUrl : item.uri, WebViewHelper.getUserAgentIfAvailable())).
                commitAllowingStateLoss();
    }

    private void showVotingHistory(View view) {
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);

        this.getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, new VotingHistoryFragment()).
                commitAllowingStateLoss();
    }

    private void showProfile(View view) {
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);

        this.getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, new ProfileFragment()).
                commitAllowingStateLoss();
    }

    public interface OnItemClickListener {
        void onClick(AppSettings.MenuItem item);
    }
}
