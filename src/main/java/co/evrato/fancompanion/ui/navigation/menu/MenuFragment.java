/*
 * Hosts a two-page menu: a pager holding an explore page and a more page, with a tab strip above
 * it that follows the pager. The pages are child fragments, so they live and die with this
 * fragment's view.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;

public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tablets get their own background; phones keep the one from the layout.
        if (RMApplication.isTablet) {
            view.setBackgroundResource(R.drawable.app_bg_tablet);
        }

        final ViewPager pager = view.findViewById(R.id.pager);
        final TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        MenuItemTabsAdapter tabsAdapter = new MenuItemTabsAdapter(getChildFragmentManager());
        tabsAdapter.addItem(getString(R.string.menu_xplore), new XploreMenuFragment());
        tabsAdapter.addItem(getString(R.string.menu_more), new MoreMenuFragment());

        pager.setAdapter(tabsAdapter);
        // A limit equal to the page count keeps both pages alive while switching tabs, instead of
        // rebuilding them.
        pager.setOffscreenPageLimit(tabsAdapter.getCount());

        tabLayout.setupWithViewPager(pager);
    }
}
