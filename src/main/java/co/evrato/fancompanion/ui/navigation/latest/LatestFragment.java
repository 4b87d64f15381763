/*
 * Shows a feed of grid cells taken from HomeActivity, optionally narrowed to one contestant tag
 * and topped by a promo cell, and opens a tapped element as an external video, a webview or a
 * React detail fragment. buildGridCells is where every list shown in the adapter comes from:
 * setTag, notifyGrid, the new-items popup and the adapter's auto-update callback all rebuild from
 * it. They then either replace the adapter's cells outright or merge them while keeping the scroll
 * position. Scrolling, layout, focus, lifecycle and activity back-stack changes drive the shared
 * grid video player to play, pause, resume or stop. Child screens (detail, GTL, SSTO, filter,
 * discover) are tracked in fields, and the is...Open queries simply report whether those fields
 * are non-null.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.ContentTracker;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.Promo;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.ArticleFragment;
import co.evrato.fancompanion.react.ui.elements.AuditionGameFragment;
import co.evrato.fancompanion.react.ui.elements.GalleryFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameResultsFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.fancompanion.react.ui.elements.PredictionFragment;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.react.ui.elements.RankingPollFragment;
import co.evrato.fancompanion.react.ui.elements.Rater2Fragment;
import co.evrato.fancompanion.react.ui.elements.RaterFragment;
import co.evrato.fancompanion.react.ui.elements.SwingometerFragment;
import co.evrato.fancompanion.react.ui.elements.SwiperFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;
import co.evrato.fancompanion.ui.misc.FilterFragment;
import co.evrato.fancompanion.ui.misc.GridWebviewFragment;
import co.evrato.fancompanion.ui.misc.ReconnectionView;
import co.evrato.fancompanion.ui.navigation.discover.DiscoverFragment;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.fancompanion.util.ReactionsHelper;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.BitmapTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Hosted by HomeActivity: getHomeActivity casts the host activity, so attaching this fragment to
 * any other activity fails with a ClassCastException at the first call that needs it.
 */
public class LatestFragment extends Fragment {
    private static final String logTag = LatestFragment.class.getSimpleName();

    /**
     * Negative offset of 55 dp that hideNewItemsPopup animates the popup to, moving it up out of
     * view; showNewItemsPopup brings it back by animating to 0.
     */
    private static final float popupHiddenOffset = DeviceTools.dpToPx(-55);
    /**
     * Passed unchanged on every maybePlayVideo call, together with the grid's layout manager.
     */
    private static final int[] videoViewIds = { R.id.player_view, R.id.tweet_player_view };

    /**
     * Bound to the looper of the thread that creates the fragment; adapter callbacks post their
     * grid changes through it so those changes run after the current callback has returned.
     */
    private Handler handler = new Handler();

    private View gridContainer;
    private ImageView noDataBackground;
    private TextView newItemsPopup;
    private ImageView filterButton;
    private LinearLayout emojisLayout;

    /**
     * A tenth of the screen height, set in onViewCreated; scrollOffset accumulates dy in one
     * direction until it passes this value.
     */
    private int scrollThreshold;
    private int scrollOffset;

    private FilterFragment filterFragment;
    /**
     * True while a resize animation of the contestant panel runs; toggleContestantFilter ignores
     * calls while it is set.
     */
    private boolean filterAnimating = false;

    private View contestantsScroll;
    private LinearLayout contestantFilterContainer;
    private TextView contestantFilterName;
    private ImageView contestantFilterIcon;

    private RecyclerView gridView;
    private ReconnectionView reconnectionView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private GridAdapter gridAdapter;
    private GridLayoutManager gridLayoutManager;
    private AdvancedWebviewFragment gtlFragment;
    private AdvancedWebviewFragment sstoFragment;
    private BaseReactFragment detailFragment;
    /**
     * Kept so onDestroyView can unregister it from the activity's fragment manager.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * State for onScrolledVertically: distance scrolled toward the next header toggle, whether the
     * header is currently shown, and the previous scroll position.
     */
    private int pendingScrollDistance = 0;
    private boolean headerShown = true;
    private double lastScrollY = 0;

    /**
     * Id of the element most recently passed to showElement, whatever its type.
     */
    private long activeElementId;
    private TabLayout discoverTabs;
    private DiscoverFragment discoverFragment;
    /**
     * Contestant tag that buildGridCells filters by; null means no filter.
     */
    private String filterTag;

    /**
     * Stores the tag, shows the contestant's name in the filter header (or the default label for
     * null), then force-rebuilds the grid. A tag with no matching contestant keeps the current
     * label but still sets the filter.
     */
    public void setTag(String tag) {
        this.filterTag = tag;

        if (tag != null) {
            AppSettings.Contestant contestant = AppSettings.getContestantByTag(tag);

            if (contestant != null) {
                contestantFilterName.setText(contestant.name);
            }
        } else if (contestantFilterName != null) {
            contestantFilterName.setText(AppSettings.getString("default_contestant_grid_label"));
        }

        // Forced, because a changed filter produces a different list, not new cells at the top.
        notifyGrid(true);
    }

    /**
     * Builds the list the adapter shows. It copies the activity's list, so the filtering and promo
     * insertion below change only the copy. Returns an empty list when the fragment has no host
     * activity.
     */
    private List<GridCell> buildGridCells() {
        if (getHomeActivity() == null) {
            return new ArrayList<>();
        }

        List<GridCell> cells = new ArrayList<>(getHomeActivity().getGridCells());

        if (filterTag != null) {
            List<GridCell> filtered = new ArrayList<>();

            // A cell is kept when any of its element's tags equals filterTag ignoring case; the
            // break stops a cell with two matching tags from being added twice. Example: filter
            // "x" over cells tagged [x], [y], [X, x] keeps the first and third, once each.
            for (GridCell cell : cells) {
                String[] tags = AppSettings.getElementTags(cell.getElement());

                for (String tag : tags) {
                    if (filterTag.equalsIgnoreCase(tag)) {
                        filtered.add(cell);
                        break;
                    }
                }
            }

            // If nothing matches, the unfiltered list is shown and more content is requested from
            // the activity, so the filter can match once more cells arrive.
            if (filtered.size() > 0) {
                cells = filtered;
            } else if (getHomeActivity() != null) {
                getHomeActivity().loadMore();
            }
        }

        // The promo, when configured, always goes to index 0, as a Hero cell if its hero flag is
        // set and a Rectangle otherwise. So adapter positions are activity positions plus one
        // whenever a promo exists.
        AppSettings.Promo appSettingsPromo = AppSettings.getPromo();

        if (appSettingsPromo != null) {
            Promo promo = new Promo(appSettingsPromo);
            cells.add(0, new GridCell(appSettingsPromo.hero ? GridCell.Type.Hero : GridCell.Type.Rectangle, null, promo));
        }

        return cells;
    }

    public List<GridCell> getAdapterCells() {
        return gridAdapter.getGridCells();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MLog.d(logTag,"onCreateView");
        return inflater.inflate(R.layout.fragment_latest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View gridRootLayout = view.findViewById(R.id.grid_root_layout);

        final String background = UrlTools.fixUrl(AppSettings.getString("grid_background_image"));

        //region Variables
        gridContainer = view.findViewById(R.id.grid_container);
        noDataBackground = view.findViewById(R.id.no_data_background);

        // Example: a screen 1920 px high gives a threshold of 192 px of scrolling between video
        // checks.
        scrollThreshold = DeviceTools.getDeviceMetrics(getContext()).heightPixels / 10 ;
        //endregion

        //region Grid
        if (RMApplication.isTablet) {
            view.findViewById(R.id.grid_layout).setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT));
            view.findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(this.getResources().getDimensionPixelOffset(R.dimen.grid_cell_margin),0, 0, 0);
            noDataBackground.setLayoutParams(params);
        }

        newItemsPopup = view.findViewById(R.id.popup_new_items);

        filterButton = view.findViewById(R.id.filter_button);

        // Phones and tablets use different reaction bars; on tablets it is pinned to the bottom,
        // 75 dp high, with its inner row as wide as the grid panel.
        emojisLayout = view.findViewById(RMApplication.isTablet ? R.id.view_emojis_tablet : R.id.view_emojis_phone);

        if (RMApplication.isTablet) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) DeviceTools.dpToPx(75));
            params.gravity = Gravity.BOTTOM;
            emojisLayout.setLayoutParams(params);

            view.findViewById(R.id.emojies_inner_layout).setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // contestant filter
        contestantsScroll = view.findViewById(R.id.contestants_scroll);
        contestantFilterContainer = view.findViewById(R.id.contestant_filter_container);
        contestantFilterName = view.findViewById(R.id.contestant_filter_name);
        contestantFilterName.setText(AppSettings.getString("default_contestant_grid_label"));
        contestantFilterIcon = view.findViewById(R.id.contestant_filter_icon);

        view.findViewById(R.id.contestant_filter_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContestantFilter();
            }
        });

        // The contestant filter header is shown only when the contestant_filter_shown setting is
        // true.
        view.findViewById(R.id.contestant_filter_header_layout).setVisibility(!AppSettings.getBoolean("contestant_filter_shown") ? View.GONE : View.VISIBLE);

        gridView = view.findViewById(R.id.grid);
        reconnectionView = view.findViewById(R.id.reconnection_view);
        emptyText = view.findViewById(R.id.text);
        progressBar = view.findViewById(R.id.progress);

        // Two spans, but the lookup returns 2 for every position, so each cell fills a whole row
        // and the grid is laid out as a single column.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 2;
            }
        });

        gridView.setLayoutManager(gridLayoutManager);
        gridView.setHasFixedSize(true);

        // The adapter reports three events: it needs more content, it wants an auto-update check,
        // and a cell was tapped.
        gridAdapter = new GridAdapter(getActivity(), gridView, new GridAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A progress cell is appended only when the activity reports that it started
                // loading; posting defers the adapter change until after this callback returns.
                if (getHomeActivity().loadMore()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter.addProgressCell();
                            }
                        });
                    }
            }
        }, new GridAdapter.OnAutoUpdateListener() {
            @Override
            public void onAutoUpdate() {
                // The auto-update check only runs while the new-items popup is showing.
                if (isViewVisible(newItemsPopup)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the promo cell at index 0 so the comparison below looks at the
                            // first content cell in both lists.
                            int cellsOffset = 0;
                            if (AppSettings.getPromo() != null) {
                                cellsOffset++;
                            }

                            // Hide the popup once the adapter already shows the newest cell
                            if (buildGridCells().get(cellsOffset) == getAdapterCells().get(cellsOffset)) {
                                hideNewItemsPopup();
                            }

                            // When the rebuilt list is longer than the adapter's, the extra cells
                            // are merged in while the visible cell stays where it is.
                            if (buildGridCells().size() > getAdapterCells().size()) {
                                updateGridSeamlessly();
                            }
                        }
                    });
                }
            }
        }, new GridAdapter.OnItemClickListener() {
            @Override
            public void onElementClick(GridCell gridCell) {
                showElement(gridCell);
            }
        });

        gridView.setAdapter(gridAdapter);

        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll step is also reported to the activity.
                getHomeActivity().onScrolledVertically(dy);

                // A negative product means the direction reversed, so the run starts again.
                // Example: offset 150 then dy -20 resets to 0, and the offset becomes -20.
                if(scrollOffset * dy < 0) {
                    scrollOffset = 0;
                }

                scrollOffset += dy;

                // Once a run passes the threshold the player re-checks which video to play and the
                // run restarts, so with a 192 px threshold it re-checks roughly every 192 px
                // scrolled.
                if(Math.abs(scrollOffset) > scrollThreshold) {
                    VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, videoViewIds);

                    scrollOffset = 0;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // IDLE has no break, so it falls through to the return after asking the player to
                // play; dragging and settling do nothing.
                switch(newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, videoViewIds);
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        return;
                }
            }
        });

        // Any relayout of the grid, such as new cells or a size change, re-evaluates which video
        // should play.
        gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), gridLayoutManager, videoViewIds);
            }
        });

        // The shared grid player follows the grid's focus, resuming when focus returns and pausing
        // when it leaves.
        gridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    VideoHelper.getGridVideoPlayer().resume();
                } else {
                    VideoHelper.getGridVideoPlayer().pause();
                }
            }
        });

        // Tapping the popup replaces the adapter's cells with a fresh build, scrolls smoothly to
        // the top where the new cells are, and hides the popup.
        newItemsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridAdapter.setGridCells(buildGridCells());
                gridLayoutManager.smoothScrollToPosition(gridView, null, 0);
                hideNewItemsPopup();
            }
        });
        //endregion

        populateContestantFilter();

        // While the activity's back stack holds any entry, grid media is paused; it resumes when
        // the stack empties. The listener re-checks isAdded because it can fire after the fragment
        // is detached.
        if (isAdded()) {
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (isAdded()) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if (fm.getBackStackEntryCount() == 0) {
                            resumeMedia();
                        } else {
                            pauseMedia();
                        }
                    }
                }
            });
        }

        // The Latest/Discover tabs are only built when the discover_tab_enabled setting is true;
        // otherwise discoverTabs stays null.
        if (AppSettings.getBoolean("discover_tab_enabled")) {
            setupDiscoverTabs(view);
        }
    }

    /**
     * Tab 0 is the grid and tab 1 is Discover. Selecting tab 1 shows the Discover fragment over
     * the grid container, and selecting tab 0 hides it again; each switch sends its tracking
     * events.
     */
    private void setupDiscoverTabs(View rootView) {
        discoverTabs = rootView.findViewById(R.id.discover_tabs);

        discoverTabs.addTab(discoverTabs.newTab().setText(AppSettings.getString("latest_tab_label")));
        discoverTabs.addTab(discoverTabs.newTab().setText(AppSettings.getString("discover_tab_label")));
        discoverTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (discoverTabs.getSelectedTabPosition() == 1) {
                    showDiscoverFragment();
                    RMApplication.globalTracker.trackEvent(GATracker.Category.TOP_NAV, GATracker.Action.DISCOVER);
                    RMApplication.globalTracker.trackEvent(GATracker.Category.DISCOVER, GATracker.Action.VIEW);
                } else {
                    // Before Discover has ever been opened there is nothing to hide, and no grid
                    // view event is tracked.
                    if (discoverFragment != null) {
                        getChildFragmentManager().beginTransaction()
                                .hide(discoverFragment)
                                .commit();
                        RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        discoverTabs.setVisibility(View.VISIBLE);

        // Tablets use a taller tab bar of 62 dp.
        if (RMApplication.isTablet) {
            discoverTabs.getLayoutParams().height = (int) DeviceTools.dpToPx(62);
        }
    }

    /**
     * The Discover fragment is created once and reused. It is added to the grid container the
     * first time and only shown afterwards, so its state survives switching tabs.
     */
    private void showDiscoverFragment() {
        if (discoverFragment == null) {
            discoverFragment = new DiscoverFragment();
            discoverFragment.setLatestFragment(this);
        }

        if (discoverFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .show(discoverFragment)
                    .commit();
        } else {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.grid_container, discoverFragment)
                    .commit();
        }
    }

    /**
     * Selecting tab 0 runs the tab listener, which hides the Discover fragment; this does nothing
     * when the tabs were never set up.
     */
    public void switchFromDiscoverToLatest() {
        if (discoverTabs != null && discoverTabs.getTabAt(0) != null) {
            discoverTabs.getTabAt(0).select();
        }
    }

    /**
     * False when the tabs are disabled.
     */
    public boolean isDiscoverTabOpen() {
        if (discoverTabs != null) {
            return discoverTabs.getSelectedTabPosition() == 1;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the panel of contestant choices as rows of two, with an "all" entry first. Example:
     * four contestants with show_in_filter give five entries and three rows: [all, c1], [c2, c3],
     * [c4, blank].
     */
    private void populateContestantFilter() {
        contestantFilterContainer.removeAllViews();

        List<AppSettings.Contestant> sourceContestants = AppSettings.getContestants();
        List<AppSettings.Contestant> contestants = new ArrayList<>();

        for (AppSettings.Contestant c : sourceContestants) {
            if (c.show_in_filter) {
                contestants.add(c);
            }
        }

        // The "all" entry has a null tag, so choosing it calls setTag(null) and clears the filter.
        final AppSettings.Contestant allContestants = new AppSettings.Contestant();
        allContestants.name = AppSettings.getString("default_contestant_filter_label");
        allContestants.tag = null;
        contestants.add(0, allContestants);

        int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Zero width with weight 0.5 splits each row into two equal halves.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);

        itemParams.rightMargin = margin;

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = margin;

        for (int i = 0 ; i < contestants.size() ; i += 2) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int k = i ; k < i + 2 ; k++) {
                if (k < contestants.size()) {
                    AppSettings.Contestant contestant = contestants.get(k);
                    row.addView(createContestantView(contestant), itemParams);
                } else {
                    // An empty view fills the second half of a last row with only one entry, so
                    // that entry keeps half the row's width instead of stretching.
                    View fake = new View(getActivity());
                    row.addView(fake, itemParams);
                }
            }

            contestantFilterContainer.addView(row, rowParams);
        }
    }

    /**
     * Inflates one choice in the panel: name, image loaded with Picasso, and a click that applies
     * its tag and closes the panel.
     */
    private View createContestantView(final AppSettings.Contestant contestant) {
        View root = View.inflate(getContext(), R.layout.view_contestant_filter_item, null);
        ImageView image = root.findViewById(R.id.item_background);
        TextView name = root.findViewById(R.id.item_text);

        name.setText(contestant.name);

        if (contestant.tag != null) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(contestant.image)).into(image);

            // A contestant whose state is "out" gets a black-and-white image and a grey-tinted
            // background; comparing from the literal also handles a null state.
            if ("out".equals(contestant.state)) {
                BitmapTools.makeImageBlackWhite(image);
                root.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            // The "all" entry has no contestant image, so the configured default icon is used.
            Picasso.with(getActivity()).load(UrlTools.fixUrl(AppSettings.getString("default_contestant_icon"))).into(image);
        }

        root.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTag(contestant.tag);
                toggleContestantFilter();
            }
        });

        return root;
    }

    /**
     * Opens or closes the contestant panel with a 333 ms height animation and turns the arrow icon
     * 180 degrees. Fill-after keeps the icon turned once the animation ends.
     */
    private void toggleContestantFilter() {
        if (filterAnimating) {
            return;
        }

        // Both directions animate between 0 and the grid container's current height, in opposite
        // orders.
        int targetHeight = (int) (gridContainer.getHeight() * 1.0f);
        if (contestantsScroll.getVisibility() != View.VISIBLE) {
            Animation animation = new AnimationTools.ResizeAnimation(contestantsScroll, targetHeight, 0);
            animation.setDuration(333);
            contestantsScroll.startAnimation(animation);
            // Resets the panel's scroll so it opens at its first row.
            contestantsScroll.scrollTo(0, 0);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel becomes visible only when the opening animation actually starts.
                    contestantsScroll.setVisibility(View.VISIBLE);
                    filterAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(333);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            contestantFilterIcon.startAnimation(rotateAnimation);
        } else {
            Animation animation = new AnimationTools.ResizeAnimation(contestantsScroll, 0, targetHeight);
            animation.setDuration(333);
            contestantsScroll.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    filterAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // On closing, the panel stays visible for the whole animation and is set to
                    // GONE only when it ends.
                    contestantsScroll.setVisibility(View.GONE);
                    filterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(333);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            contestantFilterIcon.startAnimation(rotateAnimation);
        }

        // Checked right after the animations are started, before their listeners have run, so it
        // sees the state before the toggle: opening the panel stops the grid video and closing it
        // resumes it.
        if (contestantsScroll.getVisibility() == View.VISIBLE) {
            VideoHelper.getGridVideoPlayer().resume();
        } else {
            VideoHelper.getGridVideoPlayer().stop();
        }
    }

    /**
     * Pauses the shared grid player and, when the GTL fragment is a GridWebviewFragment, its
     * webview; resumeMedia mirrors this.
     */
    private void pauseMedia() {
        VideoHelper.getGridVideoPlayer().pause();

        if(gtlFragment != null && gtlFragment instanceof GridWebviewFragment) {
            ((GridWebviewFragment)gtlFragment).pauseWebView();
        }
    }

    private void resumeMedia() {
        VideoHelper.getGridVideoPlayer().resume();

        if(gtlFragment != null && gtlFragment instanceof GridWebviewFragment) {
            ((GridWebviewFragment)gtlFragment).resumeWebView();
        }
    }

    /**
     * Grid media follows the fragment's lifecycle, resuming on resume and pausing on pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeMedia();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseMedia();
    }

    /**
     * The back-stack listener is added in onViewCreated, so it is removed here to keep a recreated
     * view from leaving a second listener registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MLog.d(logTag, "onDestroyView");
        if (backStackListener != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
    }

    /**
     * Rebuilds the cells and either replaces the adapter's list or adds new cells gently. Example:
     * 12 built cells, 10 in the adapter, not forced: at the top the grid merges in 2 cells and the
     * popup says new items; scrolled down only the popup appears, and the adapter keeps its 10
     * cells.
     */
    public void notifyGrid(boolean force) {
        if (isAdded()) {
            List<GridCell> filtered = buildGridCells();
            boolean empty = filtered.size() <= 0;

            noDataBackground.setVisibility(empty ? View.VISIBLE : View.GONE);

            // With fewer than 3 cells showing there is little to lose, so the whole list is
            // replaced.
            if (getAdapterCells().size() < 3) {
                force = true;
            }

            int newCount = filtered.size() - getAdapterCells().size();
            MLog.d(logTag, "notifyGrid autoUpdate=" + force + " newCount=" + newCount);

            // The progress bar and empty text are hidden only when there is at least one cell to
            // show.
            if (getHomeActivity() != null && filtered.size() > 0) {
                showGridContent();
            }

            if (force) {
                refreshGrid();
            } else {
                if (isAtTop()) {
                    updateGridSeamlessly();
                    showNewItemsPopup(newCount);
                } else {
                    showNewItemsPopup(newCount);
                }
            }

            // Called on every path, so a progress cell appended by onLoadMore is always removed
            // after a rebuild.
            finishLoading();
        }
    }

    /**
     * The index is an adapter position, which counts the promo cell when one exists.
     */
    public void notifyGridCell(int i) {
        if (isAdded()) {
            gridAdapter.notifyItemChanged(i);
        }
    }

    /**
     * With a filter active, the popup appears only if one of the last newCount cells carries the
     * filter tag. A count of zero or less never shows it.
     */
    private void showNewItemsPopup(int newCount) {
        if (newCount <= 0) {
            return;
        }
        if (filterTag != null) {
            boolean needRefresh = false;

            List<GridCell> filtered = buildGridCells();

            // Only the newest newCount cells of the rebuilt list are checked for the filter tag.
            for (int i = filtered.size() - newCount ; i < filtered.size() ; i++) {
                GridCell cell = filtered.get(i);
                String[] tags = AppSettings.getElementTags(cell.getElement());

                for (String tag : tags) {
                    if (filterTag.equalsIgnoreCase(tag)) {
                        needRefresh = true;
                    }
                }
            }

            if (!needRefresh) {
                return;
            }
        }

        // Picks the singular or plural label from newCount.
        newItemsPopup.setText(newCount == 1 ? R.string.new_item : R.string.new_items);

        // When the first fully visible position is 1 and one cell is new, the plural label is used
        // instead.
        if (gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 1 && newCount == 1) {
            newItemsPopup.setText(R.string.new_items);
        }

        // Slides the popup into view from its hidden offset.
        newItemsPopup.animate().translationY(0);
    }

    private void hideNewItemsPopup() {
        newItemsPopup.animate().translationY(popupHiddenOffset);
    }

    private void finishLoading() {
        gridAdapter.removeProgressCell();
        gridAdapter.setLoaded();
    }

    /**
     * True only when the first adapter position is laid out and the top of its view is at or below
     * the grid's top edge. An empty grid counts as not at the top.
     */
    private boolean isAtTop() {
        boolean atTop = false;
        if (gridLayoutManager.getItemCount() > 0) {
            if (gridLayoutManager.findFirstVisibleItemPosition() == 0) {
                atTop = gridLayoutManager.getChildAt(0).getY() >= 0;
            } else {
                atTop = false;
            }
        }

        return atTop;
    }

    private void refreshGrid() {
        MLog.d(logTag, "updateGrid");

        gridAdapter.setGridCells(buildGridCells());
    }

    /**
     * Replaces the cells but keeps the current top view in place, counting every added cell as
     * inserted before it. Example: 10 cells before, 13 after, top view 40 px above the edge gives
     * offset -40, and the grid scrolls to position 3 at -40, where the old first cell now sits.
     */
    private void updateGridSeamlessly() {
        MLog.d(logTag, "updateGridSeamlessly");

        List<GridCell> cells = buildGridCells();

        View topChild = gridLayoutManager.getChildAt(0);

        int offset = 0;

        if (topChild != null) {
            offset = topChild.getTop() - gridLayoutManager.getPaddingTop();
        }

        int position = cells.size() - gridLayoutManager.getItemCount();

        gridAdapter.setGridCells(cells);

        gridLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Single cell and element updates go straight to the adapter, and only while the fragment is
     * attached.
     */
    public void update(GridCell gridCell) {
        if (isAdded()) {
            gridAdapter.updateGridCell(gridCell);
        }
    }

    public void update(Event event, Element element) {
        if (isAdded()) {
            gridAdapter.updateElement(event, element);
        }
    }

    /**
     * Jumps to the first position without animation.
     */
    public void scrollToTop() {
        gridLayoutManager.scrollToPosition(0);
    }

    /**
     * Example: activity index 4 becomes adapter position 5 when a promo is configured, and 4
     * otherwise.
     */
    public void showNextDetailElementForTablet(int index) {
        if (isAdded()) {
            if (gridAdapter != null) {
                // The index counts the activity's cells; the adapter's start with the promo cell.
                gridAdapter.showNextDetailElementForTablet(index + (AppSettings.getPromo() != null ? 1 : 0));
            }
        }
    }

    public long getActiveElementId() {
        return activeElementId;
    }

    private void showGridContent() {
        hideView(progressBar);
        hideView(emptyText);
        showView(gridView);
    }

    /**
     * Sets visibility only when it changes; hideView sets GONE every time.
     */
    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private boolean isViewVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Videos open in the external player and GTL elements open in the webview container. The
     * other types with a screen get a React detail fragment, and the first matching check wins, so
     * the order of these branches matters.
     */
    public void showElement(GridCell gridCell) {
        // Recorded before the type checks, so it changes even for elements that open no screen.
        activeElementId = gridCell.getElement().getId();

        if(LViSBridge.isVideoElement(gridCell.getElement())) {
            // The element's no-ads flag is inverted to get the player's adsEnabled argument.
            boolean adsEnabled = !LViSBridge.Parser.getDataVideoNoads(gridCell.getElement());
            boolean is360 = LViSBridge.Parser.getDataVideo360(gridCell.getElement());

            VideoHelper.openExternalVideoPlayer(getActivity(), LViSBridge.Parser.getDataVideoUrl(gridCell.getElement()), adsEnabled, is360);
        } else if(LViSBridge.isGTLElement(gridCell.getElement())) {
            showGTLFragment(LViSBridge.Parser.getGTLUrl(gridCell.getElement()));
        } else {
            if (LViSBridge.isGalleryElement(gridCell.getElement())) {
                detailFragment = new GalleryFragment();
            } else if (LViSBridge.isArticleElement(gridCell.getElement())) {
                detailFragment = new ArticleFragment();
            } else if (LViSBridge.isSwiperElement(gridCell.getElement())) {
                detailFragment = new SwiperFragment();
            } else if (LViSBridge.isRankingPollElement(gridCell.getElement())) {
                detailFragment = new RankingPollFragment();
            } else if (LViSBridge.isSwingometerElement(gridCell.getElement())) {
                detailFragment = new SwingometerFragment();
            } else if (LViSBridge.isRaterElement(gridCell.getElement())) {
                detailFragment = new RaterFragment();
            } else if (LViSBridge.isRater2Element(gridCell.getElement())) {
                detailFragment = new Rater2Fragment();
            } else if (LViSBridge.isQuizElement(gridCell.getElement())) {
                detailFragment = new QuizFragment();
            } else if (LViSBridge.isAuditionGameElement(gridCell.getElement())) {
                detailFragment = new AuditionGameFragment();
            } else if (LViSBridge.isLivePlayElement(gridCell.getElement())) {
                detailFragment = new LiveGameFragment();
            } else if (LViSBridge.isLivePlayResults(gridCell.getElement())) {
                detailFragment = new LiveGameResultsFragment();
            } else if (LViSBridge.isPollElement(gridCell.getElement())) {
                detailFragment = new PollFragment();
            } else if (LViSBridge.isPredictionElement(gridCell.getElement())) {
                detailFragment = new PredictionFragment();
            } else {
                // No detail screen for this type; the one already shown, if any, stays.
                return;
            }

            if (detailFragment != null) {
                // Each new detail fragment receives the activity's app-specific options before it
                // is shown.
                detailFragment.setAppSpecificOptions(getHomeActivity().getAppSpecificOptions());
                showDetailFragment(detailFragment, gridCell);
            }
        }
    }

    /**
     * Tablets replace the contents of the detail pane with a fade, so one detail shows at a time.
     * Phones slide the fragment in over the grid root with add. Neither transaction uses the back
     * stack, so closeDetailFragment is what removes them. Reactions for the element are rendered
     * into the reaction bar, which is then left hidden.
     */
    private void showDetailFragment(BaseReactFragment fragment, GridCell gridCell) {
        fragment.setRootViewColor(R.color.colorPrimary);
        fragment.setData(gridCell.getEvent(), gridCell.getElement(), false, RMApplication.isTablet, PointsHelper.isElementHasPoints(gridCell.getElement()));

        int animEnter = !RMApplication.isTablet ? R.anim.slide_in_right : android.R.anim.fade_in;
        int animExit = !RMApplication.isTablet ? R.anim.slide_out_left : android.R.anim.fade_out;

        if (RMApplication.isTablet) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(animEnter, animExit)
                    .replace(R.id.detail_container, fragment)
                    .commit();
        } else {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(animEnter, animExit)
                    .add(R.id.grid_root_layout, fragment)
                    .commit();
        }

        JSONObject reactions = ContentTracker.getReactionsResults(gridCell.getEvent(), gridCell.getElement());
        ReactionsHelper.renderReactions(getActivity(), emojisLayout.findViewById(R.id.emojies_inner_layout), reactions, gridCell, true);

        emojisLayout.setVisibility(View.GONE);

        showUp();
    }

    /**
     * Reactions are read for the element of the current detail fragment but rendered with the
     * gridCell passed in; nothing happens when no detail is open or the bar is not bound.
     */
    public void updateDetailFragment(GridCell gridCell) {
        if(detailFragment != null && emojisLayout != null) {
            JSONObject reactions = ContentTracker.getReactionsResults(detailFragment.getEvent(), detailFragment.getElement());
            ReactionsHelper.renderReactions(getActivity(), emojisLayout.findViewById(R.id.emojies_inner_layout), reactions, gridCell, true);
        }
    }

    /**
     * Removes every child that is a BaseReactFragment, which includes all details stacked by phone
     * adds. Allowing state loss lets this run after the activity saved its state, but the removal
     * is then not kept if that state is restored.
     */
    public void closeDetailFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof BaseReactFragment) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }

        detailFragment = null;

        emojisLayout.setVisibility(View.GONE);
    }

    public BaseReactFragment getDetailFragment() {
        return detailFragment;
    }

    /**
     * Null when the fragment is not attached to an activity.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    /**
     * GTL and SSTO share this container and tag, so this replace removes an SSTO fragment shown
     * there.
     */
    public void showGTLFragment(String url) {
        MLog.d(logTag, "showGTLFragment url: " + url);

        gtlFragment = AdvancedWebviewFragment.newInstance(url, false, true);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.ssto_fragment_container, gtlFragment, AdvancedWebviewFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Clearing the field is what makes isGTLFragmentOpen report false; it does nothing when no GTL
     * fragment is set.
     */
    public void removeGTLFragment() {
        MLog.d(logTag, "removeGTLFragment");

        if (gtlFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(gtlFragment)
                    .commitAllowingStateLoss();

            gtlFragment = null;
        }
    }

    public boolean isGTLFragmentOpen() {
        return (gtlFragment != null);
    }

    /**
     * Delegates to the webview's handleBack and returns its result; false when no GTL fragment is
     * open.
     */
    public boolean isGTLFragmentCanGoBack(){
        if (gtlFragment != null) {
            return gtlFragment.handleBack();
        }
        return false;
    }

    /**
     * The React bridge, when present, is told an SSTO screen is about to show before the webview
     * is created. The webview's close observer removes it through removeSSTOFragment.
     */
    public void showSSTOFragment(Element element) {
        if (RMApplication.reactBridge != null) {
            RMApplication.reactBridge.sendSSTOWillShow();
        }

        String url = LViSBridge.Parser.getSSTOUrl(element);
        MLog.d(logTag, "showSSTOFragment url=" + url);

        sstoFragment = AdvancedWebviewFragment.newInstance(url, false, false);
        sstoFragment.setCloseObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                removeSSTOFragment();
            }
        });

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.ssto_fragment_container, sstoFragment, AdvancedWebviewFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    public void removeSSTOFragment() {
        MLog.d(logTag, "removeSSTOFragment");

        if (sstoFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(sstoFragment)
                    .commitAllowingStateLoss();

            // The observer is detached before the reference is dropped, so the removed fragment no
            // longer calls back here.
            sstoFragment.setCloseObserver(null);
            sstoFragment = null;
        }
    }

    public boolean isSSTOFragmentOpen() {
        return (sstoFragment != null);
    }

    /**
     * Replace keeps a single filter fragment in its container even when called again while it is
     * open.
     */
    public void showFilterFragment() {
        filterFragment = new FilterFragment();

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.filter_fragment_container, filterFragment, FilterFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Returns true only when a filter fragment was open and its removal was committed.
     */
    public boolean removeFilterFragment() {
        if (filterFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .remove(filterFragment)
                    .commitAllowingStateLoss();

            filterFragment = null;
            return true;
        }

        return false;
    }

    public boolean isFilterOpen() {
        return (filterFragment != null);
    }

    // Accumulates scrolling in the current direction and toggles the header once it passes a small threshold
    public void onScrolledVertically(double scrollY) {
        double delta = scrollY - lastScrollY;
        lastScrollY = scrollY;

        // The threshold is tested against distance from earlier calls, before this delta is added.
        // Example with the header shown and scrollY 0, 6, 12, 18: pending goes 0, 6, 12, and at 18
        // it is past 10, so the header hides and pending resets.
        if (pendingScrollDistance > 10 && headerShown) {
            showDown();
            headerShown = false;
            pendingScrollDistance = 0;
        } else if (pendingScrollDistance < -10 && !headerShown) {
            showUp();
            headerShown = true;
            pendingScrollDistance = 0;
        }

        // Only movement toward a toggle accumulates: down while shown, up while hidden. Movement
        // the other way leaves the pending distance unchanged rather than resetting it.
        if (headerShown && delta > 0 || !headerShown && delta < 0) {
            // The cast drops the fractional part of the new total.
            pendingScrollDistance = (int) (pendingScrollDistance + delta);
        }
    }

    public ReconnectionView getReconnectionView() {
        return reconnectionView;
    }

    public void changeEmojisVisibility(boolean shouldBeVisible) {
    }

    public void showDown() {
    }

    public void showUp() {
    }
}
