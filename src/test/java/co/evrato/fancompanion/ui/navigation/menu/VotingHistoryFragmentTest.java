/*
 * Robolectric tests that launch the app against servers started for each test, open voting so the
 * vote tab tries to register and logs the result, then open the "Voting history" menu screen. They
 * check that its list shows TectonicLogManager's logs with the newest first. They also drive the
 * "Report a problem" form through each outcome: a good report uploads the log to the local S3
 * server and posts the question to TectonicService, a report still goes out when the user leaves
 * first, and bad input, no network or a failing service each show their error dialog.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.ThreadTools;

import com.tectonicinteractive.android.sdk.TectonicLogManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import local.S3Server;
import local.TectonicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the voting history's log, and the problem report made from it. */
@RunWith(RobolectricTestRunner.class)
public class VotingHistoryFragmentTest {

    /**
     * Set in setup and used by every test: home is the launched activity, history is the root view
     * of the voting history fragment.
     */
    private HomeActivity home;
    private View history;

    @Before
    public void openVotingHistory() throws Exception {
        // Servers go up before the launch, and openVoting below sends its change to the running
        // TectonicService.
        AppRun.startServers();
        home = AppRun.launch(null);
        TectonicService.openVoting();
        // The 500 ms idle lets the vote tab react to the opened voting, so its register attempt is
        // in the log that the first test reads.
        AppRun.idle(500);
        history = Menus.shown(Menus.open(home, "Voting history")).getView();
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView; every caller passes a
     * text field or label.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheVoteLogNewestFirst() throws Exception {
        // The log array runs oldest first, so its last entry is the newest.
        JSONArray logs = TectonicLogManager.getInstance().getLogs();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        // One list row per log entry, with none dropped or merged.
        assertEquals(logs.length(), list.getAdapter().getCount());
        JSONObject newest = logs.getJSONObject(logs.length() - 1);
        // Opening the vote made the vote tab register, which the licence check refused.
        assertEquals("Time: " + newest.getString("time") + "\nEvent: register\nError: "
                + home.getString(R.string.error_licensing_verification_failed), text(list.getAdapter().getView(0, null, list), R.id.log_row));
        // Row i pairs with entry length-1-i; with three entries, row 0 shows entry 2 and row 2
        // shows entry 0.
        for (int i = 0; i < logs.length(); i++) {
            String row = text(list.getAdapter().getView(i, null, list), R.id.log_row);
            JSONObject entry = logs.getJSONObject(logs.length() - 1 - i);
            assertTrue(row, row.contains("Event: " + entry.getString("event")));
            // An entry's error field holds the string "false" when there was no error, and then
            // the row must not carry an Error line for it; any other value must appear after
            // "Error: ".
            assertEquals(row, !"false".equals(entry.getString("error")), row.contains("Error: " + entry.getString("error")));
        }
    }

    /**
     * Checks that the button label comes from the settings, then opens the form, which the history
     * screen shows in its child fragment container.
     */
    private View openReport() throws Exception {
        assertEquals(AppSettings.getString("report_a_problem_button"), text(history, R.id.button_report));
        history.findViewById(R.id.button_report).performClick();
        AppRun.idle(500);
        View report = history.findViewById(R.id.child_fragment_container);
        assertEquals("Report a problem", text(report, R.id.title));
        return report;
    }

    /**
     * Overwrites all four fields, so each call starts from a known form; an empty string leaves a
     * field blank.
     */
    private void fill(View report, String name, String email, String phone, String question) {
        ((TextView) report.findViewById(R.id.name_text)).setText(name);
        ((TextView) report.findViewById(R.id.email_text)).setText(email);
        ((TextView) report.findViewById(R.id.phone_text)).setText(phone);
        ((TextView) report.findViewById(R.id.question_text)).setText(question);
    }

    /** Submits the form; returns the text of the error dialog it shows, or null. */
    private String submit(View report) throws Exception {
        // Clearing both shadows means the dialog and toast seen below can only come from this
        // submit.
        ShadowDialog.reset();
        ShadowToast.reset();
        report.findViewById(R.id.button_submit).performClick();
        // Polls in 200 ms steps for up to 100 rounds, about 20 s, and stops as soon as an error
        // dialog or a toast appears; success shows a toast, so that path ends the loop too.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && ShadowToast.shownToastCount() == 0; i++) {
            AppRun.idle(200);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null result means no dialog was shown, which is how the success path looks.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), R.id.text);
    }

    @Test
    public void aReportUploadsTheLogAndSendsTheQuestion() throws Exception {
        // The S3 server runs in the region named in the settings, and its endpoint is used below
        // to read the upload back.
        S3Server s3 = S3Server.start(AppSettings.getString("aws_region"));
        View report = openReport();
        fill(report, "Ann", "ann@example.org", "0123", "My votes vanished");
        // The log is captured before submitting, so the uploaded file must match the log as it
        // stood when the report was made.
        String log = TectonicLogManager.getInstance().getLogs().toString();
        assertNull(submit(report));
        assertEquals(home.getString(R.string.report_sent_success), ShadowToast.getTextOfLatestToast());
        // Both fields concatenate to "" only if the form cleared each one after a successful send.
        assertEquals("", text(report, R.id.name_text) + text(report, R.id.question_text));

        JSONObject question = TectonicService.getQuestions().get(0);
        assertEquals("Ann ann@example.org 0123 My votes vanished", question.getString("name") + " " + question.getString("email")
                + " " + question.getString("phone") + " " + question.getString("question"));
        String key = question.getString("logFileUrl");
        assertTrue(key, key.startsWith("problems/") && key.endsWith(".json"));
        // The object is fetched from the "reports" path on the endpoint, followed by the key the
        // question carried.
        URLConnection object = new URL(s3.endpoint() + "/reports/" + key).openConnection();
        try (InputStream in = object.getInputStream()) {
            // The "\A" delimiter makes the Scanner return the whole stream as one token.
            assertEquals(log, new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // The upload must set a private ACL header on the stored object.
        assertEquals("private", object.getHeaderField("x-amz-acl"));
    }

    @Test
    public void aReportIsStillSentWhenTheUserLeavesBeforeItGoesOut() throws Exception {
        S3Server.start(AppSettings.getString("aws_region"));
        ViewGroup report = (ViewGroup) openReport();
        fill(report, "Ann", "ann@example.org", "0123", "My votes vanished");
        // The worker's threads are held, so the back key closes the form before the report is sent.
        CountDownLatch held = new CountDownLatch(1);
        // Each of the four tasks blocks on the latch until countDown further down, so work the
        // submit hands to the worker waits behind them.
        for (int i = 0; i < 4; i++) {
            ThreadTools.getWorker().execute(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            });
        }
        report.findViewById(R.id.button_submit).performClick();
        // Back is sent to the form's first child; a child count of 0 afterwards shows the form was
        // removed while the report was still held.
        report.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle(300);
        assertEquals(0, report.getChildCount());

        // Releasing the latch lets the held tasks finish and the queued report go out.
        held.countDown();
        // Polls up to 50 times at 200 ms, about 10 s, for the question to reach the service.
        for (int i = 0; i < 50 && TectonicService.getQuestions().isEmpty(); i++) {
            AppRun.idle(200);
        }
        assertEquals("Ann My votes vanished", TectonicService.getQuestions().get(0).getString("name") + " "
                + TectonicService.getQuestions().get(0).getString("question"));
    }

    @Test
    public void anEmptyFieldABadEmailNoNetworkOrNoVotingServiceShowTheirErrors() throws Exception {
        View report = openReport();
        // An empty phone field gives the generic error body from the settings.
        fill(report, "Ann", "ann@example.org", "", "My votes vanished");
        assertEquals(AppSettings.getString("report_a_problem_error_body"), submit(report));
        // An address with no @ sign fails the email check.
        fill(report, "Ann", "ann.example.org", "0123", "My votes vanished");
        assertEquals(home.getString(R.string.incorrect_email), submit(report));

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the test can go back online further down.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill(report, "Ann", "ann@example.org", "0123", "My votes vanished");
        assertEquals(home.getString(R.string.error_no_internet_connection), submit(report));

        // Back online, the log is uploaded but the voting service can't take the question.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        S3Server.start(AppSettings.getString("aws_region"));
        // From here the service refuses the question, so the upload succeeds but sending fails.
        TectonicService.dropConnection(-1, "down");
        assertEquals(home.getString(R.string.report_sent_error), submit(report));
        // No question was recorded by the service.
        assertTrue(TectonicService.getQuestions().isEmpty());
    }
}
