package co.evrato.fancompanion.ui.navigation.menu;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;

/** Test support: the More tab's pages, and the items opened from them as a user taps them. */
final class Menus {

    private Menus() {
    }

    /** Opens the More tab and returns its page of the given type (Xplore or More). */
    static <T extends Fragment> T page(HomeActivity home, Class<T> type) throws Exception {
        for (int i = 0; i < home.getTabs().size(); i++) {
            if ("more".equals(home.getTabs().get(i).type)) {
                home.openTab(i);
            }
        }
        AppRun.idle(500);
        for (Fragment tab : home.getTabFragments()) {
            if (tab instanceof MenuFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return type.cast(page);
                    }
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " on the More tab");
    }

    /** The More page's buttons' captions, in order. */
    static String captions(HomeActivity home) throws Exception {
        StringBuilder captions = new StringBuilder();
        ViewGroup items = (ViewGroup) page(home, MoreMenuFragment.class).getView().findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            captions.append(i > 0 ? ", " : "").append(((TextView) items.getChildAt(i).findViewById(R.id.item_button)).getText());
        }
        return captions.toString();
    }

    /** Taps the More page's button with that caption; returns the menu item screen it opened, or null. */
    static MenuItemFragment open(HomeActivity home, String caption) throws Exception {
        ViewGroup items = (ViewGroup) page(home, MoreMenuFragment.class).getView().findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View button = items.getChildAt(i).findViewById(R.id.item_button);
            if (caption.equals(((TextView) button).getText().toString())) {
                button.performClick();
                AppRun.idle(1000);
                Fragment item = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return item instanceof MenuItemFragment ? (MenuItemFragment) item : null;
            }
        }
        throw new AssertionError("No More item " + caption + " in " + captions(home));
    }

    /** The fragment an opened item shows in its frame. */
    static Fragment shown(MenuItemFragment item) {
        return item.getChildFragmentManager().findFragmentById(R.id.menu_item_frame_layout);
    }
}
