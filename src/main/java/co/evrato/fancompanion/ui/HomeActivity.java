/*
 * Runs the app's main screen: a pager that swipes are kept from turning holds one prebuilt
 * fragment per configured tab, and a phone tab bar or a tablet column of tab views chooses the
 * page. onCreate reads the tabs from AppSettings, builds their fragments and tab views, opens the
 * LViS connection and handles any "target" extra on the launching intent. LViS callbacks fill
 * latestEvents, which is subscribed page by page from newest to oldest to fill the shared
 * gridCells list that LatestFragment draws after each notifyGridChanged call; live and vote events
 * refresh their own fragments instead. Links from intents, notifications and callers go through
 * openAnyURI to the profile, selfie, menu items, the music tab or a tab plus element. The back key
 * walks a fixed chain of closers before the task is sent to the background, and every tab change
 * is sent to the tracker and the React bridge.
 */
package co.evrato.fancompanion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.GridCellsList;
import co.evrato.fancompanion.react.core.ReactFragmentActivity;
import co.evrato.fancompanion.react.ui.AppleMusicFragment;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.ChallengeResultsFragment;
import co.evrato.fancompanion.ui.misc.CookiePopup;
import co.evrato.fancompanion.ui.misc.ReconnectionView;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.ui.navigation.live.LiveFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuItemFragment;
import co.evrato.fancompanion.ui.navigation.menu.ProfileFragment;
import co.evrato.fancompanion.ui.navigation.vote.evrato.EvratoVoteFragment;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.TectonicVoteFragment;
import co.evrato.fancompanion.util.DeepLinksHelper;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.GridHelper;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.fragm.TextFragment;
import co.evrato.mercury.selfie.SelfieActivity;
import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.transforms.CircleTransform;
import co.evrato.mercury.util.OrientationManager;
import co.evrato.mercury.views.VerticalViewPager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.tectonicinteractive.android.sdk.TectonicSettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.ResultCallback;

public class HomeActivity extends ReactFragmentActivity {

    private final static String TAG = "HomeActivity";

    /**
     * Each instance keeps its own, since the tabs can differ after a settings change. -1 means no
     * tab of that type; the values are set while the tab fragments are built.
     */
    private int liveTabIndex = -1;
    private int voteTabIndex = -1;

    /**
     * Kept in a field so the agree callback built in showCookiePopup can dismiss the popup it
     * belongs to.
     */
    private CookiePopup cookiePopup;
    /**
     * Pages change only through setCurrentItem calls from the tab views, since setupViewPager
     * turns paging off.
     */
    private VerticalViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout tabletTabsLayout;

    /**
     * Filled lazily by getReconnectionView from the latest tab's fragment; it stays null while
     * that fragment has none to give.
     */
    private ReconnectionView reconnectionView;

    private OrientationManager orientationManager;

    /**
     * Found in setupTabs inside the live tab's view; it stays null when there is no live tab, and
     * changeLiveTabIndicatorVisibility then does nothing.
     */
    private View liveTabIndicator;

    /**
     * Title view of the vote tab; voteBlinkRunnable alternates its text between voteCaptionDefault
     * and voteCaptionOpen.
     */
    private TextView voteTitle;
    private String voteCaptionDefault;
    private String voteCaptionOpen;

    private int tabTextColor;

    /**
     * True between onResume and onPause; deep link handling and the promo popup only act while it
     * is set.
     */
    private boolean resumed;

    /**
     * Holds the latest link target from an intent, a notification click or openUriWithDeepLink.
     * The delayed runnables read this field when they fire, not when they are posted, so a newer
     * link replaces one still waiting.
     */
    private String deepLink;

    /**
     * Read once in onCreate; a tab's index here is also its index in tabFragments and its page
     * position in the pager.
     */
    private List<AppSettings.Tab> tabs;

    /**
     * Built once by createTabFragments in the same order as tabs; the adapter hands out these same
     * instances and the get...Fragment lookups scan this list.
     */
    private List<Fragment> tabFragments = new ArrayList<>();
    /**
     * Shared grid contents that LatestFragment draws; the newest cells sit at index 0 because page
     * 0 and newly published elements are inserted at the front.
     */
    private List<GridCell> gridCells = new GridCellsList<>();
    /**
     * Sorted oldest first by sortEventsByTime, so the newest event is the last entry and page p is
     * the entry at size - 1 - p.
     */
    private List<Event> latestEvents = new ArrayList<>();
    /**
     * History elements of 24-plus events held back by buildHistory until a page whose time window
     * covers them takes them, or until the oldest event's page takes the rest.
     */
    private List<Element> pendingElements = new ArrayList<>();
    /**
     * Highest page handed out so far; loadMore moves it forward and onEventPublished shifts it
     * when a new event is appended.
     */
    private int eventIndex = 0;

    /**
     * Created with the thread that builds the activity, so the blink runnable updates the vote
     * title on that thread.
     */
    private Handler blinkHandler = new Handler();
    public boolean voteOpenBlinking = false;

    /**
     * One slot shared by the notification and retry dialogs; building either one dismisses
     * whatever dialog was stored here first.
     */
    private AlertDialog mDialog;

    private int musicTabIndex = -1;
    /**
     * Last tab position sent to the React bridge; isLatestTabActive and isLiveTabActive compare
     * this position, not the tab type.
     */
    private int currentTabIndex = 0;

    /**
     * Target of changeUserAvatar, which does nothing while this is null.
     */
    private ImageView mIvUserIcon;
    private View mUserIconBorder;

    /**
     * Filled in onCreate before any tab view is built, because every tab styling path reads these
     * two colors.
     */
    private int selectedTabColor = 0;
    private int unselectedTabColor = 0;

    /**
     * Never reassigned in this class; it is only reported through isPrimaryConfig and as "is_gp"
     * in getAppSpecificOptions.
     */
    private boolean primaryConfig = true;

    /**
     * Preference flag that stays false until the user agrees in the cookie popup; onCreate shows
     * the popup while it is false.
     */
    private String cookiePrefKey = "CookieEnabled";

    /**
     * Registered in onResume and removed in onPause, so notifications that arrive while the screen
     * is in the background are not shown here. A message needs both a body and a target; the title
     * may be missing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("body");
            final String target = intent.getStringExtra("target");
            // A finishing activity cannot show a dialog, so the message is dropped then.
            if (text == null || target == null || isFinishing()) {
                return;
            }

            showNotificationDialog(title, text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is stored before routing so that later deep link steps which read
                    // the field see the same link.
                    deepLink = target;
                    openAnyURI(deepLink);
                }
            });
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so tracking broadcasts with the
     * "GA_CATEGORY" action are forwarded for the whole life of the activity, not only while it is
     * resumed.
     */
    private BroadcastReceiver mTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RMApplication.globalTracker.trackEvent(
                    intent.getStringExtra("GA_CATEGORY"),
                    intent.getStringExtra("GA_ACTION"),
                    intent.getStringExtra("GA_LABEL")
            );
        }
    };

    /**
     * When set, dispatchTouchEvent drops every touch before any view sees it.
     */
    private boolean mNavigationDisabled = false;

    /**
     * Shows a notification dialog through runOnUiThread, so callers on any thread may use it. It
     * cannot be cancelled, so only its buttons close it: OK dismisses and then runs the given
     * listener, and Cancel only dismisses.
     */
    private void showNotificationDialog(String title, String body, final View.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one dialog is kept in mDialog, so an older one is closed before it is
                // replaced.
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                dialogBuilder.setCancelable(false);
                View dialogView = inflater.inflate(R.layout.dialog_notification, null);

                TextView titleText = dialogView.findViewById(R.id.title);
                TextView textText = dialogView.findViewById(R.id.text);
                Button okButton = dialogView.findViewById(R.id.ok);
                Button cancelButton = dialogView.findViewById(R.id.cancel);

                titleText.setText(title);
                textText.setText(body);
                okButton.setText(R.string.ok);

                int white = ContextCompat.getColor(HomeActivity.this, R.color.white);
                int primaryColor = ContextCompat.getColor(HomeActivity.this, R.color.gradient_gold);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        listener.onClick(v);
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                dialogBuilder.setView(dialogView);
                mDialog = dialogBuilder.create();
                // The window background is made transparent so that only the inflated layout forms
                // the visible dialog.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                mDialog.show();
                GlobalHelper.fixDialogWidth(HomeActivity.this, mDialog);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LViS.getInstance() is shared, so any connection still open is closed before connectLViS
        // opens a fresh one for this activity.
        LViS.getInstance().close();

        // With no settings loaded there are no tabs to build, so control goes back to
        // SplashActivity, which finishes this activity.
        if (AppSettings.isEmpty() || tabFragments.size() > 0 && !tabFragments.get(0).isAdded()) {
            openSplashActivity();
            return;
        }

        // Tablets are locked to landscape and phones to portrait, matching the vertical pager on
        // tablets and the bottom tab bar on phones.
        if (RMApplication.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_home);

        // Exactly one of the two header layouts is visible, chosen by the same tablet flag used
        // everywhere else in this class.
        findViewById(R.id.header_layout_phone).setVisibility(RMApplication.isTablet ? View.GONE : View.VISIBLE);
        findViewById(R.id.header_layout_tablet).setVisibility(RMApplication.isTablet ? View.VISIBLE : View.GONE);

        selectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabTextSelected);
        unselectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabText);

        mIvUserIcon = findViewById(R.id.user_icon);
        mUserIconBorder = findViewById(R.id.user_icon_border);

        // The sponsor logo is optional; with an empty setting the header image is left as the
        // layout defines it.
        String sponsorLogoUrl = AppSettings.getString("app_header_sponsor_logo_image");
        if (!TextUtils.isEmpty(sponsorLogoUrl)) {
            Picasso.with(this)
                    .load(UrlTools.fixUrl(sponsorLogoUrl))
                    .into(RMApplication.isTablet ? (ImageView) findViewById(R.id.sponsor_logo_tablet) : (ImageView) findViewById(R.id.sponsor_logo));
        }

        // Order matters here: tabs must be read before createTabFragments, which records the live,
        // vote and music indexes that setupTabs then reads.
        tabs = AppSettings.getTabs();

        createTabFragments();
        setupTabs();

        // connectLViS needs the fragments in place, because its init callback feeds the latest,
        // live, vote and music fragments.
        connectLViS();

        // The launching intent goes through the same path as later intents, so a "target" extra
        // opens 500 ms after creation.
        onNewIntent(getIntent());

        enableOrientationListener();

        LocalBroadcastManager.getInstance(this).registerReceiver(mTrackingReceiver,
                new IntentFilter("GA_CATEGORY"));

        // readBoolean stays false until the agree button writes true, so the popup comes back on
        // each creation until then.
        if (!PrefsTools.readBoolean(cookiePrefKey)) {
            showCookiePopup();
        }

    }

    /**
     * Caches the first view the latest fragment returns; it returns null while there is no latest
     * tab or that fragment has no view yet.
     */
    private ReconnectionView getReconnectionView() {
        if (reconnectionView == null) {
            LatestFragment latestFragment = getLatestFragment();
            if (latestFragment != null) {
                reconnectionView = latestFragment.getReconnectionView();
            }
        }
        return reconnectionView;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends each orientation string to the React bridge when the bridge exists; onDestroy disables
     * the manager again.
     */
    private void enableOrientationListener() {
        orientationManager = new OrientationManager(
                this,
                SensorManager.SENSOR_DELAY_NORMAL,
                new OrientationManager.OrientationListener() {
                    @Override
                    public void onOrientationChange(String orientation) {
                        if (RMApplication.reactBridge != null) {
                            RMApplication.reactBridge.sendOrientationChanged(orientation);
                        }
                    }
                });
        orientationManager.enable();
    }

    /**
     * The result goes first to the current user, then request code 33, the code that openMenuItem
     * passes when it opens the settings app, is handed to TectonicSettingsManager on success, and
     * last every fragment the support manager holds gets the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        User.getCurrentUser().onActivityResult(requestCode, resultCode, resultIntent);
        if ((resultCode == RESULT_OK) && (requestCode == 33)) {
            TectonicSettingsManager.overrideTectonicSettings(this, resultIntent);
        }
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment currentFragment : getSupportFragmentManager().getFragments()) {
                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, resultIntent);
                }
            }
        }
    }

    /**
     * The splash screen fades in, and this activity finishes so that the back key does not return
     * to a half-built home screen.
     */
    private void openSplashActivity() {
        startActivity(new Intent(this, SplashActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * onCreate also calls this with the launching intent. The half-second delay gives the tabs
     * time to settle; the runnable reads deepLink when it fires, so a second intent within that
     * window replaces the first link.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        MLog.d(TAG, "onNewIntent intent="+intent);
        if (intent != null) {
            if (intent.hasExtra("target")) {
                deepLink = intent.getStringExtra("target");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openAnyURI(deepLink);
                    }
                }, 500);
            }
        }
    }

    /**
     * key_need_to_restart is written by the LViS settings callback; when it reads "true" the
     * connection is closed and the splash screen rebuilds everything from fresh settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("ACTION_RECEIVE_MESSAGE"));
        String value = PrefsTools.readString("key_need_to_restart");
        if (value.equals("true")) {
            LViS.getInstance().close();
            openSplashActivity();
        }
        // key_reset_grid asks for the latest fragment's tag to be cleared with setTag(null); the
        // flag is then written back to "false" so the reset happens once.
        value = PrefsTools.readString("key_reset_grid");
        if (value.equals("true") && getLatestFragment() != null) {
            getLatestFragment().setTag(null);
            PrefsTools.writeString("key_reset_grid", String.valueOf(false));
        }

        if (viewPager != null) {
            // Page 0 reports either a discover or a grid view, depending on which view the latest
            // fragment shows. Any other page reports its caption with the first letter
            // upper-cased, so a caption of "VOTE" becomes "vote" and then "Vote".
            if (viewPager.getCurrentItem() == 0) {
                if (getLatestFragment() != null && getLatestFragment().isDiscoverTabOpen()) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.DISCOVER, GATracker.Action.VIEW);
                } else {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
                }
            } else {
                String category = tabs.get(viewPager.getCurrentItem()).caption.toLowerCase();
                category = category.substring(0, 1).toUpperCase() + category.substring(1);
                RMApplication.globalTracker.trackEvent(category, GATracker.Action.VIEW);
            }
        }

        // A header ad impression is counted on every resume.
        RMApplication.globalTracker.trackEvent(GATracker.Category.HEADER_AD, GATracker.Action.IMPRESSION);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so that no notification dialog is built while the
        // activity is pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MLog.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrackingReceiver);
        // The manager is null when onCreate handed over to the splash screen before
        // enableOrientationListener ran.
        if (orientationManager != null) {
            orientationManager.disable();
        }
    }

    /**
     * Cancelling the popup sends the task to the background rather than closing the popup, so the
     * app can only be used after agreeing. On phones the popup uses a full-screen theme.
     */
    private void showCookiePopup() {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                moveTaskToBack(true);
            }
        };

        CookiePopup.OnAgreeButtonClick onAgreeButtonClick = new CookiePopup.OnAgreeButtonClick() {
            @Override
            public void onClick() {
                PrefsTools.writeBoolean(cookiePrefKey, true);
                cookiePopup.dismiss();
            }
        };

        int theme = RMApplication.isTablet ? R.style.DialogTheme : R.style.Theme_FullScreenDialog;
        cookiePopup = new CookiePopup(HomeActivity.this, onCancelListener, onAgreeButtonClick, theme, RMApplication.isTablet);
        cookiePopup.show();
    }

    /**
     * Adds one fragment per tab in tab order, so a tab's index also finds its fragment. The live,
     * vote and music positions are recorded as they are met; if a type repeats, the last position
     * wins. Any type not listed falls back to a web view of the tab's webviewUrl.
     */
    private void createTabFragments() {
        for (int i = 0; i < tabs.size(); i++) {
            AppSettings.Tab tab = tabs.get(i);
            switch (tab.type) {
                case "latest": {
                    tabFragments.add(new LatestFragment());
                    break;
                }
                case "live": {
                    tabFragments.add(new LiveFragment());
                    liveTabIndex = i;
                    break;
                }
                case "game": {
                    tabFragments.add(TextFragment.newInstance("Game"));
                    break;
                }
                case "vote": {
                    tabFragments.add(new TectonicVoteFragment());
                    voteTabIndex = i;
                    break;
                }
                case "more": {
                    tabFragments.add(new MenuFragment());
                    break;
                }
                case "music": {
                    musicTabIndex = i;
                    tabFragments.add(AppleMusicFragment.newInstance(false));
                    break;
                }
                case "challenge_results": {
                    ChallengeResultsFragment fragment = ChallengeResultsFragment.newInstance();
                    fragment.setIsTablet(RMApplication.isTablet);
                    tabFragments.add(fragment);
                    break;
                }
                default:
                    tabFragments.add(SimpleWebViewFragment.newInstance(tab.webviewUrl, WebViewHelper.getUserAgentIfAvailable()));
            }
        }
    }

    /**
     * On tablets the phone tab bar is hidden and the side tab column shown. Both tab UIs are still
     * built, so later code may read either. setupViewPager must run first, because setupTabLayout
     * sets the pager's adapter and setupTabletTabs clicks the first tab, which moves the pager.
     */
    private void setupTabs() {
        if (RMApplication.isTablet) {
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            findViewById(R.id.tab_layout_shadow_tablet).setVisibility(View.VISIBLE);
            findViewById(R.id.tablet_tabs_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tablet_tabs_divider).setVisibility(View.VISIBLE);
        }
        setupViewPager();
        setupTabLayout();
        setupTabletTabs();

        // The live tab's indicator dot is taken from whichever tab UI is in use, at the index
        // createTabFragments recorded.
        if (liveTabIndex != -1) {
            View view = RMApplication.isTablet ?
                    tabletTabsLayout.getChildAt(liveTabIndex) :
                    tabLayout.getTabAt(liveTabIndex).getCustomView();
            liveTabIndicator = view.findViewById(R.id.indicator);
        }

        if (voteTabIndex != -1) {
            View view = RMApplication.isTablet ?
                    tabletTabsLayout.getChildAt(voteTabIndex) :
                    tabLayout.getTabAt(voteTabIndex).getCustomView();
            voteTitle = view.findViewById(R.id.title);
            // The vote caption from settings is kept so the blink can restore it after showing the
            // open text.
            voteCaptionDefault = tabs.get(voteTabIndex).caption;
        }

        voteCaptionOpen = getResources().getString(R.string.open);
        tabTextColor = ContextCompat.getColor(this, R.color.colorBottomTabText);
    }

    private String getTabType(int position) {
        return tabs.get(position).type;
    }

    /**
     * Vertical on tablets to match the side tab column. Setting the offscreen limit to the tab
     * count keeps every tab's fragment alive, so state survives moving between tabs.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.setIsVertical(RMApplication.isTablet);
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(tabFragments.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is taken to be the latest tab: its onResume and onPause are called
                // directly so it can start or stop its work as it becomes visible or hidden.
                if (position == 0) {
                    getLatestFragment().onResume();
                } else {
                    getLatestFragment().onPause();
                }

                String type = getTabType(position);
                // The caption is turned into a category by lower-casing it and upper-casing its
                // first letter, for example "LIVE" becomes "Live". The same value is also sent as
                // the action of the navigation event below.
                String category = tabs.get(position).caption.toLowerCase();
                category = category.substring(0, 1).toUpperCase() + category.substring(1);
                if ("latest".equals(type)) {
                    if (getLatestFragment() != null && getLatestFragment().isDiscoverTabOpen()) {
                        RMApplication.globalTracker.trackEvent(GATracker.Category.DISCOVER, GATracker.Action.VIEW);
                    } else {
                        RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
                    }
                } else {
                    RMApplication.globalTracker.trackEvent(category, GATracker.Action.VIEW);
                }
                RMApplication.globalTracker.trackEvent(GATracker.Category.NAV, category);

                // The new position is sent to the React bridge as a string, such as "2" for the
                // third tab.
                currentTabIndex = position;
                if (RMApplication.reactBridge != null) {
                    RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentTabIndex));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * setupWithViewPager builds one tab per adapter page, and each default tab view is then
     * replaced with a custom title-and-icon view.
     */
    private void setupTabLayout() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View customTabView = adapter.createTabView(i);
            tabLayout.getTabAt(i).setCustomView(customTabView);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Selecting a tab moves the pager, closes any menu item overlay on top, and draws that
            // tab with the selected color and selected icon.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                closeMenuItemFragment();
                View tabView = tab.getCustomView();
                ((TextView) tabView.findViewById(R.id.title)).setTextColor(selectedTabColor);
                Picasso.with(HomeActivity.this)
                        .load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon))
                        .into((ImageView) tabView.findViewById(R.id.icon));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                ((TextView) tabView.findViewById(R.id.title)).setTextColor(unselectedTabColor);
                Picasso.with(HomeActivity.this)
                        .load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).icon))
                        .into((ImageView) tabView.findViewById(R.id.icon));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                closeMenuItemFragment();
                View tabView = tab.getCustomView();
                ((TextView) tabView.findViewById(R.id.title)).setTextColor(selectedTabColor);
                Picasso.with(HomeActivity.this)
                        .load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon))
                        .into((ImageView) tabView.findViewById(R.id.icon));
            }
        });

        // The tab strip's children are tagged with their positions so the touch listener can send
        // the touched position to the React bridge on ACTION_DOWN, before the selection callbacks
        // run. It returns false so the tab bar still handles the touch.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setTag(i);
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        int position = (int) view.getTag();
                        if (RMApplication.reactBridge != null) {
                            currentTabIndex = position;
                            RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentTabIndex));
                        }
                    }
                    return false;
                }
            });

        }

        // Selecting tab 0 runs the selection or reselection callback, which gives the first tab
        // its selected styling at start.
        tabLayout.getTabAt(0).select();
    }

    /**
     * Builds the tablet tab column from tabs, one fixed-height view per tab. removeAllViews keeps
     * a rebuild from adding a second set.
     */
    private void setupTabletTabs() {
        tabletTabsLayout = findViewById(R.id.tablet_tabs_layout);
        tabletTabsLayout.removeAllViews();

        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_height);

        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            final View tabView = getLayoutInflater().inflate(R.layout.view_tab_tablet, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
            params.gravity = Gravity.CENTER;
            tabView.setLayoutParams(params);

            fillTabView(tabView, tabs.get(i));

            tabletTabsLayout.addView(tabView);
            // A click styles this tab as selected, moves the pager to the same index, closes any
            // menu item overlay and reports the position to the React bridge.
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabletTab(index);

                    viewPager.setCurrentItem(tabletTabsLayout.indexOfChild(tabView));
                    closeMenuItemFragment();

                    if (RMApplication.reactBridge != null) {
                        currentTabIndex = index;
                        RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentTabIndex));
                    }
                }
            });
        }

        // Clicking the first tab in code gives it its selected styling and shows page 0 at start.
        if (tabletTabsLayout.getChildCount() > 0) {
            tabletTabsLayout.getChildAt(0).callOnClick();
        }
    }

    /**
     * Restyles every tablet tab: the chosen index gets the selected color and selected_icon, every
     * other tab the unselected color and plain icon.
     */
    private void selectTabletTab(int selectedTabIndex) {
        for (int index = 0; index < tabletTabsLayout.getChildCount(); index++) {
            View tabView = tabletTabsLayout.getChildAt(index);
            if (tabView == null) {
                continue;
            }
            if (index == selectedTabIndex) {
                tabView.setSelected(true);

                ((TextView) tabView.findViewById(R.id.title)).setTextColor(selectedTabColor);
                Picasso.with(HomeActivity.this)
                        .load(UrlTools.fixUrl(getTabs().get(selectedTabIndex).selected_icon))
                        .into((ImageView) tabletTabsLayout.getChildAt(selectedTabIndex).findViewById(R.id.icon));
            } else {
                tabletTabsLayout.getChildAt(index).setSelected(false);
                ((TextView) tabletTabsLayout.getChildAt(index).findViewById(R.id.title)).setTextColor(unselectedTabColor);
                Picasso.with(HomeActivity.this)
                        .load(UrlTools.fixUrl(getTabs().get(index).icon))
                        .into((ImageView) tabletTabsLayout.getChildAt(index).findViewById(R.id.icon));
            }
        }
    }

    private void fillTabView(View tabView, AppSettings.Tab tab) {
        TextView titleText = tabView.findViewById(R.id.title);
        titleText.setText(tab.caption);
        ImageView iconImage = tabView.findViewById(R.id.icon);
        Picasso.with(this).load(UrlTools.fixUrl(tab.icon)).into(iconImage);
    }

    /**
     * Moves the highlight between the last tab and the current page while the profile overlay is
     * open (true) or after it closes (false). The last tab is styled first and the current page
     * second, so when both are the same tab the second style wins. For example, with 5 tabs and
     * page 1 current, true highlights tab 4, dims tab 1 and reports "4" to the bridge.
     */
    private void updateTabColors(boolean isProfileOn) {
        int firstColor = isProfileOn ? selectedTabColor : unselectedTabColor;
        int secondColor = isProfileOn ? unselectedTabColor : selectedTabColor;
        int lastTabPosition = tabs.size() - 1;
        int currentPosition = viewPager.getCurrentItem();
        if (RMApplication.isTablet) {
            View lastTabView = tabletTabsLayout.getChildAt(lastTabPosition);
            ((TextView) lastTabView.findViewById(R.id.title)).setTextColor(firstColor);

            View currentTabView = tabletTabsLayout.getChildAt(currentPosition);
            ((TextView) currentTabView.findViewById(R.id.title)).setTextColor(secondColor);

            Picasso.with(this).load(UrlTools.fixUrl(isProfileOn ?
                    tabs.get(lastTabPosition).selected_icon : tabs.get(lastTabPosition).icon))
                    .into((ImageView) lastTabView.findViewById(R.id.icon));
            Picasso.with(this).load(UrlTools.fixUrl(!isProfileOn ?
                    tabs.get(currentPosition).selected_icon : tabs.get(currentPosition).icon))
                    .into((ImageView) currentTabView.findViewById(R.id.icon));
        } else {
            View lastTabView = tabLayout.getTabAt(lastTabPosition).getCustomView();
            ((TextView) lastTabView.findViewById(R.id.title)).setTextColor(firstColor);

            View currentTabView = tabLayout.getTabAt(currentPosition).getCustomView();
            ((TextView) currentTabView.findViewById(R.id.title)).setTextColor(secondColor);

            Picasso.with(this).load(UrlTools.fixUrl(isProfileOn ?
                    tabs.get(lastTabPosition).selected_icon : tabs.get(lastTabPosition).icon))
                    .into((ImageView) lastTabView.findViewById(R.id.icon));
            Picasso.with(this).load(UrlTools.fixUrl(!isProfileOn ?
                    tabs.get(currentPosition).selected_icon : tabs.get(currentPosition).icon))
                    .into((ImageView) currentTabView.findViewById(R.id.icon));
        }
        // The bridge is told the profile's tab while the overlay is open and the page under it
        // otherwise.
        currentTabIndex = isProfileOn ? lastTabPosition : currentPosition;
        if (RMApplication.reactBridge != null) {
            RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentTabIndex));
        }
    }

    /**
     * Uses the index recorded by createTabFragments; returns null when there is no music tab.
     */
    private AppleMusicFragment getAppleMusicFragment() {
        if (musicTabIndex != -1) {
            return (AppleMusicFragment) tabFragments.get(musicTabIndex);
        }
        return null;
    }

    /**
     * Serves the prebuilt tab fragments instead of making new ones, so getItem must return the
     * instance stored at the same index in tabFragments.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getTabFragments().get(position);
        }

        @Override
        public int getCount() {
            return getTabs().size();
        }

        /**
         * Builds the custom phone tab view with the tab's caption and its unselected icon; the
         * selection listeners later swap color and icon.
         */
        View createTabView(int position) {
            FrameLayout tabView = (FrameLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.view_tab_phone, null);
            TextView titleText = tabView.findViewById(R.id.title);
            titleText.setText(getTabs().get(position).caption);
            ImageView iconImage = tabView.findViewById(R.id.icon);
            Picasso.with(HomeActivity.this)
                    .load(UrlTools.fixUrl(getTabs().get(position).icon))
                    .into(iconImage);
            return tabView;
        }
    }

    /**
     * When the device is offline a retry dialog is shown, and its button calls this method again,
     * so connecting waits until a check finds a network.
     */
    private void connectLViS() {
        if (!NetworkTools.isConnected(this)) {
            showRetryDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectLViS();
                }
            });
            return;
        }

        MLog.d(TAG, "LViS open");

        LViS.getInstance().open(new LViSObserver() {
            @Override
            public void onInit(boolean reinit) {
                MLog.d(TAG, "LViS onInit reinit=" + reinit);

                if (!reinit) {
                    latestEvents = getLatestEvents();
                    Leaderboard.init();
                    subscribeToLatestEvents();
                    updateVoteFragment();
                    updateLiveFragment();
                    scheduleDeepLinkOpen();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppleMusicFragment f = getAppleMusicFragment();
                            if (f != null) {
                                f.start();
                            }
                        }
                    });
                }
                EvratoVoteFragment voteFragment = getEvratoVoteFragment();
                if (voteFragment != null) {
                    if (!reinit) {
                        voteFragment.startVotingFlow();
                    } else {
                        voteFragment.connectionChanged(true);
                    }
                }
                // The reconnection banner is closed after both first init and reinit.
                ReconnectionView reconnectionView = getReconnectionView();
                if (reconnectionView != null) {
                    reconnectionView.close();
                }
            }

            @Override
            public void onScheduleReinit(long backoffMillis) {
                MLog.d(TAG, "LViS onScheduleReinit backoffMillis=" + backoffMillis);
                ReconnectionView reconnectionView = getReconnectionView();
                if (reconnectionView != null) {
                    reconnectionView.show(backoffMillis);
                }
                EvratoVoteFragment voteFragment = getEvratoVoteFragment();
                if (voteFragment != null) {
                    voteFragment.connectionChanged(false);
                }
            }

            @Override
            public void onEventPublished(Event event) {
                MLog.d(TAG, "LViS onEventPublished event=" + event.getName());
                if (LViSBridge.isVoteEvent(event)) {
                    updateVoteFragment();
                } else if (LViSBridge.isLiveEvent(event)) {
                    updateLiveFragment();
                } else {
                    latestEvents.add(event);
                    eventIndex++;
                    subscribe(0);
                }
            }

            @Override
            public void onSettingsChanged() {
                PrefsTools.writeString("key_need_to_restart", String.valueOf(true));
            }
        });
    }

    /**
     * Keeps the latest and 24-plus events from all LViS events and returns them oldest first.
     */
    public List<Event> getLatestEvents() {
        List<Event> events = new ArrayList<>();
        for (Event event : LViS.getInstance().getAllEvents()) {
            if (LViSBridge.isLatestEvent(event) || LViSBridge.isLatest24PlusEvent(event)) {
                events.add(event);
            }
        }
        sortEventsByTime(events);
        return events;
    }

    /**
     * Sorts ascending by one time per event in seconds: a 24-plus event's end time, or the current
     * time if it has no end, and any other event's start time. For example, a 24-plus event ending
     * at 800 sorts after a latest event starting at 100. The difference is cast to int for the
     * comparator result.
     */
    private void sortEventsByTime(List<Event> events) {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                long endTimeA = a.getEndAt() > 0 ? a.getEndAt() : System.currentTimeMillis() / 1000;
                long endTimeB = b.getEndAt() > 0 ? b.getEndAt() : System.currentTimeMillis() / 1000;
                return (int) ((LViSBridge.isLatest24PlusEvent(a) ? endTimeA : a.getStartAt()) -
                        (LViSBridge.isLatest24PlusEvent(b) ? endTimeB : b.getStartAt()));
            }
        });
    }

    /**
     * Live events in the order LViS returns them; callers take the last one as current.
     */
    public List<Event> getLiveEvents() {
        List<Event> events = new ArrayList<>();
        for (Event event : LViS.getInstance().getAllEvents()) {
            if (LViSBridge.isLiveEvent(event)) {
                events.add(event);
            }
        }
        return events;
    }

    public List<Event> getVoteEvents() {
        List<Event> events = new ArrayList<>();
        for (Event event : LViS.getInstance().getAllEvents()) {
            if (LViSBridge.isVoteEvent(event)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Returns "open" only when the last live event is ACTIVE, and "closed" when there are no live
     * events or the last one is in any other state.
     */
    public String getLiveEventLabel() {
        List<Event> events = getLiveEvents();
        if (events.size() > 0 && events.get(events.size() - 1).getState() == Event.State.ACTIVE) {
            return "open";
        } else {
            return "closed";
        }
    }

    /**
     * Returns the shared list itself, so callers see every later insert and removal.
     */
    public List<GridCell> getGridCells() {
        return gridCells;
    }

    /**
     * Subscribes the newest event as page 0; when there are no events at all, the grid is
     * refreshed anyway so the latest fragment can show its empty state.
     */
    private void subscribeToLatestEvents() {
        MLog.d(TAG, "subscribeToLatestEvents latestEvents=" + latestEvents.size());
        if (!subscribe(0)) {
            notifyNoData();
        }
    }

    /**
     * Passes the last live event, or null when there is none, so the fragment can clear what it
     * shows.
     */
    private void updateLiveFragment() {
        LiveFragment fragment = getLiveFragment();
        if (fragment != null) {
            List<Event> events = getLiveEvents();
            Event event = events.size() > 0 ? events.get(events.size() - 1) : null;
            fragment.setEvent(event);
        }
    }

    private void updateVoteFragment() {
        EvratoVoteFragment fragment = getEvratoVoteFragment();
        if (fragment != null) {
            List<Event> events = getVoteEvents();
            Event event = events.size() > 0 ? events.get(events.size() - 1) : null;
            fragment.setEvent(event);
        }
    }

    /**
     * Asks for the next older page and steps eventIndex back when no event is left. For example,
     * with 3 events and eventIndex 2, subscribe(3) finds 3 - 3 = 0 events left, returns false and
     * eventIndex goes back to 2. A true result only means the subscription started, since
     * subscribePage finishes later.
     */
    public boolean loadMore() {
        MLog.d(TAG, "loadMore");
        eventIndex++;
        boolean loaded = subscribe(eventIndex);
        if (!loaded) {
            eventIndex--;
        }
        return loaded;
    }

    /**
     * Page p maps to latestEvents index size - 1 - p, so page 0 is the newest event; it returns
     * false when p is past the oldest event.
     */
    public boolean subscribe(final int page) {
        List<Event> events = latestEvents;
        boolean subscribed = events.size() - page > 0;
        if (subscribed) {
            subscribePage(page, events.get(events.size() - 1 - page));
        } else {
            MLog.d(TAG, "no more events to subscribe");
        }
        return subscribed;
    }

    /**
     * Subscribes asynchronously. On success the event's history becomes grid cells: page 0 goes in
     * front of the existing cells and any other page is appended, matching newest-first order. The
     * event callback is registered only after its history is in the grid. A failure shows the
     * error and refreshes the grid.
     */
    private void subscribePage(final int page, final Event event) {
        MLog.d(TAG, "subscribe page=" + page + " event=" + event.getName());
        LViS.getInstance().subscribe(event, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                List<Element> history = buildHistory(page, event);
                List<GridCell> cells = GridHelper.wrapHistoryElements(event, history);
                if (page == 0) {
                    gridCells.addAll(0, cells);
                } else {
                    gridCells.addAll(cells);
                }
                MLog.d(TAG, "subscribed event=" + event.getName() + " history=" + history.size() + " gridCells=" + gridCells.size());
                notifyGridChanged(true);
                registerEventCallback(event);
            }

            @Override
            public void onFailed(String error) {
                MLog.d(TAG, "onFailed error=" + error);
                showToast(error);
                notifyNoData();
            }
        });
    }

    /**
     * Builds one page's elements, newest first. The window starts at the end of the next older
     * event when that is a latest event with an end time, otherwise at the current time. A 24-plus
     * event's history goes into pendingElements, and every page takes the pending elements
     * published after its window start. Example: B (latest, ends 400) then A (24-plus, ends 800);
     * page 0 is A with start 400, so A's elements after 400 stay on A, and page 1, B, as the
     * oldest event, takes the rest.
     */
    private List<Element> buildHistory(int page, Event event) {
        // An event that starts in the future has no history to show yet.
        if (event.getStartAt() > System.currentTimeMillis() / 1000) {
            return new ArrayList<>();
        }

        List<Event> events = latestEvents;
        // The next older event is two from the end for page 0; when there is none, the event
        // itself is used.
        Event previousEvent = events.size() >= page + 2 ? events.get(events.size() - 2 - page) : event;
        long startTime = LViSBridge.isLatestEvent(previousEvent) && previousEvent.getEndAt() > 0 ?
                previousEvent.getEndAt() :
                System.currentTimeMillis() / 1000;
        // When the next older event is a 24-plus event and the oldest one, the window starts at 0,
        // so every pending element qualifies.
        if (LViSBridge.isLatest24PlusEvent(previousEvent) && events.indexOf(previousEvent) == 0) {
            startTime = 0;
        }
        List<Element> elements = event.getHistory();

        if (LViSBridge.isLatest24PlusEvent(event)) {
            pendingElements.addAll(elements);
            elements.clear();
        }

        List<Element> pendingHistory = new ArrayList<>();
        for (Element element : pendingElements) {
            if (element.getPublishedAt() > startTime) {
                pendingHistory.add(element);
            }
        }
        elements.addAll(pendingHistory);
        pendingElements.removeAll(pendingHistory);

        // The oldest event's page takes all the pending elements left, so none are lost at the end
        // of the list.
        if (events.indexOf(event) == 0) {
            elements.addAll(pendingElements);
        }

        // Sorted by published time, newest first; the difference is cast to int for the
        // comparator.
        Collections.sort(elements, new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return (int) (b.getPublishedAt() - a.getPublishedAt());
            }
        });
        return elements;
    }

    private void registerEventCallback(final Event event) {
        event.registerCallback(new Event.Callback() {
            @Override
            public void onUpdated() {

            }

            // A published element goes to the front of the grid unless an equal cell is already
            // there. An ad scroller element forces a refresh and scrolls the grid to the top;
            // others refresh without force. A promo element also opens its popup.
            @Override
            public void onElementPublished(final Element element) {
                MLog.d(TAG, "event=" + event.getName() + " onElementPublished element=" + element.getClass().getSimpleName());
                GridCell cell = GridHelper.wrapPublishedElement(event, element);
                if (!gridCells.contains(cell)) {
                    gridCells.add(0, cell);
                    if (LViSBridge.isAdScrollerElement(cell.getElement())) {
                        notifyGridChanged(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getLatestFragment().scrollToTop();
                            }
                        });
                    } else {
                        notifyGridChanged(false);
                    }
                }
                if (LViSBridge.isSSTOPromoElement(element)) {
                    showSstoPromo(element);
                }
            }

            @Override
            public void onElementUpdated(final Element element) {
                // Updates go to the latest fragment on the UI thread, since the callback may
                // arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d(TAG, "event=" + event.getName() + " onElementUpdated element=" + element.getClass().getSimpleName());
                        getLatestFragment().update(event, element);
                    }
                });
            }

            @Override
            public void onElementRevoked(Element elem) {
                MLog.d(TAG, "event=" + event.getName() + " onElementRevoked element=" + elem.getClass().getSimpleName());
                int revokedPosition = -1;
                for (GridCell cell : gridCells) {
                    if (cell.getElement().getId() == elem.getId()) {
                        revokedPosition = gridCells.indexOf(cell);
                        gridCells.remove(cell);
                        if (LViSBridge.isSSTOElement(cell.getElement())) {
                            removeSstoFragment();
                        }
                        if (LViSBridge.isGTLElement(cell.getElement())) {
                            removeGtlFragment();
                        }
                        break;
                    }
                }

                notifyGridChanged(true);

                // When the revoked element is the one open in detail, that detail closes and
                // tablets show a neighbor instead.
                if (getLatestFragment() != null
                        && getLatestFragment().getActiveElementId() == elem.getId()) {
                    showNextDetailForTablet(revokedPosition);
                }
            }

            @Override
            public void onStateChanged(Event.State state) {

            }
        });
    }

    /**
     * Always closes the open detail. On tablets only, it then shows the cell just above the
     * removed one after 500 ms: a removal at 3 shows 2, and a removal at 0 or an unknown position
     * (-1) shows 0.
     */
    private void showNextDetailForTablet(int revokedPosition) {
        final LatestFragment latestFragment = getLatestFragment();

        latestFragment.closeDetailFragment();

        if (!RMApplication.isTablet || isFinishing()) {
            return;
        }

        final int nextPosition = revokedPosition > 0 ? revokedPosition - 1 : 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        latestFragment.showNextDetailElementForTablet(nextPosition);
                    }
                }, 500);
            }
        });
    }

    private void notifyNoData() {
        MLog.d(TAG, "notifyNoData");
        notifyGridChanged(true);
    }

    /**
     * The grid is refreshed on the UI thread; force is passed on so the fragment can choose
     * between a full refresh and a lighter one.
     */
    private void notifyGridChanged(final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLatestFragment().notifyGrid(force);
            }
        });
    }

    private void showToast(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int scrollOffset = 0;
    private boolean scrollingDown = true;

    /**
     * Tracks scroll direction with a 20-pixel threshold. While scrollingDown is true, positive dy
     * adds up, and once the total is over 20 the flag flips to false and the total resets;
     * negative dy then adds up until it is below -20. The check runs before adding, so with dy of
     * 15 and then 10 the total reaches 25 and the flip comes on the third call.
     */
    public void onScrolledVertically(int dy) {
        if (scrollOffset > 20 && scrollingDown) {
            scrollingDown = false;
            scrollOffset = 0;
        } else if (scrollOffset < -20 && !scrollingDown){
            scrollingDown = true;
            scrollOffset = 0;
        }

        if ((scrollingDown && dy > 0) || (!scrollingDown && dy < 0)) {
            scrollOffset += dy;
        }
    }

    /**
     * Phone only, with the latest tab selected in the tab bar: if any of its child fragments is a
     * BaseReactFragment, the detail is closed and the back key is consumed.
     */
    private boolean closeLatestDetail() {
        Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        if (RMApplication.isTablet || !(fragment instanceof LatestFragment)) {
            return false;
        }
        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
        if (fragments == null) {
            return false;
        }
        for (Fragment currentFragment : fragments) {
            if ((currentFragment != null) && (currentFragment instanceof BaseReactFragment)) {
                ((LatestFragment) fragment).closeDetailFragment();
                return true;
            }
        }
        return false;

    }

    /**
     * Takes the support manager's fragment at the pager's current index; when that is a web view
     * fragment, it decides whether the back key went back in its history.
     */
    private boolean handleWebViewBack() {
        Fragment simpleWebViewFragment = getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem());
        if (simpleWebViewFragment instanceof SimpleWebViewFragment) {
            return ((SimpleWebViewFragment) simpleWebViewFragment).handleBack();
        }
        return  false;
    }

    /**
     * When true, onBackPressed returns without doing anything, so the back key does nothing while
     * the promo fragment is open on a phone.
     */
    private boolean isSstoPhoneOpen() {
        Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        return !RMApplication.isTablet
                && fragment instanceof LatestFragment
                && getLatestFragment() != null
                && getLatestFragment().isSSTOFragmentOpen();
    }

    /**
     * The promo opens only while the activity is resumed, the latest tab is current, the filter is
     * closed, and either no detail is open or the open detail shows a Data element.
     */
    private void showSstoPromo(final Element element){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean canShow = resumed
                        && isLatestTabActive()
                        && !isFilterOpen()
                        && getLatestFragment() != null
                        && (getLatestFragment().getDetailFragment() == null || (getLatestFragment().getDetailFragment() != null && getLatestFragment().getDetailFragment().getElement() instanceof Data));

                if (canShow) {
                    getLatestFragment().showSSTOFragment(element);
                }
            }
        });

    }

    /**
     * Removes the promo fragment only while the latest tab is selected in the tab bar and the
     * fragment is open.
     */
    private void removeSstoFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
                boolean canRemove = fragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isSSTOFragmentOpen();
                if (canRemove) {
                    getLatestFragment().removeSSTOFragment();
                }
            }
        });

    }

    /**
     * When true, onBackPressed returns at once and does nothing else.
     */
    private boolean isGtlBackAvailable() {
        Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        return !RMApplication.isTablet
                && fragment instanceof LatestFragment
                && getLatestFragment() != null
                && getLatestFragment().isGTLFragmentOpen()
                && getLatestFragment().isGTLFragmentCanGoBack();
    }

    private void removeGtlFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
                boolean canRemove = fragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().isGTLFragmentOpen();
                if (canRemove) {
                    getLatestFragment().removeGTLFragment();
                }
            }
        });
    }

    private boolean isFilterOpen() {
        return getLatestFragment() != null && getLatestFragment().isFilterOpen();
    }

    /**
     * Returns whatever removeFilterFragment returns, so the back key is consumed only when a
     * filter was actually removed.
     */
    private boolean closeFilterFragment() {
        Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
        return fragment instanceof LatestFragment && getLatestFragment() != null && getLatestFragment().removeFilterFragment();
    }

    /**
     * Pops one entry from the music tab's own back stack, so back moves up inside that tab before
     * it leaves the app.
     */
    private boolean popChildFragment() {
        Fragment fragment = getAppleMusicFragment();
        if (fragment != null) {
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();
                return true;
            }
        }
        return false;
    }

    /**
     * Returning false without calling super drops the touch for the whole window while navigation
     * is disabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mNavigationDisabled) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setNavigationEnabled(boolean enabled) {
        mNavigationDisabled = !enabled;
    }

    /**
     * Each handler in turn may consume the back key: web view history, profile leaderboards, menu
     * item overlay, open game and promo fragments, filter, latest detail and the music tab's
     * stack. Only when none does is the task moved to the background, which keeps this activity
     * alive. Any exception finishes the activity instead.
     */
    @Override
    public void onBackPressed() {
        try {
            if (handleWebViewBack()) {
                return;
            }
            if (closeMenuItemChildFragment()) {
                return;
            }
            if (closeMenuItemFragment()) {
                // Closing an overlay gives the highlight back to the current page, undoing the
                // last-tab highlight set by openProfile.
                updateTabColors(false);
                return;
            }
            if (isGtlBackAvailable()) {
                return;
            }
            if (isSstoPhoneOpen()) {
                return;
            }
            if (closeFilterFragment()) {
                return;
            }
            if (closeLatestDetail()) {
                return;
            }

            if (popChildFragment()) {
                return;
            }

            moveTaskToBack(true);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * The header's click target opens inside the app when the header target setting is "internal"
     * and in an outside browser otherwise; every click is counted.
     */
    public void onSponsorLogoClick(View view) {
        String link = AppSettings.getString("app_header_click");
        if ("internal".equals(AppSettings.getString("app_header_target"))) {
            UrlTools.openUrlInternally(HomeActivity.this, link, R.color.colorPrimary);
        } else {
            UrlTools.openUrlExternally(HomeActivity.this, link);
        }

        RMApplication.globalTracker.trackEvent(GATracker.Category.HEADER_AD, GATracker.Action.CLICK);
    }

    public void onEvratoLogoClick(View view) {
        UrlTools.openUrlExternally(HomeActivity.this, "http://developer.example");
    }

    public void onOpenFilter(View view) {
        getLatestFragment().showFilterFragment();
    }

    public void onCloseFilter(View view) {
        getLatestFragment().removeFilterFragment();
    }

    /**
     * Same single-slot dialog as the notification dialog, but with one retry button. It cannot be
     * cancelled, so the only way out is to retry.
     */
    private void showRetryDialog(final View.OnClickListener retryListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                dialogBuilder.setCancelable(false);
                View dialogView = inflater.inflate(R.layout.dialog_error, null);

                TextView titleText = dialogView.findViewById(R.id.title);
                TextView textText = dialogView.findViewById(R.id.text);
                Button tryAgainButton = dialogView.findViewById(R.id.button);

                titleText.setText(R.string.network_error);
                textText.setText(R.string.error_no_internet_connection);
                tryAgainButton.setText(R.string.retry);

                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        retryListener.onClick(v);
                    }
                });

                dialogBuilder.setView(dialogView);
                mDialog = dialogBuilder.create();
                mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.show();
                GlobalHelper.fixDialogWidth(HomeActivity.this, mDialog);
            }
        });
    }

    private void scheduleDeepLinkOpen() {
        // Runs on the UI thread after 2 seconds, since opening a link changes views.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // deepLink is read when this fires; when no link was received it is null and
                // openAnyURI returns at once.
                openAnyURI(deepLink);
            }
        }, 2000);
    }

    /**
     * Does nothing unless resumed, and leaves deepLink in place so a later call can still use it.
     * Nothing happens until LViS has events. The decoded link's app URI opens every tab with the
     * same uri. When it also carries an eventId and an elementId, that event is subscribed and the
     * element with that id is shown in the latest fragment; live events are skipped.
     */
    private void handleDeepLink() {
        if (!resumed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resumed && !isFinishing() && getLatestFragment() != null) {
                    getLatestFragment().switchFromDiscoverToLatest();
                }

                if (!TextUtils.isEmpty(deepLink) && LViS.getInstance().getAllEvents().size() > 0) {
                    MLog.d(TAG, "handleDeepLink mDeepLink=" + deepLink);

                    // The stored link is replaced by its decoded form before its parts are read.
                    deepLink = Uri.decode(deepLink);
                    String uri = DeepLinksHelper.getAppUri(deepLink);
                    String eventId = DeepLinksHelper.getUrlParameter(deepLink, "eventId");
                    final String elementId = DeepLinksHelper.getUrlParameter(deepLink, "elementId");

                    Log.d(TAG, "handleDeepLink appUri: " + uri);

                    for (int i = 0; i < tabs.size(); i++) {
                        String tabUri = tabs.get(i).uri;
                        if (uri.equals(tabUri)) {
                            openTab(i);
                        }
                    }

                    Log.d(TAG, "handleDeepLink elementId="+elementId);
                    Log.d(TAG, "handleDeepLink eventId="+eventId);

                    List<Event> events = LViS.getInstance().getAllEvents();
                    if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(elementId)) {
                        for (final Event event : events) {
                            if (event.getId().equals(eventId)) {
                                Log.d(TAG, "handleDeepLink event found");
                                if (LViSBridge.isLiveEvent(event)) {
                                    Log.d(TAG, "event mode: live");
                                    break;
                                }
                                Log.d(TAG, "handleDeepLink subscribe event = " + event.getId());
                                LViS.getInstance().subscribe(event, new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        Log.d(TAG, "handleDeepLink subscribe onSuccess");

                                        for (final Element element : event.getHistory()) {
                                            // elementId must parse as a long; Long.valueOf throws
                                            // NumberFormatException otherwise.
                                            if (element.getId() == Long.valueOf(elementId)) {
                                                Log.d(TAG, "handleDeepLink element found");
                                                // These conditions are checked again after the
                                                // asynchronous subscribe, since the user may have
                                                // left the screen in the meantime.
                                                if (resumed && !isFinishing() && getLatestFragment().isAdded()) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.d(TAG, "handleDeepLink showElement element=" + element.getId());
                                                            getLatestFragment().showElement(new GridCell(GridCell.Type.Square, event, element));
                                                        }
                                                    });
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        Log.d(TAG, "handleDeepLink onFailed error=" + error);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * setCurrentItem is posted to the pager so it runs after work already queued on that view. On
     * phones the tab bar follows the pager through setupWithViewPager, while the tablet column has
     * to be restyled here.
     */
    public void openTab(final int position) {
        closeMenuItemFragment();
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);
            }
        });

        if (RMApplication.isTablet) {
            selectTabletTab(position);
        }
    }

    /**
     * An empty uri is ignored; every tab whose uri matches is opened in turn, so the last match
     * ends up current.
     */
    public void openTab(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            String tabUri = tabs.get(i).uri;
            if (uri.equals(tabUri)) {
                openTab(i);
            }
        }
    }

    public void openUriWithDeepLink(String uri) {
        deepLink = uri;
        handleDeepLink();
    }

    /**
     * Phone only: when the open overlay is a menu item whose first child is a ProfileFragment with
     * at least one child of its own, that profile closes its leaderboards and the back key is
     * consumed.
     */
    public boolean closeMenuItemChildFragment() {
        Fragment itemFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (RMApplication.isTablet || !(itemFragment instanceof MenuItemFragment)) {
            return false;
        }

        List<Fragment> itemFragments = itemFragment.getChildFragmentManager().getFragments();
        if (itemFragments == null
                || itemFragments.size() <= 0
                || itemFragments.get(0) == null
                || !(itemFragments.get(0) instanceof ProfileFragment)) {
            return false;
        }

        List<Fragment> profileChildFragments = itemFragments.get(0).getChildFragmentManager().getFragments();

        if (profileChildFragments == null || profileChildFragments.size() <= 0 || profileChildFragments.get(0) == null) {
            return false;
        }

        ((ProfileFragment)itemFragments.get(0)).closeLeaderboards();
        return true;
    }

    /**
     * Compares by caption; openProfile and the voting-history link use the type as the caption, so
     * opening the same one twice finds the first.
     */
    public boolean isMenuItemFragmentOpen(AppSettings.MenuItem item) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof MenuItemFragment && ((MenuItemFragment) f).getItem().caption.equals(item.caption);
    }

    /**
     * Finds a MenuItemFragment in the overlay container and pops the back stack entry that
     * openMenuItem added. Any exception, such as one from popping after state was saved, is
     * printed and reported as false.
     */
    public boolean closeMenuItemFragment() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (f instanceof MenuItemFragment) {
                getSupportFragmentManager().popBackStack();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Routes a link by its path. "/profile…" and "/selfie" open those screens, "/voting-history"
     * opens a menu page, and two links are dropped. For "/music", a bare path or one followed by
     * "?" goes through tab and element handling, while a longer path such as "/music/x" opens
     * inside the music tab. Anything else goes to openUriWithDeepLink.
     */
    public void openAnyURI(String uri) {
        MLog.d(TAG, "openAnyURI: " + uri);
        if (uri == null) {
            return;
        }

        if (uri.startsWith("/profile")) {
            openProfile(null);
        } else if ("/selfie".equals(uri)) {
            openSelfie(null);
        } else if ("/voting-history".equals(uri)) {
            AppSettings.MenuItem item = new AppSettings.MenuItem();
            item.type = "voting-history";
            item.caption = item.type;
            openMenuItem(item);
        } else if ("/voting_help".equals(uri) || "/about".equals(uri)) {
            // These links are ignored.
        } else if (uri.startsWith("/music")) {
            if (uri.length() <= 6 || uri.charAt(6) == '?') {
                openUriWithDeepLink(uri);
            } else {
                AppleMusicFragment f = getAppleMusicFragment();
                if (f != null) {
                    f.openChildFragment(uri);
                }
            }
        } else {
            openUriWithDeepLink(uri);
        }
    }

    /**
     * Does nothing when an item with the same caption is already open. External items open their
     * webviewUrl, or their uri when that is null, in an outside browser. Other items replace any
     * open overlay with a new MenuItemFragment added on the back stack, so back and
     * closeMenuItemFragment can pop it.
     */
    public void openMenuItem(AppSettings.MenuItem item) {
        if (isMenuItemFragmentOpen(item)) {
            return;
        }
        if ("external".equals(item.target)) {
            String url = item.webviewUrl != null ? item.webviewUrl : item.uri;
            UrlTools.openUrlExternally(this, url);
        } else {
            closeMenuItemFragment();
            MenuItemFragment menuItemFragment = new MenuItemFragment();
            menuItemFragment.setItem(item);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            fragmentTransaction.add(R.id.fragment_container, menuItemFragment, MenuItemFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            menuItemFragment.setOnItemClickListener(new MenuItemFragment.OnItemClickListener() {
                @Override
                public void onClick(AppSettings.MenuItem item) {
                    // The settings app opens with request code 33, which onActivityResult matches
                    // on return.
                    if ("tectonic".equals(item.type)) {
                        TectonicSettingsManager.openTectonicSettingsApp(HomeActivity.this, 33);
                    }
                }
            });
        }
    }

    /**
     * Opens the profile page as a menu item and then highlights the last tab for it; onBackPressed
     * removes the highlight when the overlay closes.
     */
    public void openProfile(View view) {
        AppSettings.MenuItem item = new AppSettings.MenuItem();
        item.type = "profile";
        item.caption = item.type;
        openMenuItem(item);
        updateTabColors(true);
    }

    /**
     * Filter data is passed only when present; the four text extras always come from settings.
     */
    public void openSelfie(View view) {
        RMApplication.globalTracker.trackEvent(GATracker.Category.SELFIE_FILTERS, GATracker.Action.CLICK);

        String url = AppSettings.getSelfieFiltersData();

        Intent intent = new Intent(HomeActivity.this, SelfieActivity.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("SELFIE_URLS", url);
        }
        intent.putExtra("SELFIE_SHARE_TEXT", AppSettings.getString("selfie_filters_share_text"));
        intent.putExtra("SWIPE_HINT_TEXT", AppSettings.getString("selfie_filters_hint_text"));
        intent.putExtra("SAVE_LABEL_TEXT", AppSettings.getString("selfie_filters_save_label_text"));
        intent.putExtra("SHARE_LABEL_TEXT", AppSettings.getString("selfie_filters_share_label_text"));
        startActivity(intent);
    }

    /**
     * Returns the first LatestFragment in tab order, or null when no tab has one; many callers
     * here use the result without a null check.
     */
    public LatestFragment getLatestFragment() {
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof LatestFragment) {
                return (LatestFragment) fragment;
            }
        }
        return null;
    }

    public LiveFragment getLiveFragment() {
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof LiveFragment) {
                return (LiveFragment) fragment;
            }
        }
        return null;
    }

    public EvratoVoteFragment getEvratoVoteFragment() {
        for (Fragment fragment : tabFragments) {
            if (fragment instanceof EvratoVoteFragment) {
                return (EvratoVoteFragment) fragment;
            }
        }
        return null;
    }

    public List<AppSettings.Tab> getTabs() {
        return tabs;
    }

    public List<Fragment> getTabFragments() {
        return tabFragments;
    }

    /**
     * A null URL shows the bundled placeholder, circle-cropped on this thread; any other URL loads
     * through Picasso with the same circle crop.
     */
    public void changeUserAvatar(String avatarUrl) {
        if (mIvUserIcon != null) {
            if (avatarUrl == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_placeholder);
                Bitmap circularBitmap = new CircleTransform().transform(bitmap);
                mIvUserIcon.setImageBitmap(circularBitmap);
            } else {
                Picasso.with(this).load(avatarUrl).transform(new CircleTransform()).into(mIvUserIcon);
            }
        }
    }

    /**
     * Stops any running blink first so only one runnable chain is ever queued, then starts the new
     * one at once.
     */
    public void startOpenVoteTimer() {
        stopOpenVoteTimer();
        blinkHandler.post(voteBlinkRunnable);
    }

    /**
     * Clears every callback on blinkHandler and puts the vote caption back when there is a vote
     * tab.
     */
    public void stopOpenVoteTimer() {
        blinkHandler.removeCallbacksAndMessages(null);
        if (voteTabIndex != -1) {
            voteTitle.setText(voteCaptionDefault);
        }
    }

    /**
     * Switches the vote title once a second and queues itself again only when there is a vote tab,
     * so without one the chain stops after its first run.
     */
    private Runnable voteBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (voteTabIndex != -1) {
                voteOpenBlinking = !voteOpenBlinking;
                voteTitle.setText(voteOpenBlinking ? voteCaptionOpen : voteCaptionDefault);
                blinkHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * True when position 0 was the last one reported, which setupViewPager treats as the latest
     * tab.
     */
    public boolean isLatestTabActive() {
        return currentTabIndex == 0;
    }

    public boolean isLiveTabActive() {
        return currentTabIndex == 1;
    }

    public String getCurrentScreen() {
        return String.valueOf(currentTabIndex);
    }

    /**
     * Does nothing without a live tab or its indicator; otherwise the visibility changes on the UI
     * thread so any thread may call it.
     */
    public void changeLiveTabIndicatorVisibility(final boolean visible) {
        if (liveTabIndex == -1 || liveTabIndicator == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                liveTabIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Passes the tag to the latest fragment and then closes the filter panel, which is where a tag
     * is usually picked.
     */
    public void setTag(String tag) {
        getLatestFragment().setTag(tag);
        closeFilterFragment();
    }

    public boolean isPrimaryConfig() {
        return primaryConfig;
    }

    /**
     * Options for the React side: device type, the primaryConfig flag, the LViS project id, and
     * whether hidden menu elements are shown, which is true only when that preference reads
     * exactly "true".
     */
    public JsonObject getAppSpecificOptions() {
        JsonObject options = new JsonObject();
        options.addProperty("is_tablet", RMApplication.isTablet);
        options.addProperty("is_gp", primaryConfig);
        options.addProperty("project_id", LViS.getInstance().getProjectUuid());
        options.addProperty("is_secret", "true".equals(PrefsTools.readString("key_menu_show_hidden_elements")));

        return options;
    }
}
