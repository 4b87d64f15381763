/*
 * Runs the profile screen, which shows the stored leaderboard score, the rank, the name and the
 * avatar, or social sign-in buttons when the user is signed out. onViewCreated sizes the views
 * (with a separate tablet layout), wires the buttons, and registers an observer on the current
 * User so that each notification re-runs updateAuthState. When the user is authorised,
 * updateAuthState sends the locally stored score, requests the rank once that send reports back,
 * and loads the profile. When not, it resets everything to placeholders. On tablets, both branches
 * then place a LeaderboardFragment in the right container through postLeaderboard.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.Leaderboard;
import co.evrato.fancompanion.react.ui.LeaderboardFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.transforms.CircleTransform;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

public class ProfileFragment extends Fragment {

    /**
     * Set from LViS in onViewCreated and appended to the preference key of the stored score, so
     * syncScore reads the right entry only after this has been assigned.
     */
    private String projectUuid;
    /**
     * The most recently created leaderboard child; closeLeaderboards removes it and clears this
     * reference.
     */
    private LeaderboardFragment leaderboardFragment;

    /**
     * The sign-in and sign-out layouts are shown as an exclusive pair: updateAuthState always
     * makes one VISIBLE and the other GONE.
     */
    private View signInLayout;
    private View signOutLayout;

    private TextView userName;
    private TextView userRank;
    private ImageView userIcon;

    /**
     * Kept in a field so the dialog's own button listeners can dismiss it; each
     * showConfirmLoginDialog call replaces it.
     */
    private AlertDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // On tablets the leaderboard appears in the right container, so the left panel gets a
        // computed width and the in-panel leaderboard button and bottom gradients are hidden.
        if (RMApplication.isTablet) {
            // scale layout size
            View leftContainer = view.findViewById(R.id.profile_left_container);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT);
            leftContainer.setLayoutParams(size);

            // hide left leaderboard
            view.findViewById(R.id.leaderboard).setVisibility(View.GONE);
            // hide bottom bar gradients
            view.findViewById(R.id.profile_pink_gradient_bottom).setVisibility(View.GONE);
            view.findViewById(R.id.profile_blue_gradient_bottom).setVisibility(View.GONE);

            // position content to the upper part of the layout
            if (isAdded()) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Content takes exactly half the display height, e.g. a 1600 px tall display gives
                // an 800 px content layout.
                view.findViewById(R.id.content_layout).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels/2));
            }

            // align bottom layout from bottom of the screen
            View bottomLayout = view.findViewById(R.id.bottom_layout);
            // The new params replace the XML ones; BELOW and ALIGN_PARENT_BOTTOM together stretch
            // the bottom layout from the content's bottom edge to the parent's bottom edge.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.content_layout);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayout.setLayoutParams(params);
        }

        signInLayout = view.findViewById(R.id.sign_in_layout);
        signOutLayout = view.findViewById(R.id.sign_out_layout);

        TextView yourScoreLabel = view.findViewById(R.id.your_score_label);
        TextView yourRankLabel = view.findViewById(R.id.your_rank_label);

        // set background and gradients for the content layout
        view.findViewById(R.id.content_layout).setBackgroundResource(R.color.black);
        view.findViewById(R.id.profile_pink_gradient_tablet).setVisibility(View.VISIBLE);
        view.findViewById(R.id.profile_blue_gradient_tablet).setVisibility(View.VISIBLE);

        // top divider
        view.findViewById(R.id.top_divider).setVisibility(View.VISIBLE);

        // setup shader effects for title labels
        int blueColor = ContextCompat.getColor(getActivity(), R.color.gradient_blue);
        int pinkColor = ContextCompat.getColor(getActivity(), R.color.gradient_pink);
        int blue2Color = ContextCompat.getColor(getActivity(), R.color.gradient_blue2);
        // Each title gets a two-colour gradient plus a glow in one of its colours; the rank glow
        // uses twice the score glow's radius (14 versus 7).
        ShaderUtils.applyGradientShader(yourScoreLabel, blueColor, pinkColor);
        yourScoreLabel.setShadowLayer(7, 1, 1, pinkColor);
        ShaderUtils.applyGradientShader(yourRankLabel, blueColor, blue2Color);
        yourRankLabel.setShadowLayer(14, 1, 1, blueColor);

        userName = view.findViewById(R.id.user_name);
        TextView yourScoreText = view.findViewById(R.id.your_score_text);
        userRank = view.findViewById(R.id.your_rank_text);
        Button signOutBtn = view.findViewById(R.id.sign_out_btn);
        userIcon = view.findViewById(R.id.user_icon);
        TextView facebookLogin = view.findViewById(R.id.facebook_sign_in);
        TextView twitterLogin = view.findViewById(R.id.twitter_sign_in);
        Button leaderboardButton = view.findViewById(R.id.leaderboard);
        TextView signInDescText = view.findViewById(R.id.sign_in_desc);

        // text resize for social buttons
        String signInString = facebookLogin.getText().toString();
        // Text from the first newline to the end is drawn 1.2 times larger, e.g. for "ab\ncd" the
        // span covers indices 2 to 5; text without a newline is left as it is.
        Spannable span = new SpannableString(signInString);
        int breakLineIndex = signInString.indexOf("\n");
        if (breakLineIndex != -1) {
            span.setSpan(new RelativeSizeSpan(1.2f), breakLineIndex, signInString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            facebookLogin.setText(span);
        }

        signInString = twitterLogin.getText().toString();
        span = new SpannableString(signInString);
        breakLineIndex = signInString.indexOf("\n");
        if (breakLineIndex != -1) {
            span.setSpan(new RelativeSizeSpan(1.2f), breakLineIndex, signInString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            twitterLogin.setText(span);
        }

        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login itself runs only if the user presses confirm in the dialog; cancel
                // just dismisses it.
                showConfirmLoginDialog(R.string.confirm_facebook_login, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        User.getCurrentUser().facebookLogin(getActivity());
                    }
                });
            }
        });

        twitterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmLoginDialog(R.string.confirm_twitter_login, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        User.getCurrentUser().twitterLogin(getActivity());
                    }
                });
            }
        });

        signOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing on screen is changed here; switching layouts is left to the auth
                // observer registered below.
                User.getCurrentUser().logOut();
            }
        });

        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false makes showLeaderboard add the leaderboard over the whole root container
                // instead of the tablet right panel.
                showLeaderboard(false);
            }
        });

        projectUuid = LViS.getInstance().getProjectUuid();

        // refresh UI on auth state change
        User.getCurrentUser().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                updateAuthState();
            }
        });

        // update score
        String scoreString = PrefsTools.readString("key_leaderboard_score/" + projectUuid);
        // An empty or missing stored score shows "0". Otherwise it is parsed as an int and
        // formatted with UK grouping, e.g. "12345" becomes "12,345".
        yourScoreText.setText(TextUtils.isEmpty(scoreString) ? "0" : NumberFormat.getNumberInstance(Locale.UK).format(Integer.valueOf(scoreString)));

        // Renders the initial state, since the observer fires only on later changes.
        updateAuthState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (RMApplication.isTablet) {
        }
    }

    /**
     * The callers include observer callbacks, so all view changes are moved onto the UI thread,
     * and nothing happens while the fragment is detached.
     */
    private void updateAuthState() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (User.getCurrentUser().isAuthorised()) {
                        signOutLayout.setVisibility(View.VISIBLE);
                        signInLayout.setVisibility(View.GONE);

                        // The rank is requested only after the score send reports back. If no
                        // score is stored, syncScore sends nothing, so the rank is not requested
                        // from here and keeps its current text.
                        syncScore(new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                loadRank();
                            }
                        });

                        loadProfile();

                        // Padding applies only to the signed-in avatar; the signed-out placeholder
                        // fills the view without padding.
                        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_x_large);
                        userIcon.setPadding(padding, padding, padding, padding);
                    } else {
                        signOutLayout.setVisibility(View.GONE);
                        signInLayout.setVisibility(View.VISIBLE);

                        showSignedOutState();

                        userIcon.setPadding(0, 0, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Sends the stored score as an int and passes the observer on to Leaderboard.sendPoints. An
     * empty or missing score sends nothing and never calls the observer.
     */
    private void syncScore(Observer observer) {
        String userScoreString = PrefsTools.readString("key_leaderboard_score/" + projectUuid);

        if (!TextUtils.isEmpty(userScoreString)) {
            Leaderboard.sendPoints(Integer.valueOf(userScoreString), observer, true);
        }
    }

    private void loadProfile() {
        User.getCurrentUser().getProfile(new Observer() {
            @Override
            public void update(Observable observable, final Object data) {
                // The callback may arrive after the fragment is detached, so the attachment check
                // comes before touching getActivity.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // data is read as a String array with the name at index 1 and the icon
                            // URL at index 2. Null data leaves the screen unchanged and skips
                            // postLeaderboard.
                            if (data != null) {
                                String userNameString = ((String[]) data)[1];
                                String userIconUrl = ((String[]) data)[2];

                                userName.setVisibility(View.VISIBLE);
                                userName.setText(userNameString);
                                // The avatar is cropped to a circle here, and the same URL goes to
                                // the host, which is cast to HomeActivity, so the host's avatar
                                // matches.
                                Picasso.with(getActivity()).load(userIconUrl).transform(new CircleTransform()).into(userIcon);

                                ((HomeActivity)getActivity()).changeUserAvatar(userIconUrl);

                                postLeaderboard();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets to placeholders. It runs inside updateAuthState's UI-thread runnable; getString needs
     * an attached fragment, so the rank text is reset only then.
     */
    private void showSignedOutState() {
        userName.setVisibility(View.GONE);

        if (isAdded()) {
            userRank.setText(getString(R.string.rank_empty_text));
        }

        userIcon.setImageResource(R.drawable.avatar_placeholder_big);
        ((HomeActivity)getActivity()).changeUserAvatar(null);

        postLeaderboard();
    }

    private void loadRank() {
        // The rank is requested only with a non-empty session id. A response that is not a
        // JSONObject with a "rank" string is logged and leaves the current rank text as it is.
        String sessionId = Enmasse.getInstance().getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            Leaderboard.getUserRank(sessionId, new Observer() {
                @Override
                public void update(Observable observable, final Object data) {
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String rank = null;
                                try {
                                    rank = ((JSONObject) data).getString("rank");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (rank != null) {
                                    userRank.setText(rank);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Tablet only. Both callers run on the UI thread, so the Handler posts to that thread's queue;
     * the leaderboard transaction runs after the current work, with isAdded checked again at that
     * point.
     */
    private void postLeaderboard() {
        if (RMApplication.isTablet) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // isTablet is true on this path, so the leaderboard replaces the contents
                        // of the right container.
                        showLeaderboard(RMApplication.isTablet);
                    }
                }
            });
        }
    }

    /**
     * A new LeaderboardFragment is created each call. commitAllowingStateLoss lets the transaction
     * go through even if state has already been saved, which matters for the late, posted calls.
     */
    private void showLeaderboard(boolean afterSignIn) {
        leaderboardFragment = new LeaderboardFragment();
        leaderboardFragment.setIsTablet(RMApplication.isTablet);

        // The leaderboard needs both a read endpoint and a project UUID; without either, only a
        // retry toast is shown.
        if (Leaderboard.readEndpoint == null || LViS.getInstance().getProjectUuid() == null) {
            PopupTools.showToast(getContext(), getString(R.string.please_try_a_bit_later));
        } else {
            if (afterSignIn) {
                getChildFragmentManager().beginTransaction().replace(R.id.profile_right_container, leaderboardFragment, LeaderboardFragment.class.getSimpleName()).commitAllowingStateLoss();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.profile_root_container, leaderboardFragment, LeaderboardFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Does nothing when no leaderboard is tracked; clearing the reference makes a second call a
     * no-op.
     */
    public void closeLeaderboards() {
        if (leaderboardFragment != null) {
            getChildFragmentManager().beginTransaction().remove(leaderboardFragment).commit();
            leaderboardFragment = null;
        }
    }

    private void showConfirmLoginDialog(int textResId, final View.OnClickListener onConfirmClick) {

        // The builder needs the activity, so nothing is shown while the fragment is detached.
        if (!isAdded()) { return; }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.XFDialogTheme);
        // The dialog can't be cancelled with back or an outside tap; only its two buttons close
        // it.
        dialogBuilder.setCancelable(false);
        View dialogView = View.inflate(getActivity(), R.layout.dialog_confirm_login, null);

        TextView titleText = dialogView.findViewById(R.id.title);
        TextView subtitleText = dialogView.findViewById(R.id.text);
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        Button confirmButton = dialogView.findViewById(R.id.confirm);

        String fontTitle = getString(R.string.fontProfileSocialDialogTitle);

        String fontSubtitle = getString(R.string.fontProfileSocialDialogSubtitle);

        String fontButton = getString(R.string.fontProfileSocialDialogButtons);

        titleText.setText(getString(textResId));

        int white = ContextCompat.getColor(getActivity(), R.color.white);
        int gold = ContextCompat.getColor(getActivity(), R.color.gradient_gold);
        ShaderUtils.applyGradientShader(titleText, white, gold);
        titleText.setShadowLayer(12, 1, 1, gold);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the action runs, so it is gone before the login
                // starts.
                confirmDialog.dismiss();
                onConfirmClick.onClick(view);
            }
        });

        dialogBuilder.setView(dialogView);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();

        // The width is adjusted only after show(), once the dialog's window exists.
        GlobalHelper.fixDialogWidth(getActivity(), confirmDialog);
    }
}
