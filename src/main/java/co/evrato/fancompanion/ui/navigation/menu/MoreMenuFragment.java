/*
 * Builds the "more" menu as a column of buttons, one per entry from the app settings, and hands a
 * tapped entry to the host activity, which must be a HomeActivity. Entries flagged secret appear
 * only while a stored preference reads as true. Tapping the left and right header buttons
 * alternately eight times flips that preference, rebuilds the list and restarts the host's voting
 * flow. The list is cleared and rebuilt on each build, so it matches the preference at that
 * moment.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.vote.evrato.EvratoVoteFragment;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;

import java.util.ArrayList;
import java.util.List;

public class MoreMenuFragment extends Fragment {

    /**
     * Assigned in onViewCreated before the first populateItems call; every rebuild writes into it.
     */
    private LinearLayout itemsContainer;
    /**
     * Counts clicks that alternate between buttons: a second click on the same button resets the
     * count, so that click counts as 1. For example left, right, left, right, left, right, left,
     * right reaches 8 on the eighth click and toggles, while left, left leaves the count at 1.
     */
    private View.OnClickListener secretClickListener = new View.OnClickListener() {

        private int lastClickedId;
        private int clickCount;

        @Override
        public void onClick(View v) {

            if(v.getId() == lastClickedId){
                clickCount = 0;
                lastClickedId = 0;
            }

            lastClickedId = v.getId();
            clickCount++;

            if (clickCount >= 8) {
                clickCount = 0;
                lastClickedId = 0;

                // A missing or empty stored string means hidden entries are off; otherwise
                // Boolean.valueOf treats only "true", in any letter case, as on.
                String showHiddenStr = PrefsTools.readString("key_menu_show_hidden_elements");
                boolean showHidden = false;

                if (!TextUtils.isEmpty(showHiddenStr)) {
                    showHidden = Boolean.valueOf(showHiddenStr);
                }

                PopupTools.showToast(getActivity(), "Secret mode " + (showHidden ? "disabled" : "enabled"));

                // Stores the opposite of the value just read, as "true" or "false", which
                // populateItems reads back.
                PrefsTools.writeString("key_menu_show_hidden_elements", String.valueOf(!showHidden));

                reloadAfterSecretToggle();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_more, container, false);
    }

    private void populateItems() {
        // Clearing first keeps repeated rebuilds from the secret toggle from stacking duplicate
        // buttons.
        itemsContainer.removeAllViews();
        List<AppSettings.MenuItem> items = AppSettings.getMoreMenu();

        LinearLayout.LayoutParams itemLayoutParams;
        // Tablets get fixed-width buttons from a dimension resource; phones stretch them to full
        // width.
        if (RMApplication.isTablet) {
            itemLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tablet_menu_button_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        String showHiddenStr = PrefsTools.readString("key_menu_show_hidden_elements");
        boolean showHidden = false;

        if (!TextUtils.isEmpty(showHiddenStr)) {
            showHidden = Boolean.valueOf(showHiddenStr);
        }

        List<AppSettings.MenuItem> itemsToShow = new ArrayList<>();

        for (AppSettings.MenuItem item : items) {
            if (!item.secret || showHidden) {
                itemsToShow.add(item);
            }
        }

        for (int i = 0; i < itemsToShow.size(); i++) {
            final AppSettings.MenuItem menuItem = itemsToShow.get(i);
            View itemView = View.inflate(getContext(), R.layout.menu_more_item, null);
            Button itemButton = itemView.findViewById(R.id.item_button);
            itemButton.setText(menuItem.caption);
            // menuItem is a fresh final variable on each pass, so each button logs and opens its
            // own entry.
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.MORE, GATracker.Action.CLICK, menuItem.caption);
                    openItem(menuItem);
                }
            });

            itemsContainer.addView(itemView, itemLayoutParams);
        }
    }

    /**
     * Any failure here, such as the host not being a HomeActivity, is printed rather than thrown,
     * after the preference has already been written.
     */
    private void reloadAfterSecretToggle() {
        try {
            populateItems();

            EvratoVoteFragment voteFragment = ((HomeActivity) getActivity()).getEvratoVoteFragment();
            if (voteFragment != null) {
                voteFragment.startVotingFlow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openItem(AppSettings.MenuItem menuItem) {
        ((HomeActivity) getActivity()).openMenuItem(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.version)).setText("v".concat("3.0.1541"));

        boolean tablet = RMApplication.isTablet;

        View leftButton = view.findViewById(R.id.left_btn);
        View rightButton = view.findViewById(R.id.right_btn);
        leftButton.setOnClickListener(secretClickListener);
        rightButton.setOnClickListener(secretClickListener);

        itemsContainer = view.findViewById(R.id.items);
        populateItems();
    }
}
