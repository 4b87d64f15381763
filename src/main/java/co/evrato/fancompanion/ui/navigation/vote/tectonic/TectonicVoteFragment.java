/*
 * Drives a voting screen that moves between six full-screen states: register, closed, vote,
 * sponsor ad with countdown, thanks, and no connection. State comes from the Tectonic SDK bridge.
 * A sticky connection event supplies the vars object, and per-key listeners then patch fields or
 * trigger fetchVars, which feeds handleVarsResponse and chooseScreenToShow. Devices that are not
 * authenticated run a license check, and its signed data and signature become the login
 * credentials. The vote counters (maxFreeVotes, maxAdVotes, freeVotesLeft, sponsorVotesLeft,
 * canClaimSponsorCredits, customStatus) are shared by the tick row, the dialogs and the screen
 * choice, so each of these reads whatever the latest listener wrote.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.model.Contestant;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.util.VotePagerXTransformer;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.DownloadTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;
import com.squareup.picasso.Picasso;
import com.tectonicinteractive.android.sdk.TectonicException;
import com.tectonicinteractive.android.sdk.TectonicLogManager;
import com.tectonicinteractive.android.sdk.TectonicSDK;
import com.tectonicinteractive.android.sdk.TectonicSDKBridge;
import com.tectonicinteractive.android.sdk.event.TectonicConnectionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TectonicVoteFragment extends Fragment {

    public static final String TAG = "TectonicVoteFragment";

    // licensing variables
    private LicenseChecker licenseChecker;
    //TODO replace with you salt!!
    private static final byte[] obfuscatorSalt = new byte[]{

    };
    /// end licensing variables

    private View registerScreen;
    /**
     * Together with registerScreen, these are sibling full-size screens in one layout;
     * hideAllScreens hides every one, and each show method then makes exactly one of them visible.
     */
    private View votingClosedScreen;
    private View voteScreen;
    private View thanksScreen;
    private View noConnectionScreen;
    private View voteAdScreen;

    private ViewPager contestantPager;
    private LinearLayout ticksLayout;
    private LinearLayout ticksUsedLayout;
    private CircleIndicator pageIndicator;
    /**
     * Shared by the unlock, confirm, confirmed and unlocked dialogs; each of these returns early
     * while it is showing, so at most one vote dialog is open at a time.
     */
    private AlertDialog voteDialog;
    private AlertDialog alertDialog;
    private AlertDialog errorDialog;
    private AlertDialog liveMessageDialog;

    private ProgressBar registerProgress;
    private Button registerButton;
    private Button voteButton;
    private View continueButton;
    private TextView continueText;
    private TextView continueCounter;
    private TextView votesLeftTitle;


    /**
     * dialogDismissHandler closes auto-dismissing dialogs after 3 s, countdownHandler steps the ad
     * countdown once a second, and voteEnableHandler re-enables the vote button 5 s after a vote.
     */
    private Handler dialogDismissHandler = new Handler();
    private Handler countdownHandler = new Handler();
    private Handler voteEnableHandler = new Handler();

    private TectonicSDKBridge sdkBridge;
    /**
     * Latest variables object, from either the connection event or fetchVars; handleVarsResponse
     * and chooseScreenToShow read counts and the primaryVote flags from it.
     */
    private JSONObject vars;
    /**
     * Starts empty and is replaced wholesale by parseContestants, which returns an empty array on
     * failure, so length checks are enough to guard indexing.
     */
    private Contestant[] contestants = {};
    /**
     * True from showAdScreen until the continue button is pressed or a voteOpen=false change
     * arrives; while it is set, chooseScreenToShow keeps the ad screen up.
     */
    private boolean adShowing = false;
    /**
     * Set when a primaryVote change arrives, so the next refreshPager jumps to the first page
     * instead of restoring the old index, then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Timestamps in SystemClock.elapsedRealtime milliseconds, used by the 1-second click
     * throttles; zero lets the first click through.
     */
    private long lastVoteClick = 0;
    private long lastConfirmClick = 0;

    /**
     * Server limits from vars, total votes being maxFreeVotes + maxAdVotes; the listeners for
     * these keys overwrite them before refetching.
     */
    private int maxFreeVotes;
    private int maxAdVotes;
    /**
     * Per-user counters from vars.userAccount, also updated key by key by the userAccount.*
     * listener.
     */
    private int sponsorVotesLeft;
    private int freeVotesLeft;
    private boolean canClaimSponsorCredits;
    /**
     * Both flags are copied from vars.primaryVote each time chooseScreenToShow runs.
     */
    private boolean voteVisible;
    private boolean voteOpen;
    /**
     * Shown on the closed screen, and changed by its own listener.
     */
    private int devicesPerAccount;
    private boolean customStatus;
    private String lastLiveMessage; // used to prevent the showing of an identical live message

    /**
     * Banner image, click URL and target for the unlock, confirm and unlocked dialogs, filled by
     * setAds.
     */
    private String popupBannerUrl;
    private String popupClickUrl;
    private String popupTarget;

    /**
     * Banner for the confirmed-vote dialog; setAds copies the popup values into these.
     */
    private String thanksBannerUrl;
    private String thanksClickUrl;
    private String thanksTarget;

    /**
     * Seconds left before continue is enabled; countdownRunnable decrements it, and it is seeded
     * only by showAdScreen.
     */
    private int countdownSeconds;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_vote, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerScreen = view.findViewById(R.id.screen_register_to_vote);
        votingClosedScreen = view.findViewById(R.id.screen_voting_not_open);
        voteScreen = view.findViewById(R.id.screen_vote);
        voteAdScreen = view.findViewById(R.id.screen_vote_ad);
        thanksScreen = view.findViewById(R.id.screen_thanks_for_voting);
        noConnectionScreen = view.findViewById(R.id.screen_no_connection);
        contestantPager = view.findViewById(R.id.pager);
        ticksLayout = view.findViewById(R.id.ticks_layout);
        ticksUsedLayout = view.findViewById(R.id.ticks_used_layout);
        pageIndicator = view.findViewById(R.id.indicator);
        registerProgress = view.findViewById(R.id.progress_register_to_vote);
        registerButton = view.findViewById(R.id.button_register_to_vote);
        voteButton = view.findViewById(R.id.button_vote);
        continueButton = view.findViewById(R.id.button_continue_to_voting);
        continueText = view.findViewById(R.id.continue_to_voting_text);
        continueCounter = view.findViewById(R.id.continue_to_voting_counter);
        votesLeftTitle = view.findViewById(R.id.votes_left_title);

        int startColor = ContextCompat.getColor(getActivity(), R.color.gradient_red_start);
        int endColor = ContextCompat.getColor(getActivity(), R.color.gradient_red_end);

        // Set up Register to Vote screen
        TextView registerTitle = registerScreen.findViewById(R.id.title);
        TextView registerInfo = registerScreen.findViewById(R.id.info);

        // Title and HTML description come from remote AppSettings text; Html.fromHtml renders the
        // markup in the setting.
        registerTitle.setText(AppSettings.getString("android_register_to_vote_title_text"));

        registerInfo.setText(Html.fromHtml(
                AppSettings.getString("android_register_to_vote_description_text")));

        // Set up No Connection screen
        TextView noConnectionText = noConnectionScreen.findViewById(R.id.text);

        // Set up Voting Not Open screen
        TextView votingClosedTitle = votingClosedScreen.findViewById(R.id.title);

        // Only the title is set here; showVotingClosedScreen fills the info text later, because it
        // depends on devicesPerAccount.
        votingClosedTitle.setText(AppSettings.getString("ad_voting_closed_title"));

        // Set up Thanks for Voting screen
        TextView thanksTitle = thanksScreen.findViewById(R.id.voting_thanks_title);
        TextView thanksInfo = thanksScreen.findViewById(R.id.voting_thanks_info);
        TextView thanksMoreWaysText = thanksScreen.findViewById(R.id.text_more_ways);
        Button thanksMoreWaysBtn = thanksScreen.findViewById(R.id.button_more_ways_to_vote);

        // An empty or missing setting falls back to a fixed English title.
        if (!TextUtils.isEmpty(AppSettings.getString("voting_thanks_title_text"))) {
            thanksTitle.setText(AppSettings.getString("voting_thanks_title_text"));
        } else {
            thanksTitle.setText("Thanks for voting!");
        }

        // The subtitle falls back to fixed HTML reading zero free votes left.
        if (!TextUtils.isEmpty(AppSettings.getString("voting_thanks_subtitle_text"))) {
            thanksInfo.setText(Html.fromHtml(
                    AppSettings.getString("voting_thanks_subtitle_text")));
        } else {
            thanksInfo.setText(Html.fromHtml(
                    "<p>You have <font color=\"#ffe282\">0 FREE</font> Votes left!</p>"));
        }

        // One boolean resource picks between a plain text and a button, so exactly one of the two
        // is visible.
        thanksMoreWaysText.setVisibility(getResources().getBoolean(
                R.bool.voteShowMoreWaysButton) ? View.GONE : View.VISIBLE);
        thanksMoreWaysBtn.setVisibility(getResources().getBoolean(
                R.bool.voteShowMoreWaysButton) ? View.VISIBLE : View.GONE);
        // The button label and target URL both come from AppSettings; the URL opens outside the
        // app.
        thanksMoreWaysBtn.setText(AppSettings.getString("ad_voting_more_ways_to_vote_text"));

        thanksMoreWaysBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlTools.openUrlExternally(getActivity(),
                        AppSettings.getString("ad_voting_more_ways_to_vote_url"));
            }
        });

        // Set up the components for ViewPager
        setupViewPager();

        setupListeners();

        // Continue stays disabled and dimmed until countdownRunnable counts down past zero.
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.6f);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the ad clears adShowing first; otherwise chooseScreenToShow would put
                // the ad screen straight back.
                voteAdScreen.setVisibility(View.GONE);
                adShowing = false;

                // With voting visible, the user goes straight to voting and the unlocked dialog is
                // shown; with voting hidden, the normal screen choice decides.
                if (voteVisible) {
                    showVoteScreen();
                    showVotesUnlockedDialog();
                } else {
                    chooseScreenToShow();
                }
            }
        });

        // The register screen with its spinner is the initial state until a connection event,
        // login or error moves it on.
        showRegisterScreen();
        // Banner and video ads are loaded once per view creation.
        setAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One bridge instance serves this fragment; attach and detach below bind it to the
        // fragment's lifecycle.
        sdkBridge = TectonicSDKBridge.getInstance(getActivity());

        // Records an init entry in the Tectonic log.
        TectonicLogManager.getInstance().logEntry("init", null, null);
        MLog.d(TAG, "mTectonicSDKBridge initialised");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The countdown freezes while paused; it restarts only when chooseScreenToShow runs with
        // adShowing set, and resumes from the remaining countdownSeconds.
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attaching on every resume binds the bridge to this fragment.
        sdkBridge.attach(this);
        MLog.d(TAG, "mTectonicSDKBridge attach");
    }

    @Override
    public void onDestroyView() {
        // The license checker is torn down before the bridge is detached, so no license callback
        // starts a login after the view is gone.
        releaseLicenseChecker();

        sdkBridge.detach(this);
        MLog.d(TAG, "mTectonicSDKBridge detach, voteOpen: " + voteOpen);

        super.onDestroyView();
    }

    private void setupViewPager() {
        // setupViewPager does nothing when the fragment is not attached, since getResources needs
        // a host.
        if (isAdded()) {
            contestantPager.setClipToPadding(false);
            // Keeps three pages on each side alive, so neighbouring contestants stay built while
            // they show through the padding.
            contestantPager.setOffscreenPageLimit(3);
            int padding;

            // A negative page margin makes pages overlap. For example, a 20 px item padding gives
            // a margin of -58 px on a phone (20 × 2.9) and -49 px on a tablet (20 × 2.45), both
            // truncated to int.
            if (RMApplication.isTablet) {
                padding = (int) (-getResources().getDimensionPixelSize(R.dimen.voting_item_padding) * 2.45);
            } else {
                padding = (int) (-getResources().getDimensionPixelSize(R.dimen.voting_item_padding) * 2.9);
            }
            contestantPager.setPageMargin(padding);
            // false draws pages in normal order; VotePagerXTransformer adjusts each page as it
            // scrolls.
            contestantPager.setPageTransformer(false, createPageTransformer());
        }
    }

    private ViewPager.PageTransformer createPageTransformer() {
        return new VotePagerXTransformer();
    }

    private void setupListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled under a spinner until hideRegisterProgress runs, either
                // through a screen change or through handleError.
                showRegisterProgress();
                registerDevice();
            }
        });

        // The ViewPager's current item will vary, so show the current
        // contestant's name on the vote button
        contestantPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs on every swipe so that the vote button always names the contestant under
                // the current pager item.
                if (getSelectedContestant() != null) {
                    voteButton.setText(getString(R.string.vote_for,
                            getSelectedContestant().name));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private Contestant getSelectedContestant() {
        // The below is required because the contestants array might be empty
        // when this method is called
        if (contestants.length > 0) {
            // Relies on the pager's adapter being built from the same contestants array, so the
            // pager index maps directly into it.
            return contestants[contestantPager.getCurrentItem()];
        }

        return null;
    }

    /*** sponsor credit queries ***/

    private boolean hasVotesAvailable() {
        // Voting counts as available only when the server allows at least one vote and at least
        // one eligible contestant was parsed.
        return (maxFreeVotes + maxAdVotes) > 0 && contestants != null && contestants.length > 0;
    }

    private boolean isSponsorCreditsClaimed() {
        return !canClaimSponsorCredits;
    }

    private boolean isSponsorVoteRequired() {
        // Under customStatus, once free votes hit zero and the sponsor credits are still
        // unclaimed, the vote button opens the unlock dialog instead of a vote.
        return (customStatus)
                && freeVotesLeft == 0
                && !isSponsorCreditsClaimed();
    }

    private int totalVotes() {
        return maxFreeVotes + maxAdVotes;
    }

    private int votesUsed() {
        // Example with maxFreeVotes 3 and maxAdVotes 2. With 1 free vote left, used = 2. With 0
        // free and 2 sponsor left, used = 5 - 2 = 3. With 0 free, 0 sponsor and credits still
        // claimable, used = 3, which leaves the 2 ad votes counted as remaining. With nothing left
        // and nothing claimable, used = 5.
        if (freeVotesLeft == 0) {
            if (sponsorVotesLeft > 0) {
                // there are Sponsor Credits available
                return totalVotes() - sponsorVotesLeft;
            } else if (canClaimSponsorCredits) {
                // the sponsor's credits have not been claimed yet
                return maxFreeVotes;
            } else {
                // all available votes have been used up
                return totalVotes();
            }
        } else {
            // there are free votes left
            return maxFreeVotes - freeVotesLeft;
        }
    }

    private int votesRemaining() {
        // Continuing the example in votesUsed, remaining is 3, 2, 2 or 0. At 0, chooseScreenToShow
        // picks the thanks screen.
        return totalVotes() - votesUsed();
    }

    /*** screens ***/

    private void hideAllScreens() {
        votingClosedScreen.setVisibility(View.GONE);
        registerScreen.setVisibility(View.GONE);
        voteScreen.setVisibility(View.GONE);
        thanksScreen.setVisibility(View.GONE);
        noConnectionScreen.setVisibility(View.GONE);
        voteAdScreen.setVisibility(View.GONE);

        // Any screen change stops the ad countdown; the ad paths repost it after calling this
        // method.
        countdownHandler.removeCallbacks(countdownRunnable);

        // This also re-enables the register button, so showRegisterScreen has to show the progress
        // again afterwards.
        hideRegisterProgress();
    }

    private void showRegisterScreen() {
        if (isAdded()) {
            // Hops to the UI thread, so SDK callbacks and listeners can call this method from any
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();

                    registerScreen.setVisibility(View.VISIBLE);
                    showRegisterProgress();
                }
            });
        }
    }

    private void chooseScreenToShow() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Missing vars or keys throw here; the catch sends them to handleError,
                        // which shows a toast.
                        JSONObject primaryVote = vars.getJSONObject("primaryVote");
                        voteOpen = primaryVote.getBoolean("voteOpen");
                        voteVisible = primaryVote.getBoolean("voteVisible");

                        // The host must be HomeActivity. Its open-vote timer runs only while
                        // voting is open, visible and has votes available.
                        if (voteOpen && voteVisible && hasVotesAvailable()) {
                            ((HomeActivity) getActivity()).startOpenVoteTimer();
                        } else {
                            ((HomeActivity) getActivity()).stopOpenVoteTimer();
                        }

                        // An ad in progress takes priority: the ad screen is restored and the
                        // countdown continues from countdownSeconds.
                        if (adShowing) {
                            hideAllScreens();
                            voteAdScreen.setVisibility(View.VISIBLE);
                            countdownHandler.post(countdownRunnable);
                        } else {
                            if (voteOpen && voteVisible && hasVotesAvailable()) {
                                // A user who is allowed to vote but has no votes remaining sees
                                // the thanks screen instead of the pager.
                                if (votesRemaining() == 0) {
                                    showThanksScreen();
                                } else {
                                    showVoteScreen();
                                }
                            } else {
                                showVotingClosedScreen();
                            }
                        }
                    } catch (Exception e) {
                        MLog.d(TAG, "chooseScreenToShow error=" + e.getMessage());
                        handleError(e);
                    }
                }
            });
        }
    }

    private boolean isVoteClickThrottled() {
        // Clicks within 1000 ms of the last accepted click are dropped. The timestamp moves only
        // on accepted clicks, so with clicks at 0, 600 and 1100 ms, the first and third are
        // accepted and the second is dropped.
        if (SystemClock.elapsedRealtime() - lastVoteClick < 1000) {
            return true;
        } else {
            lastVoteClick = SystemClock.elapsedRealtime();
            return false;
        }
    }

    private boolean isConfirmClickThrottled() {
        // The confirm button has its own timestamp, so a vote click does not throttle the confirm
        // click that follows it.
        if (SystemClock.elapsedRealtime() - lastConfirmClick < 1000) {
            return true;
        } else {
            lastConfirmClick = SystemClock.elapsedRealtime();
            return false;
        }
    }

    private void showVoteScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    hideRegisterProgress();

                    voteScreen.setVisibility(View.VISIBLE);

                    // The pager and ticks are rebuilt from the current counters and contestants on
                    // every visit to the vote screen.
                    refreshPager();
                    refreshTicks();

                    if (getSelectedContestant() != null) {
                        voteButton.setText(getString(R.string.vote_for, getSelectedContestant().name));
                    }

                    // Replaces any earlier listener, so repeated visits do not stack handlers.
                    voteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This throttle is shared with the unlock button in showUnlockDialog.
                            if (isVoteClickThrottled()) return;

                            if (isSponsorVoteRequired()) {
                                showUnlockDialog();
                            } else {
                                // getSelectedContestant is non-null here because the vote screen
                                // is only chosen when hasVotesAvailable found contestants.
                                showVoteConfirmDialog(getSelectedContestant());
                            }
                        }
                    });

                    // Binds the indicator after refreshPager has installed the new adapter, so the
                    // dot count matches the contestants.
                    pageIndicator.setViewPager(contestantPager);
                }
            });
        }
    }

    private void showVotingClosedScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();

                    votingClosedScreen.setVisibility(View.VISIBLE);
                    TextView infoText = votingClosedScreen.findViewById(R.id.info);

                    // The setting is a format string; String.format fills its specifier with
                    // devicesPerAccount, and the result is rendered as HTML.
                    infoText.setText(Html.fromHtml(String.format(
                            AppSettings.getString("android_ad_voting_closed_text"),
                            devicesPerAccount)));
                }
            });
        }
    }

    private void refreshPager() {
        // The index is read before the adapter is swapped, because setting a new adapter resets
        // the pager's position.
        int currentPage = contestantPager.getCurrentItem();
        if (contestants.length > 0) {
            // A new adapter is built on each refresh from the current contestants, using the child
            // fragment manager because the pages are fragments.
            VoteContestantAdapter adapter = new VoteContestantAdapter(getChildFragmentManager(), contestants);
            contestantPager.setAdapter(adapter);
        } else {
            contestantPager.setAdapter(null);
        }
        try {
            // Once a vote change has set pendingRefresh, the pager goes to the first contestant.
            // Otherwise the previous page is restored, and any error from that is ignored.
            if (pendingRefresh) {
                contestantPager.setCurrentItem(0);
                pendingRefresh = false;
            } else {
                contestantPager.setCurrentItem(currentPage);
            }
        } catch (Exception e) {
            // Can ignore
        }
    }

    private void refreshTicks() {
        // A negative margin makes adjacent tick images overlap slightly.
        int tickMargin = (int) DeviceTools.dpToPx(-3);
        int used = votesUsed();
        ticksLayout.removeAllViews();
        ImageView tickImage;
        // Example with maxFreeVotes 3, maxAdVotes 2, customStatus true and credits unclaimed.
        // Ticks 0–2 show voted or unlocked depending on used, and ticks 3–4 show the locked image.
        // Once the credits are claimed, or when customStatus is false, all five follow used.
        for (int i = 0; i < totalVotes(); i++) {
            View tick = View.inflate(getActivity(), R.layout.view_tick_lock, null);
            tickImage = tick.findViewById(R.id.tick);
            if (i < maxFreeVotes) {
                setTickImage(i, used, tickImage);
            } else if (isSponsorCreditsClaimed() || !customStatus) {
                setTickImage(i, used, tickImage);
            } else {
                tickImage.setImageResource(R.drawable.vote_tick_locked);
            }

            ((FrameLayout.LayoutParams) tickImage.getLayoutParams()).setMargins(tickMargin, 0, tickMargin, 0);
            ticksLayout.addView(tick);
        }

        if (isAdded()) {
            // Built as HTML so the count is coloured, with "vote" for exactly one remaining and
            // "votes" otherwise; the isAdded check guards the resources.
            String votesLeftString = "<font color=\"#ffe282\">"
                    + votesRemaining()
                    + " FREE</font> "
                    + (votesRemaining() == 1 ? "vote" : "votes")
                    + " left";
            votesLeftTitle.setText(Html.fromHtml(votesLeftString));
        }
    }

    private void setTickImage(int i, int used, ImageView tick) {
        // Ticks below the used count show as voted and the rest as unlocked. With used = 2, ticks
        // 0 and 1 are voted.
        if (i < used) {
            tick.setImageResource(R.drawable.vote_tick_voted);
        } else {
            tick.setImageResource(R.drawable.vote_tick_unlocked);
        }
    }

    private void fillUsedTicks() {
        ticksUsedLayout.removeAllViews();
        int tickMargin = (int) DeviceTools.dpToPx(-4);
        ImageView tickImage;
        // The thanks screen always shows five voted ticks, whatever the actual counters are.
        for (int i = 0; i < 5; i++) {
            View tick = View.inflate(getActivity(), R.layout.view_tick_lock, null);
            tickImage = tick.findViewById(R.id.tick);
            tickImage.setImageResource(R.drawable.vote_tick_voted);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tickImage.getLayoutParams();
            params.setMargins(tickMargin, 0, tickMargin, 0);
            // Passes the tick image's own layout params, carrying the negative margin, as the
            // child's params.
            ticksUsedLayout.addView(tick, params);
        }
    }

    private void showNoConnectionScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();

                    noConnectionScreen.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showAdScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();

                    voteAdScreen.setVisibility(View.VISIBLE);
                    int second;
                    try {
                        // The countdown length is read from a remote setting; a missing or
                        // non-numeric value falls back to 5 seconds.
                        second = Integer.valueOf(AppSettings.getString("ad_voting_unlock_banner_timeout"));
                    } catch (Exception e) {
                        MLog.d(TAG, "can't parse ad timeout: " + e.toString());
                        second = 5;
                    }
                    // Seeding countdownSeconds and posting the runnable must follow
                    // hideAllScreens, which removes any pending countdown.
                    countdownSeconds = second;
                    continueCounter.setVisibility(View.VISIBLE);
                    countdownHandler.post(countdownRunnable);
                    // Setting adShowing makes later chooseScreenToShow calls keep this screen up
                    // until continue is pressed.
                    adShowing = true;
                }
            });
        }
    }

    private void showThanksScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();

                    thanksScreen.setVisibility(View.VISIBLE);

                    // The used ticks are rebuilt each time the thanks screen appears.
                    fillUsedTicks();
                }
            });
        }
    }

    /*** progress ***/

    private void showRegisterProgress() {
        // The spinner and the disabled button go together, so a tap cannot start a second
        // registration while one is running.
        registerProgress.setVisibility(View.VISIBLE);
        registerButton.setEnabled(false);
        registerButton.setAlpha(0.6f);
    }

    private void hideRegisterProgress() {
        registerProgress.setVisibility(View.GONE);
        registerButton.setEnabled(true);
        registerButton.setAlpha(1.0f);
    }

    /*** dialogs ***/

    private void showUnlockDialog() {
        // Does nothing while another vote dialog is up, which also guards against a fast double
        // tap.
        if (voteDialog != null && voteDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable by back or outside tap; only the two buttons close it.
        builder.setCancelable(false);

        View content = View.inflate(getActivity(), R.layout.dialog_votes_unlock, null);

        // banner
        ImageView banner = content.findViewById(R.id.popup_banner);
        loadBanner(banner, popupBannerUrl);
        setBannerClick(banner, popupClickUrl, popupTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);

        // votes left text
        TextView votesLeftText = content.findViewById(R.id.text);
        // Shows the current votesRemaining as the count of free votes.
        votesLeftText.setText(Html.fromHtml("<font color=\"#ffe282\">" + votesRemaining() + " FREE</font>  Votes"));

        // buttons
        Button cancelButton = content.findViewById(R.id.cancel);
        Button unlockButton = content.findViewById(R.id.unlock);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voteDialog.cancel();
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline taps only show a toast, and the dialog stays open.
                if (!NetworkTools.isConnected(getActivity())) {
                    PopupTools.showToast(getContext(), getString(R.string.error_no_internet_connection));
                    return;
                }

                // Shares the vote button's throttle, so an unlock tap within 1 s of the vote tap
                // that opened this dialog is ignored.
                if (isVoteClickThrottled()) {
                    return;
                }

                voteDialog.cancel();

                // With voting visible, the claim request is sent and the ad screen starts at once
                // without waiting for the reply. Otherwise the normal screen choice runs.
                if (voteVisible) {
                    claimSponsorCredits();
                    showAdScreen();
                } else {
                    chooseScreenToShow();
                }
            }
        });

        builder.setView(content);
        voteDialog = builder.create();

        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape.
        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        voteDialog.show();
        // Width is adjusted after show(), once the dialog window has been laid out.
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
    }

    private void showVoteConfirmDialog(final Contestant contestant) {
        if (voteDialog != null && voteDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);

        View content = View.inflate(getActivity(), R.layout.dialog_vote_confirm, null);

        // banner
        ImageView banner = content.findViewById(R.id.popup_banner);
        loadBanner(banner, popupBannerUrl);
        setBannerClick(banner, popupClickUrl, popupTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);

        // name text
        TextView nameText = content.findViewById(R.id.text);
        // The contestant is captured when the dialog opens, so a later swipe does not change who
        // gets the vote.
        nameText.setText(contestant.name);

        // buttons
        Button cancelButton = content.findViewById(R.id.cancel);
        Button confirmButton = content.findViewById(R.id.confirm);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voteDialog.cancel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline confirm taps are refused with a toast, and the dialog stays open.
                if (!NetworkTools.isConnected(getActivity())) {
                    PopupTools.showToast(getContext(), getString(R.string.error_no_internet_connection));
                    return;
                }

                if (isConfirmClickThrottled()) {
                    return;
                }

                // The dialog is closed before castVote, which disables the vote button until the 5
                // s timer or a response re-enables it.
                voteDialog.cancel();
                castVote(contestant);
            }
        });


        builder.setView(content);
        voteDialog = builder.create();

        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
    }

    private void showVoteConfirmedDialog(final Contestant contestant) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped entirely if another vote dialog is open, in which case the vote
                    // button is not re-enabled here either.
                    if (voteDialog != null && voteDialog.isShowing()) {
                        return;
                    }

                    // A successful response re-enables voting right away instead of waiting for
                    // the 5 s timer in castVote.
                    voteButton.setEnabled(true);
                    voteButton.setAlpha(1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);

                    View content = View.inflate(getActivity(), R.layout.dialog_vote_confirmed, null);

                    // banner
                    ImageView banner = content.findViewById(R.id.popup_banner);
                    MLog.d(TAG, "showVoteConfirmedDialog::mThanksDialogBannerUrl: " + thanksBannerUrl);
                    loadBanner(banner, thanksBannerUrl);
                    setBannerClick(banner, thanksClickUrl, thanksTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);

                    if (!TextUtils.isEmpty(thanksBannerUrl)) {
                        Picasso.with(getActivity()).load(UrlTools.fixUrl(thanksBannerUrl))
                                .into(banner);
                    }

                    // title
                    TextView titleText = content.findViewById(R.id.title);
                    titleText.setText(contestant.name);

                    // votes left text
                    String votesLeftString = "You have <font color=\"#ffe282\">"
                            + votesRemaining()
                            + " FREE</font> "
                            + (votesRemaining() == 1 ? "vote" : "votes")
                            + " left";

                    TextView votesLeftText = content.findViewById(R.id.text);
                    votesLeftText.setText(Html.fromHtml(votesLeftString));

                    builder.setView(content);
                    voteDialog = builder.create();

                    voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    voteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    voteDialog.show();
                    GlobalHelper.fixDialogWidth(getContext(), voteDialog);

                    // Auto-closes after 3 s; the isAdded check avoids touching the dialog after
                    // the fragment has left its activity.
                    dialogDismissHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                voteDialog.dismiss();
                            }
                        }
                    }, 3000);
                }
            });
        }
    }

    private void showVotesUnlockedDialog() {
        if (voteDialog != null && voteDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setCancelable(false);

        View content = View.inflate(getActivity(), R.layout.dialog_votes_unlocked, null);

        // votes left text
        TextView titleText = content.findViewById(R.id.title);
        TextView votesLeftText = content.findViewById(R.id.text);
        // Shows maxAdVotes as the number of votes just unlocked, not votesRemaining.
        votesLeftText.setText(Html.fromHtml("<font color=\"#ffe282\">" + maxAdVotes + " FREE</font> <font color=\"#ffffff\">Votes</font>"));

        //Banner
        ImageView banner = content.findViewById(R.id.popup_banner);
        loadBanner(banner, popupBannerUrl);
        setBannerClick(banner, popupClickUrl, popupTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);

        builder.setView(content);
        voteDialog = builder.create();

        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);

        // Dismisses whatever voteDialog refers to after 3 s, so another dialog opened in that
        // window would be the one closed.
        dialogDismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    voteDialog.dismiss();
                }
            }
        }, 3000);
    }

    private void handleError(final Exception error) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any error restores the vote and register buttons so the user can retry.
                    voteButton.setEnabled(true);
                    voteButton.setAlpha(1);
                    hideRegisterProgress();

                    if (error instanceof TectonicException) {
                        TectonicException ex = (TectonicException) error;
                        int code = ex.getErrorCode();
                        String title = getString(R.string.vote_system_error);
                        String message = getString(R.string.generic_error);

                        // Known error codes pick specific string resources: 406 the vote-closed
                        // text, 110 device_limit_reached, 515 the registration texts, 402 the
                        // device-limit title and body. Any other code keeps the generic
                        // system-error title and message.
                        if (code == 406) {
                            title = getString(R.string.vote_closed_title);
                            message = getString(R.string.vote_closed_body);
                        } else if (code == 110) {
                            message = getString(R.string.device_limit_reached);
                        } else if (code == 515) { // We couldn't register.
                            title = getString(R.string.registration_unsuccessful);
                            message = getString(R.string.could_not_register_your_device);
                        } else if (code == 402) { // Device limit reached
                            title = getString(R.string.device_limit_reached_title);
                            message = getString(R.string.registered_maximum_number_of_devices);
                        }

                        showAlertDialog(title, message);
                    } else {
                        String genericError = getString(R.string.generic_error);
                        // Errors that are not Tectonic errors, such as JSON failures or the
                        // license error, become a toast with the exception message appended.
                        PopupTools.showToast(getContext(), genericError
                                + (error != null ? "\n" + error.getMessage() : ""));
                    }
                }
            });
        }
    }

    private void showErrorDialog() {
        // Builds a new dialog only when none is showing, so repeated disconnect events do not
        // stack copies.
        if (errorDialog == null || !errorDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);

            View content = View.inflate(getActivity(), R.layout.dialog_error, null);

            TextView errorTitle = content.findViewById(R.id.title);
            TextView errorBody = content.findViewById(R.id.text);
            Button closeButton = content.findViewById(R.id.button);
            closeButton.setText(R.string.close);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The only button ends the app's process, so this dialog is a dead end for the
                    // session.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

            errorTitle.setText(R.string.error);
            errorBody.setText(R.string.error_geo_location);

            builder.setView(content);

            errorDialog = builder.create();
            errorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            errorDialog.show();
            GlobalHelper.fixDialogWidth(getContext(), errorDialog);
        }
    }

    private void showAlertDialog(String title, String body) {
        // Only one alert is kept on screen; a new error replaces the previous one.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /*** countdown ***/

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable stops quietly if the fragment is detached, and no further ticks are
            // posted.
            if (isAdded()) {
                continueButton.setEnabled(false);
                continueButton.setAlpha(0.6f);

                continueText.setText(R.string.continue_to_voting);

                // Trace from 5: the runs show 5, 4, 3, 2, 1, 0, one second apart. The run that
                // shows 0 decrements to -1, hides the counter and enables continue, so the button
                // unlocks about 5 s after the first run.
                continueCounter.setText(String.format(Locale.getDefault(), "%d", countdownSeconds));

                countdownSeconds--;
                if (countdownSeconds >= 0) {
                    countdownHandler.postDelayed(countdownRunnable, 1000);
                } else {
                    // We can continue.
                    continueText.setText(R.string.continue_to_voting_active);
                    continueCounter.setVisibility(View.GONE);
                    continueButton.setEnabled(true);
                    continueButton.setAlpha(1);
                }
            }
        }
    };

    /*** LICENSING ***/

    private void registerDevice() {
        MLog.d(TAG, "register");
        TectonicLogManager.getInstance().logEntry("register", null, null);

        // The device's ANDROID_ID is handed to the license policy together with the package name.
        String id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        VoteLicenseCallback callback = new VoteLicenseCallback();

        /**
         *  The signedData & signature from the licence check are used
         *  as the login credentials for voting.
         */

        licenseChecker = new LicenseChecker(getContext(),
                new ServerManagedPolicy(getContext(),
                        new AESObfuscator(obfuscatorSalt, getActivity().getPackageName(), id)),
                "",
                new LicenseChecker.CredentialsCallback() {
                    @Override
                    public void onCredentials(String signedData, String signature) {
                        // Empty credentials mean no usable license response; they are logged and
                        // sent to handleError as a plain Exception, which shows a toast.
                        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
                            MLog.d(TAG, "register onError\n signedData empty=" + TextUtils.isEmpty(signedData)
                                    + "\n signature empty=" + TextUtils.isEmpty(signature));
                            TectonicLogManager.getInstance().logEntry("register",
                                    getString(R.string.error_licensing_verification_failed), null);
                            handleError(new Exception(getString(R.string.error_licensing_verification_failed)));
                        } else {
                            MLog.d(TAG, "register onSuccess");
                            // The signed license data, Base64-encoded, is the username and the
                            // signature is the password for login.
                            String userName = Base64.encode(signedData.getBytes());
                            login(userName, signature);
                        }
                    }
                });

        // The credentials callback above starts login; the VoteLicenseCallback passed here only
        // logs the outcome.
        licenseChecker.checkAccess(callback);
    }

    private void releaseLicenseChecker() {
        // The checker exists only after registerDevice has run, hence the null check.
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
    }

    /**
     * Receives the license check outcome but only logs it; login is driven by the credentials
     * callback in registerDevice.
     */
    class VoteLicenseCallback implements LicenseCheckerCallback {

        private VoteLicenseCallback() {
        }

        @Override
        public void allow(int policyReason) {
            MLog.d(TAG, "VoteLicenseCheckerCallback allow policyReason" + policyReason);
        }

        @Override
        public void dontAllow(int policyReason) {
            MLog.d(TAG, "VoteLicenseCheckerCallback dontAllow policyReason" + policyReason);
        }

        @Override
        public void applicationError(int errorCode) {
            MLog.d(TAG, "VoteLicenseCheckerCallback applicationError errorCode" + errorCode);
        }
    }

    /*** TECTONIC API ***/

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTectonicConnectionChange(TectonicConnectionEvent event) {
        // Sticky and on the main thread, so the latest connection event is delivered as soon as
        // this subscriber is registered with the bus. A connect event replaces vars and
        // contestants, registers the change listeners and evaluates the account.
        if (event.isConnected()) {
            MLog.d(TAG, "onTectonicConnectionChange connected");
            TectonicLogManager.getInstance().logEntry("connected", null, null);
            vars = event.getVars();
            contestants = parseContestants(vars);
            // Listeners are registered on every connect event.
            listenForChanges();
            handleVarsResponse();
        } else {
            MLog.d(TAG, "onTectonicConnectionChange disconnected: " + event.getErrorMessage());
            TectonicLogManager.getInstance().logEntry("disconnected", null, null);
            dismissVoteDialog();
            showNoConnectionScreen();
            // Drops any queued reset to the first page, since the pager is rebuilt after the next
            // connect anyway.
            pendingRefresh = false;
            // One specific error code additionally opens the error dialog that ends the process.
            if (event.getError().getErrorCode() == -1005) {
                showErrorDialog();
            }
        }
    }

    private void handleVarsResponse() {
        try {
            // Every key read here must be present; a missing one throws to the outer catch,
            // leaving screens unchanged and showing a toast.
            JSONObject userAccount = vars.getJSONObject("userAccount");
            boolean loggedIn = userAccount.getBoolean("authenticated");
            devicesPerAccount = vars.getInt("devicesPerAccount");

            userAccount = vars.getJSONObject("userAccount");
            customStatus = vars.getBoolean("customStatus");

            maxFreeVotes = vars.getInt("maxFreeVotes");
            maxAdVotes = vars.getInt("maxAdVotes");
            freeVotesLeft = userAccount.getInt("freeVotesLeft");
            sponsorVotesLeft = userAccount.getInt("sponsorVotesLeft");
            canClaimSponsorCredits = userAccount.getBoolean("canClaimSponsorCredits");

            MLog.d(TAG, "onTectonicResponse authenticated: " + loggedIn);
            // Authenticated accounts pick a screen directly; others go through the license check,
            // then login, then chooseScreenToShow.
            if (loggedIn) {
                chooseScreenToShow();
            } else {
                registerDevice();
            }

            try {
                // The live message is shown at most once per install through a stored flag, which
                // is written after the show call even when the message is empty.
                if (!PrefsTools.readString("key_live_msg_was_shown").equals(String.valueOf(true))) {
                    String liveMessage = vars.getString("liveMessage");
                    showLiveMessage(liveMessage);
                    PrefsTools.writeString("key_live_msg_was_shown", String.valueOf(true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            MLog.d(TAG, "onTectonicResponse error=" + e.getMessage());
            handleError(e);
        }
    }

    private void login(String username, String password) {
        MLog.d(TAG, "login");
        TectonicLogManager.getInstance().logEntry("login", null, null);
        // On success the result is not inspected; chooseScreenToShow reads the vars already held.
        sdkBridge.login(username, password, new TectonicSDK.Callback() {
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "login onSuccess");
                chooseScreenToShow();
            }

            protected void onError(TectonicException e) {
                MLog.d(TAG, "login onError error=" + e.getMessage());
                TectonicLogManager.getInstance().logEntry("login", e.getMessage(), null);
                // Login failures reach the user through handleError, which also hides the register
                // spinner.
                handleError(e);
            }
        });
    }

    private void fetchVars() {
        // This is called so we can update vars.
        MLog.d(TAG, "tectonicGetVars");
        // Failures are only logged, so the screen keeps its last state until another change or
        // connect event arrives.
        sdkBridge.getVars(new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicGetVars onSuccess");
                // Replaces vars and contestants before handleVarsResponse, so the screen choice
                // sees the fresh data.
                vars = data;
                contestants = parseContestants(vars);
                handleVarsResponse();
            }

            protected void onError(TectonicException e) {
                // Errors are only logged here.
                MLog.d(TAG, "tectonicGetVars onError error=" + e.getMessage());
            }
        });
    }

    private void listenForChanges() {
        // The wildcard key receives every primaryVote sub-field change; only voteVisible and
        // voteOpen are acted on.
        sdkBridge.addListener("primaryVote.*", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen primaryVote change result=" + data);

                // A voteVisible change refetches everything and resets the pager to the first
                // page.
                if (data.has("primaryVote.voteVisible")) {
                    pendingRefresh = true;
                    fetchVars();
                } else if (data.has("primaryVote.voteOpen")) {
                    pendingRefresh = true;
                    boolean vote;
                    try {
                        // An unreadable voteOpen value is treated as closed.
                        vote = data.getBoolean("primaryVote.voteOpen");
                    } catch (Exception e) {
                        vote = false;
                    }

                    TectonicLogManager.getInstance().logEntry(
                            vote ? "vote open" : "vote closed", null, null);
                    // Any open vote dialog is closed on a vote open or close change, so a stale
                    // confirm cannot be sent.
                    dismissVoteDialog();

                    // When voting closes, it's possible we were showing the ad screen.
                    if (!vote && adShowing) {
                        // Clearing adShowing lets the closed screen replace the ad when the
                        // refetch runs chooseScreenToShow.
                        adShowing = false;
                    }

                    fetchVars();
                }
            }

            @Override
            public void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen primaryVote error: " + error);
            }
        });

        sdkBridge.addListener("devicesPerAccount", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen devicesPerAccount change result = " + data);
                try {
                    // The new value is stored immediately, and the refetch then reloads all fields
                    // anyway.
                    devicesPerAccount = data.getInt("devicesPerAccount");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fetchVars();
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen devicesPerAccount error: " + error.getMessage());
            }
        });

        sdkBridge.addListener("customStatus", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen customStatus change result = " + data);
                try {
                    // Unlike the count listeners, this one does not refetch; it re-picks the
                    // screen with the other counters unchanged.
                    customStatus = data.getBoolean("customStatus");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                chooseScreenToShow();
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen customStatus error: " + error.getMessage());
            }
        });

        sdkBridge.addListener("liveMessage", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen liveMessage change result = " + data);
                try {
                    // Shown through showLiveMessage, which skips empty or repeated messages; the
                    // once-per-install flag applies only to the message in vars.
                    showLiveMessage(data.getString("liveMessage"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen liveMsg error: " + error.getMessage());
            }
        });

        sdkBridge.addListener("maxFreeVotes", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen maxFreeVotes change result = " + data);
                try {
                    maxFreeVotes = data.getInt("maxFreeVotes");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fetchVars();
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen maxFreeVotes error: " + error.getMessage());
            }
        });

        sdkBridge.addListener("maxAdVotes", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                MLog.d(TAG, "tectonicListen maxAdVotes onSuccess: " + data);
                try {
                    maxAdVotes = data.getInt("maxAdVotes");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fetchVars();
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen maxAdVotes onError: " + error.getMessage());
            }
        });

        sdkBridge.addListener("userAccount.*", new TectonicSDK.Callback() {
            @Override
            protected void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            protected void handleResult(JSONObject data) throws Exception {
                MLog.d(TAG, "tectonicListen userAccount onSuccess: " + data);

                // Keys arrive with a prefix, so they are matched by suffix; unknown keys are
                // ignored, and no screen refresh happens here.
                Iterator<?> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (key.contains(".freeVotesLeft")) {
                        freeVotesLeft = data.getInt(key);
                        // The auto-claim check runs 1.5 s later, after the loop has applied the
                        // sponsor and claim keys from the same payload. It claims only without
                        // customStatus, with credits claimable and both counters at zero.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean claimSponsorCredits = !customStatus
                                        && canClaimSponsorCredits
                                        && freeVotesLeft == 0
                                        && sponsorVotesLeft == 0;

                                MLog.d(TAG, "claimSponsorCredits " + claimSponsorCredits);

                                if (claimSponsorCredits) {
                                    claimSponsorCredits();
                                }
                            }
                        }, 1500);
                    } else if (key.contains(".sponsorVotesLeft")) {
                        sponsorVotesLeft = data.getInt(key);
                    } else if (key.contains(".canClaimSponsorCredits")) {
                        canClaimSponsorCredits = data.getBoolean(key);
                    }
                }
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "tectonicListen userAccount onError: " + error.getMessage());
            }
        });
    }

    private void castVote(final Contestant contestant) {
        // Disabled at once; the timer below, or a response through the confirmed dialog or
        // handleError, enables it again.
        voteButton.setEnabled(false);
        voteButton.setAlpha(0.6f);

        // disable button for 5 seconds to prevent repeated clicking
        voteEnableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded()) {
                        voteButton.setEnabled(true);
                        voteButton.setAlpha(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);

        // One vote per confirm for the contestant's id.
        sdkBridge.vote(contestant.id, 1, new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            void handleResult(JSONObject data) {
                boolean success = false;
                try {
                    // The success flag only reaches the log; the screen refresh and confirmation
                    // follow any response that reaches this callback.
                    success = data.getBoolean("success");
                } catch (Exception e) {
                    MLog.d(TAG, "vote onSuccess error=" + e.getMessage());
                    e.printStackTrace();
                }

                MLog.d(TAG, "vote onSuccess success: " + success);

                // chooseScreenToShow is posted before the dialog, so the thanks screen may appear
                // underneath when this was the last vote.
                if (isAdded()) {
                    chooseScreenToShow();
                    showVoteConfirmedDialog(contestant);
                }

                TectonicLogManager.getInstance().logEntry("vote sent", null, contestant.id);
            }

            public void onError(TectonicException e) {
                MLog.d(TAG, "vote onError error=" + e.toString());
                handleError(e);
                // The log entry falls back to toString when the exception has no message.
                TectonicLogManager.getInstance().logEntry("vote sent",
                        e.getMessage() != null ? e.getMessage() : e.toString(), contestant.id);
            }
        });
    }

    private void claimSponsorCredits() {
        MLog.d(TAG, "claimSponsorCredits");
        // No arguments are sent; the claimed votes themselves arrive through the userAccount.*
        // listener.
        sdkBridge.exec("claimSponsorCredits", null, new TectonicSDK.Callback() {
            @Override
            protected void onSuccess(Object result) throws Exception {
                handleResult((JSONObject) result);
            }

            protected void handleResult(JSONObject data) throws Exception {
                MLog.d(TAG, "claimSponsorCredits onSuccess " + data);
                // Only this local flag changes here, and failures are only logged.
                canClaimSponsorCredits = false;
            }

            @Override
            protected void onError(TectonicException error) {
                MLog.d(TAG, "claimSponsorCredits onError " + error.getMessage());
            }
        });
    }

    /*** CONTESTANTS ***/

    private Contestant[] parseContestants(JSONObject vars) {
        // Any parse error discards the whole list and yields an empty array, which
        // hasVotesAvailable treats as no voting.
        Contestant[] contestants = {};
        try {
            contestants = parseContestantArray(vars);
            sortContestants(contestants);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contestants;
    }

    private Contestant[] parseContestantArray(JSONObject vars) throws Exception {
        List<Contestant> contestantList = new ArrayList<>();

        // Accepts either the full vars object, which holds primaryVote, or an object that has the
        // contestants array directly.
        JSONObject primaryVote = vars.has("primaryVote")
                ? vars.getJSONObject("primaryVote")
                : vars;

        JSONArray contestantsJson = primaryVote.getJSONArray("contestants");
        for (int i = 0; i < contestantsJson.length(); i++) {
            Contestant contestant = parseContestant(contestantsJson.getJSONObject(i));
            // Ineligible contestants are dropped, so pager indexes count eligible ones only.
            if (contestant.eligibleForVote) {
                contestantList.add(contestant);
            }
        }

        Contestant[] contestants = new Contestant[contestantList.size()];
        for (int count = 0; count < contestantList.size(); count++) {
            contestants[count] = contestantList.get(count);
        }
        return contestants;
    }

    private Contestant parseContestant(JSONObject livePollContestantJson) throws JSONException {
        Contestant contestant = new Contestant();
        contestant.id = livePollContestantJson.getInt("id");
        contestant.name = livePollContestantJson.getString("name");
        // Two record shapes are accepted. With displayOrder, eligibility and imageUrl are
        // required. Otherwise app_order and enabled are used, with enabled 1 meaning eligible, and
        // image is optional.
        if (livePollContestantJson.has("displayOrder")) {
            contestant.displayOrder = livePollContestantJson.getInt("displayOrder");
            contestant.eligibleForVote = livePollContestantJson.getBoolean("eligibleForVote");
            contestant.setImageUrl(livePollContestantJson.getString("imageUrl"));
        } else {
            contestant.displayOrder = livePollContestantJson.getInt("app_order");
            contestant.eligibleForVote = livePollContestantJson.getInt("enabled") == 1;
            if (livePollContestantJson.has("image")) {
                contestant.setImageUrl(livePollContestantJson.getString("image"));
            }
        }
        // extra is optional in both shapes.
        if (livePollContestantJson.has("extra")) {
            contestant.extra = livePollContestantJson.getString("extra");
        }
        return contestant;
    }

    private void sortContestants(Contestant[] contestants) {
        // Ascending displayOrder, for example orders 3, 1, 2 become 1, 2, 3. Arrays.sort on
        // objects is stable, so equal orders keep their server order.
        Arrays.sort(contestants, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareContestants((Contestant) object1, (Contestant) object2);
            }

            public int compareContestants(Contestant x, Contestant y) {
                return compareDisplayOrder(x.displayOrder, y.displayOrder);
            }

            private int compareDisplayOrder(Integer displayOrder1, Integer displayOrder2) {
                return displayOrder1.compareTo(displayOrder2);
            }
        });
    }

    private void dismissVoteDialog() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null or already-closed dialog throws or does nothing, and any
                        // exception is ignored.
                        voteDialog.dismiss();
                    } catch (Exception e) {
                        // Not to worry, the dialog may not exist
                    }
                }
            });
        }
    }

    private void showLiveMessage(final String liveMessage) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any open live message is closed first, so a repeated or empty message
                        // still removes the current one but opens none.
                        if (liveMessageDialog != null) {
                            liveMessageDialog.dismiss();
                        }

                        // Only non-empty messages that differ from the last one shown open a
                        // dialog.
                        if (!TextUtils.isEmpty(liveMessage)
                                && (lastLiveMessage == null || (!lastLiveMessage.equals(liveMessage)))) {
                            lastLiveMessage = liveMessage;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            builder.setTitle("The X Factor");
                            builder.setMessage(liveMessage);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            liveMessageDialog = builder.create();
                            liveMessageDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // The visibility flag set by a hosting pager starts or pauses the video on whichever of
        // the thanks and ad screens is showing.
        if (thanksScreen != null && thanksScreen.getVisibility() == View.VISIBLE) {
            VideoView videoView = thanksScreen.findViewById(R.id.video_view);
            if (menuVisible) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }

        if (voteAdScreen != null && voteAdScreen.getVisibility() == View.VISIBLE) {
            VideoView videoView = voteAdScreen.findViewById(R.id.video_view);
            if (menuVisible) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }
    }

    public void setAds() {
        // Register screen
        String registerMediumBannerUrl = AppSettings.getString("ad_voting_register_medium_banner");
        String registerMediumClickUrl = AppSettings.getString("ad_voting_register_medium_click");
        String registerMediumTarget = AppSettings.getString("ad_voting_register_medium_target");

        loadBanner((ImageView) registerScreen.findViewById(R.id.medium_banner), registerMediumBannerUrl);
        setBannerClick((ImageView) registerScreen.findViewById(R.id.medium_banner), registerMediumClickUrl, registerMediumTarget, GATracker.Action.CLICK, GATracker.Label.REGISTER);

        // Voting closed screen
        String votingClosedMediumBannerUrl = AppSettings.getString("ad_voting_closed_medium_banner");
        String votingClosedMediumClickUrl = AppSettings.getString("ad_voting_closed_medium_click");
        String votingClosedMediumTarget = AppSettings.getString("ad_voting_closed_medium_target");

        loadBanner((ImageView) votingClosedScreen.findViewById(R.id.medium_banner), votingClosedMediumBannerUrl);
        setBannerClick((ImageView) votingClosedScreen.findViewById(R.id.medium_banner), votingClosedMediumClickUrl, votingClosedMediumTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_NOT_OPEN);

        // Thanks for voting screen
        String thanksBannerType = AppSettings.getString("ad_voting_thanks_banner_type");
        // Phone and tablet use separate banner keys, chosen by RMApplication.isTablet.
        String thanksBannerUrl = AppSettings.getString(RMApplication.isTablet ? "ad_voting_thanks_banner_tablet" : "ad_voting_thanks_banner_phone");
        final String thanksClickUrl = AppSettings.getString("ad_voting_thanks_click");
        final String thanksTarget = AppSettings.getString("ad_voting_thanks_target");

        // "image" loads a tappable banner, while "video" hides the banner, shows a spinner and
        // downloads the clip; any other type leaves the thanks banner untouched.
        switch (thanksBannerType) {
            case "image":
                loadBanner((ImageView) thanksScreen.findViewById(R.id.medium_banner), thanksBannerUrl);
                setBannerClick((ImageView) thanksScreen.findViewById(R.id.medium_banner), thanksClickUrl, thanksTarget, GATracker.Action.CLICK, GATracker.Label.THANKS_FOR_VOTE);
                break;
            case "video":
                thanksScreen.findViewById(R.id.medium_banner).setVisibility(View.INVISIBLE);
                thanksScreen.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                // The video is downloaded and cached, and the observer receives the local path as
                // a String, or null when nothing is available.
                DownloadTools.downloadAndCacheMp4(getActivity(), UrlTools.fixUrl(thanksBannerUrl), new Observer() {
                    @Override
                    public void update(Observable observable, final Object data) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result leaves the spinner up and no video shown.
                                    if (data != null) {
                                        thanksScreen.findViewById(R.id.progress).setVisibility(View.GONE);

                                        final VideoView view = thanksScreen.findViewById(R.id.video_view);
                                        view.setVisibility(View.VISIBLE);
                                        view.setVideoURI(Uri.parse((String) data));
                                        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // Plays once, without looping.
                                                mp.setLooping(false);
                                            }
                                        });

                                        view.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                // Touching the video opens the click URL in the app
                                                // when the target is "internal", otherwise outside
                                                // it, and records a tracking event.
                                                if (!TextUtils.isEmpty(thanksClickUrl)) {
                                                    if ("internal".equals(thanksTarget)) {
                                                        UrlTools.openUrlInternally(getActivity(), thanksClickUrl, R.color.colorPrimary);
                                                    } else {
                                                        UrlTools.openUrlExternally(getActivity(), thanksClickUrl);
                                                    }

                                                    RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, GATracker.Label.THANKS_FOR_VOTE);
                                                }

                                                // Returning false leaves the touch unconsumed, so
                                                // normal view handling still runs.
                                                return false;
                                            }
                                        });

                                        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                // Gaining focus starts or resumes playback and
                                                // losing it pauses, so requestFocus below is what
                                                // starts the video.
                                                if (hasFocus) {
                                                    if (!view.isPlaying()) {
                                                        view.start();
                                                    } else {
                                                        view.resume();
                                                    }

                                                    if (thanksScreen != null && thanksScreen.getVisibility() == View.VISIBLE) {
                                                        RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, GATracker.Label.THANKS_FOR_VOTE);
                                                    }
                                                } else {
                                                    view.pause();
                                                }
                                            }
                                        });

                                        view.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
        }

        // Unlock screen
        String unlockBannerType = AppSettings.getString("ad_voting_unlock_banner_type");
        String unlockBannerUrl = AppSettings.getString(RMApplication.isTablet ? "ad_voting_unlock_banner_tablet" : "ad_voting_unlock_banner_phone");
        final String unlockClickUrl = AppSettings.getString("ad_voting_unlock_click");
        final String unlockTarget = AppSettings.getString("ad_voting_unlock_target");

        // Same flow as the thanks banner, for the ad screen's large banner.
        switch (unlockBannerType) {
            case "image":
                loadBanner((ImageView) voteAdScreen.findViewById(R.id.large_banner), unlockBannerUrl);
                setBannerClick((ImageView) voteAdScreen.findViewById(R.id.large_banner), unlockClickUrl, unlockTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);
                break;
            case "video":
                voteAdScreen.findViewById(R.id.large_banner).setVisibility(View.INVISIBLE);
                voteAdScreen.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                DownloadTools.downloadAndCacheMp4(getActivity(), UrlTools.fixUrl(unlockBannerUrl), new Observer() {
                    @Override
                    public void update(Observable observable, final Object data) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null) {
                                        voteAdScreen.findViewById(R.id.progress).setVisibility(View.GONE);

                                        final VideoView view = voteAdScreen.findViewById(R.id.video_view);
                                        view.setVisibility(View.VISIBLE);
                                        view.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                if (!TextUtils.isEmpty(unlockClickUrl)) {
                                                    if ("internal".equals(unlockTarget)) {
                                                        UrlTools.openUrlInternally(getActivity(), unlockClickUrl, R.color.colorPrimary);
                                                    } else {
                                                        UrlTools.openUrlExternally(getActivity(), unlockClickUrl);
                                                    }

                                                    RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);
                                                }

                                                return false;
                                            }
                                        });
                                        // Unlike the thanks video, the touch listener is set
                                        // before the video source here; the behaviour is the same.
                                        view.setVideoURI(Uri.parse((String) data));
                                        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.setLooping(false);
                                            }
                                        });

                                        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                if (hasFocus) {
                                                    if (!view.isPlaying()) {
                                                        view.start();
                                                    } else {
                                                        view.resume();
                                                    }

                                                    if (voteAdScreen != null && voteAdScreen.getVisibility() == View.VISIBLE) {
                                                        // Focus on the visible ad video records a vote event
                                                        // with no label.
                                                        RMApplication.globalTracker.trackEvent(GATracker.Category.VOTE, GATracker.Action.CLICK);
                                                    }
                                                } else {
                                                    view.pause();
                                                }
                                            }
                                        });

                                        view.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
        }

        // Normal Vote screen
        String leaderboardBannerUrl = AppSettings.getString("ad_voting_leaderboard_banner");
        String leaderboardClickUrl = AppSettings.getString("ad_voting_leaderboard_click");
        String leaderboardTarget = AppSettings.getString("ad_voting_leaderboard_target");

        // The small banner on the vote screen is the leaderboard ad.
        loadBanner((ImageView) voteScreen.findViewById(R.id.small_banner), leaderboardBannerUrl);
        setBannerClick((ImageView) voteScreen.findViewById(R.id.small_banner), leaderboardClickUrl, leaderboardTarget, GATracker.Action.CLICK, GATracker.Label.VOTE_OPEN);

        // Vote popup
        popupBannerUrl = AppSettings.getString("ad_voting_popup_medium_banner");
        popupClickUrl = AppSettings.getString("ad_voting_popup_medium_click");
        popupTarget = AppSettings.getString("ad_voting_popup_medium_target");

        // fetch() only warms Picasso's cache so the popup banner shows quickly when a dialog
        // opens.
        if (!TextUtils.isEmpty(popupBannerUrl)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(popupBannerUrl)).fetch();
        }

        // The confirmed-vote dialog takes the popup banner values, not the thanks-screen settings
        // read above; those locals only feed the thanks screen.
        this.thanksClickUrl = popupClickUrl;
        this.thanksTarget = popupTarget;
        this.thanksBannerUrl = popupBannerUrl;

        if (!TextUtils.isEmpty(this.thanksBannerUrl)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(this.thanksBannerUrl)).fetch();
        }
    }

    private void loadBanner(ImageView imageView, String url) {
        // A missing view or an empty URL leaves the image unchanged.
        if (imageView != null && !TextUtils.isEmpty(url)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(url)).into(imageView);
        }
    }

    private void setBannerClick(ImageView view, final String clickUrl, final String target, final String action, final String label) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(clickUrl)) {
                        // The target "internal" opens the URL inside the app; anything else,
                        // including null, opens it outside the app.
                        if ("internal".equals(target)) {
                            UrlTools.openUrlInternally(getActivity(), clickUrl, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(getActivity(), clickUrl);
                        }
                        // action only gates tracking, and the event always uses the click action;
                        // a null label sends the event without a label.
                        if (action != null) {
                            if (label != null) {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, label);
                            } else {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK);
                            }
                        }
                    }
                }
            });
        }
    }
}
