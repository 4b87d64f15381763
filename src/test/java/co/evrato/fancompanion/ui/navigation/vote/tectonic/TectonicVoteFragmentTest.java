/*
 * Robolectric tests drive the vote tab inside the launched app, with the local TectonicService set
 * up before launch (registration, open voting, custom status) and changed while the test runs
 * (restart, closing, dropped connection). launch() finds the TectonicVoteFragment among the home
 * tabs and keeps its view, which every helper reads through. castVote clicks vote and confirm and
 * returns the dialog shown afterwards, alertMessage reads a standard alert, and captionsFor
 * samples the tab caption over time. The tests cover the licence refusal on the register screen,
 * contestant order and vote counts, the service's error codes and closing, and the sponsor unlock
 * with its countdown.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import local.TectonicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The vote tab through the app, on the Tectonic stand-in (stubs/data/tectonic_vars.json: contestants 1-3 eligible in
 * display order 2, 1, 3; 5 free and 5 sponsor votes). The licence stand-in always refuses, so the tests that vote
 * mark the device registered on the service's side first.
 */
@RunWith(RobolectricTestRunner.class)
public class TectonicVoteFragmentTest {

    /**
     * Both are set by launch(); view(), castVote and text on vote throw NullPointerException if a
     * test uses them before launching.
     */
    private HomeActivity home;
    private View vote;

    @Before
    public void startServers() throws Exception {
        AppRun.startServers();
    }

    @After
    public void stopServers() {
        AppRun.stopServers();
    }

    @Test
    public void registeringRunsTheLicenceCheckWhichRefuses() throws Exception {
        launch();
        // The expected toast joins the generic error and the licensing message with a newline.
        String licensingError = home.getString(R.string.generic_error) + "\n"
                + home.getString(R.string.error_licensing_verification_failed);
        assertEquals(View.VISIBLE, view(R.id.screen_register_to_vote).getVisibility());
        // Launching already tried to register, so the refusal toast is there before any click.
        assertEquals(licensingError, ShadowToast.getTextOfLatestToast());

        // Cleared so the next toast check only sees the toast that the click produces.
        ShadowToast.reset();
        view(R.id.button_register_to_vote).performClick();
        // The progress indicator shows straight after the click, before the looper runs the
        // request.
        assertEquals(View.VISIBLE, view(R.id.progress_register_to_vote).getVisibility());
        AppRun.idle(500);
        assertEquals(licensingError, ShadowToast.getTextOfLatestToast());
        // After the refusal the progress is hidden and the button is enabled again, so the user
        // can retry.
        assertEquals(View.GONE, view(R.id.progress_register_to_vote).getVisibility());
        assertTrue(view(R.id.button_register_to_vote).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.screen_register_to_vote).getVisibility());
    }

    @Test
    public void theVoteScreenListsTheEligibleContestantsInDisplayOrderAndAVoteSpendsAFreeVote() throws Exception {
        TectonicService.markRegistered();
        TectonicService.openVoting();
        launch();
        assertEquals(View.VISIBLE, view(R.id.screen_vote).getVisibility());
        // Over 2.5 s the caption must show both "Vote" and "Open" and nothing else; the set
        // ignores order and how often each appears.
        assertEquals(new HashSet<>(Arrays.asList("Vote", "Open")), captionsFor(2500));

        ViewPager pager = (ViewPager) view(R.id.pager);
        // Three eligible contestants give three pages.
        assertEquals(3, pager.getAdapter().getCount());
        String[] order = {"Contestant Two", "Contestant One", "Contestant Three"};
        // Walks the pages from last to first, so the pager ends on page 0, Contestant Two, which
        // castVote below votes for.
        for (int i = order.length - 1; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            assertEquals("Vote for " + order[i], text(vote, R.id.button_vote));
        }
        assertEquals("10 FREE votes left", text(vote, R.id.votes_left_title));

        Dialog confirmed = castVote();
        // Contestant Two has id 2, so the vote is counted against 2.
        assertEquals(1, TectonicService.getVotes(2));
        assertEquals("Contestant Two", text(confirmed.getWindow().getDecorView(), R.id.title));
        // The confirmation and the label both drop from 10 to 9.
        assertEquals("You have 9 FREE votes left", text(confirmed.getWindow().getDecorView(), R.id.text));
        assertEquals("9 FREE votes left", text(vote, R.id.votes_left_title));
    }

    @Test
    public void aClosedVoteShowsTheClosedScreenAndTheServiceErrorsShowTheirMessages() throws Exception {
        TectonicService.markRegistered();
        TectonicService.openVoting();
        launch();

        // The service restarts and no longer knows the device: the vote is refused with 515.
        TectonicService.start();
        TectonicService.openVoting();
        // Gives the app time to reach the restarted service before the vote.
        AppRun.idle(500);
        castVote();
        assertEquals(0, TectonicService.getVotes(2));
        // Errors from the service come as standard alerts, so the text is read from
        // android.R.id.message.
        assertEquals(home.getString(R.string.could_not_register_your_device), alertMessage());

        // Voting closes while a vote is being confirmed: 406, then the closed screen.
        TectonicService.markRegistered();
        // The error alert from the refused vote is dismissed first, so the next latest dialog is
        // the confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        view(R.id.button_vote).performClick();
        // The confirmation is open before voting closes, so the confirm click reaches a closed
        // service.
        Dialog confirm = ShadowDialog.getLatestDialog();
        TectonicService.closeVoting();
        confirm.findViewById(R.id.confirm).performClick();
        AppRun.idle(500);
        assertEquals(0, TectonicService.getVotes(2));
        assertEquals(home.getString(R.string.vote_closed_body), alertMessage());
        assertEquals(View.VISIBLE, view(R.id.screen_voting_not_open).getVisibility());
        assertEquals(View.GONE, view(R.id.screen_vote).getVisibility());
        assertEquals("Voting is closed", text(view(R.id.screen_voting_not_open), R.id.title));
        // Once closed, 2.5 s of samples show only the "Vote" caption.
        assertEquals(new HashSet<>(Arrays.asList("Vote")), captionsFor(2500));

        // The service cuts the device off for its location (-1005): the no-connection screen and the location error.
        TectonicService.dropConnection(-1005, "Not available here");
        AppRun.idle(500);
        assertEquals(View.VISIBLE, view(R.id.screen_no_connection).getVisibility());
        assertEquals(home.getString(R.string.error_geo_location),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));
        // Voting is still closed, so restoring the connection leads back to the closed screen.
        TectonicService.restoreConnection();
        AppRun.idle(500);
        assertEquals(View.VISIBLE, view(R.id.screen_voting_not_open).getVisibility());
    }

    @Test
    public void theUnlockFlowClaimsTheSponsorVotesAndCountsDown() throws Exception {
        TectonicService.markRegistered();
        TectonicService.openVoting();
        TectonicService.setCustomStatus(true);
        launch();
        // Five votes from a start of 10 leave the label at 5.
        for (int i = 0; i < 5; i++) {
            castVote();
        }
        assertEquals(5, TectonicService.getVotes(2));
        assertEquals("5 FREE votes left", text(vote, R.id.votes_left_title));

        // Without the custom status no unlock is offered, and the service finds no votes left: 110.
        TectonicService.setCustomStatus(false);
        // The idle lets the app pick up the changed status before the next vote.
        AppRun.idle(500);
        castVote();
        // The refused sixth vote leaves Contestant Two's count at 5.
        assertEquals(5, TectonicService.getVotes(2));
        assertEquals(home.getString(R.string.device_limit_reached), alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        TectonicService.setCustomStatus(true);
        // The long idle lets the app see the custom status again before the vote button is
        // pressed.
        AppRun.idle(3500);
        view(R.id.button_vote).performClick();
        Dialog unlock = ShadowDialog.getLatestDialog();
        // With the custom status back, pressing vote opens the unlock dialog, whose text starts
        // with the free votes left.
        assertTrue(text(unlock.getWindow().getDecorView(), R.id.text).startsWith("5 FREE"));
        AppRun.idle(1000);
        unlock.findViewById(R.id.unlock).performClick();
        AppRun.idle(100);
        assertEquals(View.VISIBLE, view(R.id.screen_vote_ad).getVisibility());
        // The counter starts at 5 and the continue button stays disabled while it runs.
        assertEquals("5", text(vote, R.id.continue_to_voting_counter));
        assertFalse(view(R.id.button_continue_to_voting).isEnabled());

        AppRun.idle(2000);
        // Going from 5 to 3 in 2 s is one step a second; the next 4 s take it past zero.
        assertEquals("3", text(vote, R.id.continue_to_voting_counter));
        AppRun.idle(4000);
        assertTrue(view(R.id.button_continue_to_voting).isEnabled());
        // At the end the counter is hidden and the button enabled.
        assertEquals(View.GONE, view(R.id.continue_to_voting_counter).getVisibility());

        view(R.id.button_continue_to_voting).performClick();
        AppRun.idle(3500);
        assertEquals(View.VISIBLE, view(R.id.screen_vote).getVisibility());
        // After the unlock the label is back to 5, and the next vote brings Contestant Two to 6
        // and the label to 4.
        assertEquals("5 FREE votes left", text(vote, R.id.votes_left_title));
        castVote();
        assertEquals(6, TectonicService.getVotes(2));
        assertEquals("4 FREE votes left", text(vote, R.id.votes_left_title));
    }

    private void launch() throws Exception {
        home = AppRun.launch(null);
        // Keeps the view of the last TectonicVoteFragment found; vote stays null if the tabs hold
        // none.
        for (Fragment fragment : home.getTabFragments()) {
            if (fragment instanceof TectonicVoteFragment) {
                vote = fragment.getView();
            }
        }
    }

    /** Votes for the contestant shown and confirms; returns the dialog shown then (the confirmation or an error). */
    private Dialog castVote() throws Exception {
        // The latest dialog after the vote click is the confirmation, whose confirm button sends
        // the vote.
        view(R.id.button_vote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppRun.idle(500);
        // Read 500 ms after confirming, so this is the dialog the vote produced; the 3 s idle
        // after it lets the screen settle before the next call.
        Dialog shown = ShadowDialog.getLatestDialog();
        AppRun.idle(3000);
        return shown;
    }

    private View view(int id) {
        return vote.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless the alert is still on screen.
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** The vote tab's captions seen over that time. */
    private Set<String> captionsFor(long millis) throws Exception {
        // The tab layout is the last child of the first view under the content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        TabLayout tabs = (TabLayout) root.getChildAt(root.getChildCount() - 1);
        Set<String> captions = new HashSet<>();
        // For 2500 ms this samples at 0, 500, ... 2500, six readings about 3 s in total, since
        // each reading is followed by a 500 ms idle.
        for (long done = 0; done <= millis; done += 500) {
            // Tab 2 is the vote tab, whose caption sits in the title of its custom view.
            captions.add(text(tabs.getTabAt(2).getCustomView(), R.id.title));
            AppRun.idle(500);
        }
        return captions;
    }
}
