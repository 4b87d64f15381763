/*
 * Builds an expandable menu from AppSettings.getXploreMenu each time the view is created.
 * populateMenu drops secret items unless a stored preference reads as true, then lays the cards
 * out as one column on phones or two alternating columns on tablets. Each card from
 * createMenuItemView either toggles an animated list of sub-items or, when it has none, passes its
 * item to handleMenuItemClick, which forwards it to HomeActivity. The animating flag is shared by
 * all cards, so while any resize runs, clicks on cards with sub-items are ignored. onViewCreated
 * sets up the container and the two rotation animations before it calls populateMenu, because the
 * cards use both.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class XploreMenuFragment extends Fragment
{
  /**
   * Receives the cards directly on phones, or two column layouts on tablets.
   */
  private LinearLayout itemsContainer;
  /**
   * Replaced on every toggle; it is only used to attach that toggle's listener.
   */
  private AnimationTools.ResizeAnimation resizeAnimation;
  /**
   * Set true in onAnimationStart and false in onAnimationEnd of each resize; one flag covers every
   * card.
   */
  private boolean animating = false;
  /**
   * Rotates the expand icon about its centre from 0 to 180 degrees; collapseAnimation does the
   * reverse. Both are shared by all cards and get their duration and fill settings in
   * onViewCreated.
   */
  private Animation expandAnimation = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
  private Animation collapseAnimation = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
  /**
   * Set in populateMenu and used both for the sub-item row height and for the expanded container
   * height.
   */
  private int subItemHeight;
  private LinearLayout.LayoutParams subItemParams;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_menu_xplore, container, false);
  }

  private void populateMenu()
  {
    List<AppSettings.XploreMenuItem> xploreMenuItems;
    try {
      xploreMenuItems = AppSettings.getXploreMenu();
    }
    catch (Exception e) {
      // A failure to read the menu gives an empty list, so the layout below still runs with zero
      // items.
      xploreMenuItems = new ArrayList<AppSettings.XploreMenuItem>();
    }

    // Must be set before any createMenuItemView call, since sub-item rows use subItemParams and
    // the click handler uses subItemHeight.
    subItemHeight = getResources().getDimensionPixelSize(R.dimen.xplore_menu_sub_item_height);
    subItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, subItemHeight);

    String showHiddenStr = PrefsTools.readString("key_menu_show_hidden_elements");
    // Only a value that Boolean.valueOf reads as true (case-insensitive "true") reveals secret
    // items; a missing, empty or any other value hides them.
    boolean showSecretElements = !TextUtils.isEmpty(showHiddenStr) && Boolean.valueOf(showHiddenStr);

    if (!RMApplication.isTablet) {
      LinearLayout.LayoutParams buttonsLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
      buttonsLP.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
      // Phones get one vertical list in configuration order, each card with a large bottom margin.
      for (int i = 0; i < xploreMenuItems.size(); i++) {
        AppSettings.XploreMenuItem item = xploreMenuItems.get(i);
        if (!item.secret || showSecretElements) {
          View itemView = createMenuItemView(item);
          itemsContainer.addView(itemView, buttonsLP);
        }
      }
    }
    else {
      // Filtering first means the alternation below spreads only visible items between the
      // columns.
      List<AppSettings.XploreMenuItem> filteredItems = new ArrayList<AppSettings.XploreMenuItem>();
      for (AppSettings.XploreMenuItem item : xploreMenuItems) {
        if (!item.secret || showSecretElements) {
          filteredItems.add(item);
        }
      }

      // two columns, items alternate between them
      itemsContainer.setOrientation(LinearLayout.HORIZONTAL);
      int margin = getResources().getDimensionPixelSize(R.dimen.margin_large);
      int xMargin = getResources().getDimensionPixelSize(R.dimen.padding_x_large);
      int xxMargin = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
      itemsContainer.setPadding(xxMargin, xxMargin, xxMargin, xxMargin);
      LinearLayout.LayoutParams buttonsLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
      buttonsLP.bottomMargin = margin;
      // Column i takes indices i, i+2, i+4, so five visible items give 0, 2, 4 on the left and 1,
      // 3 on the right. Zero width with weight 0.5 splits the row evenly, and only the left column
      // gets a right margin as the gutter.
      for (int i = 0; i < 2; i++) {
        LinearLayout columnLL = new LinearLayout(getContext());
        columnLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams columnLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        columnLP.rightMargin = i == 1 ? 0 : xMargin;
        for (int j = i; j < filteredItems.size(); j += 2) {
          if (j < filteredItems.size()) {
            AppSettings.XploreMenuItem item = filteredItems.get(j);
            View itemView = createMenuItemView(item);
            columnLL.addView(itemView, buttonsLP);
          }
        }
        itemsContainer.addView(columnLL, columnLP);
      }
    }
  }

  private View createMenuItemView(final AppSettings.XploreMenuItem xploreItem)
  {
    View v = View.inflate(getContext(), R.layout.menu_xplore_item, null);

    ImageView itemBackground = v.findViewById(R.id.item_background);
    TextView imageTextView = v.findViewById(R.id.image_text);
    TextView titleTextView = v.findViewById(R.id.item_text);
    final ImageView expandIcon = v.findViewById(R.id.item_expand_icon);
    final LinearLayout subItemsContainer = v.findViewById(R.id.sub_items_container);
    // Starts collapsed; the click handler uses this visibility as the expanded/collapsed state.
    subItemsContainer.setVisibility(View.GONE);

    v.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (xploreItem.subItems != null) {
          if(animating)
            return;
          // Each sub-item counts one pixel more than subItemHeight; for example 3 sub-items at 48
          // px give 3 × 49 = 147 px.
          final int neededHeight = xploreItem.subItems.size() * (subItemHeight + 1);
          if (subItemsContainer.getVisibility() != View.VISIBLE) {
            // The container is made visible in onAnimationStart so it shows while growing; on
            // collapse it is hidden only in onAnimationEnd so it stays visible while shrinking.
            // The listener is attached right after startAnimation and still gets the start
            // callback, because the animation begins only on the next drawn frame.
            resizeAnimation = new AnimationTools.ResizeAnimation(subItemsContainer, neededHeight, 0);
            // Same 333 ms as the icon rotations, so the arrow and the list finish together.
            resizeAnimation.setDuration(333);
            subItemsContainer.startAnimation(resizeAnimation);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener()
            {
              @Override
              public void onAnimationStart(Animation animation) {
                subItemsContainer.setVisibility(View.VISIBLE);
                animating = true;
              }
              @Override
              public void onAnimationEnd(Animation animation) {
                animating = false;
              }
              @Override
              public void onAnimationRepeat(Animation animation) {}
            });
            expandIcon.startAnimation(expandAnimation);
          }
          else {
            resizeAnimation = new AnimationTools.ResizeAnimation(subItemsContainer, 0, neededHeight);
            resizeAnimation.setDuration(333);
            subItemsContainer.startAnimation(resizeAnimation);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener()
            {
              @Override
              public void onAnimationStart(Animation animation) {
                animating = true;
              }
              @Override
              public void onAnimationEnd(Animation animation) {
                subItemsContainer.setVisibility(View.GONE);
                animating = false;
              }
              @Override
              public void onAnimationRepeat(Animation animation) {}
            });
            expandIcon.startAnimation(collapseAnimation);
          }
        }
        else {
          // Only cards without sub-items dispatch and track a click; cards with sub-items leave
          // that to their sub-item rows.
          handleMenuItemClick(xploreItem);
          RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.CLICK, xploreItem.caption);
        }
      }
    });


    // content_type chooses the background; "other", any unknown value and null all get the same
    // drawable.
    if ("playalong".equals(xploreItem.content_type)) {
      v.setBackgroundResource(R.drawable.menu_xplore_item_playalong_background);
    }
    else if ("editorial".equals(xploreItem.content_type)) {
      v.setBackgroundResource(R.drawable.menu_xplore_item_editorial_background);
    }
    else if ("other".equals(xploreItem.content_type)) {
      v.setBackgroundResource(R.drawable.menu_xplore_item_other_background);
    }
    else {
      v.setBackgroundResource(R.drawable.menu_xplore_item_other_background);
    }

    // The icon is shown only for cards with sub-items, matching the branch taken on click.
    expandIcon.setVisibility(xploreItem.subItems != null ? View.VISIBLE : View.GONE);
    titleTextView.setText(xploreItem.caption);
    imageTextView.setText(xploreItem.title);
    Picasso.with(getActivity()).load(UrlTools.fixUrl(xploreItem.image)).into(itemBackground);

    if (xploreItem.subItems != null) {
      // Each sub-item row tracks its own caption and then dispatches its own MenuItem.
      for (final AppSettings.MenuItem item : xploreItem.subItems) {
        View subItemView = View.inflate(getContext(), R.layout.menu_xplore_sub_item, null);
        TextView subTextView = subItemView.findViewById(R.id.sub_item_text);
        subTextView.setText(item.caption);
        subItemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.CLICK, item.caption);
            handleMenuItemClick(item);
          }
        });
        subItemsContainer.addView(subItemView, subItemParams);
      }
    }

    return v;
  }

  private void handleMenuItemClick(final AppSettings.MenuItem item)
  {

    // The cast assumes the host is a HomeActivity; any other activity throws ClassCastException
    // here.
    final HomeActivity activity = (HomeActivity) getActivity();
    if ("webview".equals(item.type)) {
      // A new MenuItem is passed on instead of the original: uri becomes webviewUrl and caption is
      // set to the type string, while the original object is left unchanged.
      AppSettings.MenuItem itemCopy = new AppSettings.MenuItem();
      itemCopy.type = item.type;
      itemCopy.webviewUrl = item.uri;
      itemCopy.caption = item.type;
      itemCopy.target = item.target;
      activity.openMenuItem(itemCopy);
    }
    else if ("uri".equals(item.type)) {
      activity.openAnyURI(item.uri);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    itemsContainer = view.findViewById(R.id.items);
    // Clears whatever the layout placed in the container, so it holds only the generated cards.
    itemsContainer.removeAllViews();

    // Fill-after keeps the icon at its end angle after rotating, and the linear interpolator gives
    // a constant speed.
    expandAnimation.setDuration(333);
    expandAnimation.setFillAfter(true);
    expandAnimation.setFillEnabled(true);
    expandAnimation.setInterpolator(new LinearInterpolator());

    collapseAnimation.setDuration(333);
    collapseAnimation.setFillAfter(true);
    collapseAnimation.setFillEnabled(true);
    collapseAnimation.setInterpolator(new LinearInterpolator());
    // Called last because the cards depend on itemsContainer and on the configured animations.
    populateMenu();
  }
}
