/*
 * Tracks sign-in through the Facebook and Twitter SDKs behind one lazily created shared instance,
 * and reports changes to a single observer. The hosting activity starts a login with facebookLogin
 * or twitterLogin and must pass its activity results to onActivityResult, which hands them to
 * whichever SDK client has been created. The SDK callbacks then notify authObserver with null
 * arguments. Sign-in state is read live from each SDK's current token or session, and Facebook is
 * checked before Twitter in logOut and getProfile. Profiles reach callers as a String array of id,
 * name and picture address, or as null.
 */
package co.evrato.mercury.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.Observer;

public class User {
    private static final String logTag = "User";

    /**
     * Created on the first call to getCurrentUser and kept for the life of the process, so the SDK
     * clients and the cached Twitter user are shared by every caller.
     */
    private static User instance;

    /**
     * Both clients stay null until their login method first runs; onActivityResult skips a client
     * that is still null.
     */
    private CallbackManager facebookCallbackManager;
    private TwitterAuthClient twitterAuthClient;

    /**
     * Filled by the first successful credentials call in fetchTwitterProfile and cleared by
     * twitterLogout, so later profile requests skip the network.
     */
    private com.twitter.sdk.android.core.models.User cachedTwitterUser;
    /**
     * Only one observer is held. It is called with (null, null) after a Twitter login, after a
     * Facebook login (at once or after a delay) and after logOut.
     */
    private Observer authObserver;

    private User() {
    }

    public static User getCurrentUser() {
        if (instance == null)
            instance = new User();
        return instance;
    }

    /**
     * Replaces any observer set earlier; only the last one passed in is notified.
     */
    public void addObserver(Observer authObserver) {
        this.authObserver = authObserver;
    }

    /**
     * Must be called from the activity that started a login, or the SDK callbacks in facebookLogin
     * and twitterLogin never run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null)
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (twitterAuthClient != null)
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when either network has credentials; being signed in to both also counts.
     */
    public boolean isAuthorised() {
        return isFacebookAuthorised() || isTwitterAuthorised();
    }

    /**
     * Facebook takes priority when both are signed in, so only its session ends in that case. The
     * observer is told in every case, even when neither was signed in.
     */
    public void logOut() {
        if (isFacebookAuthorised())
            facebookLogout();
        else if (isTwitterAuthorised())
            twitterLogout();

        authObserver.update(null, null);
    }

    /**
     * Facebook answers synchronously on the calling thread. Twitter may answer later from the SDK
     * callback when no user is cached yet. With no sign-in at all the observer gets null at once.
     */
    public void getProfile(final Observer profileObserver) {
        if (isFacebookAuthorised())
            profileObserver.update(null, getFacebookProfile());
        else if (isTwitterAuthorised())
            fetchTwitterProfile(profileObserver);
        else
            profileObserver.update(null, null);
    }

    //
    // FACEBOOK
    //

    public void facebookLogin(final Activity activity) {
        Log.d(logTag, "facebookLogin");

        // The callback is registered only on the first call; later calls reuse it, so the activity
        // captured for the error toast is the one passed the first time.
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginResult(loginResult);
                        }

                        public void handleLoginResult(LoginResult loginResult) {
                            Log.d(logTag, "facebookLogin onSuccess");

                            // If the profile is not available yet, notify the observer a second later
                            if (Profile.getCurrentProfile() != null) {
                                authObserver.update(null, null);
                            } else {
                                // The update is delivered on this new background thread, not on
                                // the UI thread, and an interrupt only cuts the wait short.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        authObserver.update(null, null);
                                    }
                                });
                                thread.start();
                            }
                        }

                        // Cancelling only logs; the observer is not notified.
                        @Override
                        public void onCancel() {
                            Log.e(logTag, "facebookLogin onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(logTag, "facebookLogin onError error=" + exception.getMessage());

                            Toast.makeText(activity,
                                    activity.getString(R.string.failed_to_sign_in_with_facebook),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
        }

        // Asks for the public profile and friends read permissions on every call; the outcome
        // comes back through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
    }

    private void facebookLogout() {
        Log.d(logTag, "facebookLogout");
        LoginManager.getInstance().logOut();
    }

    public boolean isFacebookAuthorised() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    // Returns id, name and profile image URI
    private String[] getFacebookProfile() {
        // Null until the SDK has loaded a profile, which can trail the access token; the picture
        // is requested at 300 by 300 pixels.
        return Profile.getCurrentProfile() != null
                ? new String[]{
                Profile.getCurrentProfile().getId(),
                Profile.getCurrentProfile().getName(),
                Profile.getCurrentProfile().getProfilePictureUri(300, 300).toString()}
                : null;
    }

    //
    // TWITTER
    //

    public void twitterLogin(final Activity activity) {
        Log.d(logTag, "twitterLogin");

        // Reused across calls so onActivityResult forwards to the same client that started
        // authorisation.
        if (twitterAuthClient == null)
            twitterAuthClient = new TwitterAuthClient();

        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The session is not stored here; isTwitterAuthorised reads it back from the SDK's
                // session manager.
                Log.d(logTag, "twitterLogin success");
                authObserver.update(null, null);
            }

            @Override
            public void failure(TwitterException exception) {
                // Failure shows a toast and leaves the observer unnotified.
                Log.e(logTag, "twitterLogin failure error=" + exception.getMessage());

                Toast.makeText(activity,
                        activity.getString(R.string.failed_to_sign_in_with_twitter),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void twitterLogout() {
        Log.d(logTag, "twitterLogout");

        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        // Cleared so the next profile request asks the API again instead of returning the
        // signed-out user.
        cachedTwitterUser = null;
    }

    public boolean isTwitterAuthorised() {
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // A session without an auth token counts as signed out.
        return twitterSession != null && twitterSession.getAuthToken() != null;
    }

    // Passes id, name and profile image URL to the observer
    private void fetchTwitterProfile(final Observer profileObserver) {
        if (cachedTwitterUser != null) {
            // Removing "_normal" turns, for example, ".../abc_normal.jpg" into ".../abc.jpg";
            // every occurrence in the string is removed.
            String profileImageUrl = cachedTwitterUser.profileImageUrl.replace("_normal", "");
            profileObserver.update(null, new String[]{
                    String.valueOf(cachedTwitterUser.id),
                    cachedTwitterUser.name,
                    profileImageUrl});
            return;
        }

        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // Runs asynchronously; one of the two callbacks below reports to profileObserver.
        TwitterCore.getInstance().getApiClient(twitterSession)
                .getAccountService()
                .verifyCredentials(false, true, false)
                .enqueue(new Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                        // Cached before the observer is called, so a getCachedTwitterUser call
                        // from inside the observer already sees the new user.
                        cachedTwitterUser = result.data;
                        String profileImageUrl = cachedTwitterUser.profileImageUrl.replace("_normal", "");
                        profileObserver.update(null, new String[]{
                                String.valueOf(cachedTwitterUser.id),
                                cachedTwitterUser.name,
                                profileImageUrl});
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        // Nothing is cached on failure, so the next request tries the API again.
                        profileObserver.update(null, null);
                    }
                });
    }

    /**
     * Null until a Twitter profile fetch succeeds, and again after a Twitter logout.
     */
    public com.twitter.sdk.android.core.models.User getCachedTwitterUser() {
        return cachedTwitterUser;
    }


}
