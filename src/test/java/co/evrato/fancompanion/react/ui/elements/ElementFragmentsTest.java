/*
 * Shows each kind of element fragment over a one-event project that LViS loads from a file. It
 * checks both the launch payload each fragment hands its React component and the events it sends
 * afterwards. connect writes and opens the project with a server clock 100 s ahead of the device;
 * show finds an element of the live event and attaches a fragment for it; payload and sent read
 * what the root view recorded. Pushes from LViSServer, such as stopping a poll or revealing an
 * answer, take effect once the main looper idles, so later events are checked by position after
 * those sent at render time.
 */
package co.evrato.fancompanion.react.ui.elements;

import android.os.Bundle;
import android.util.Pair;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.react.core.ReactFragmentActivity;
import co.evrato.fancompanion.react.ui.BaseReactFragment;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import local.LViSServer;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The element fragments as LiveFragment shows them, fed by the LViS replacement; the server is
 * 100 s ahead of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementFragmentsTest {

    /**
     * 100000 ms is written into the project as its server time offset, so countdowns have to
     * follow server time.
     */
    private static final long SERVER_OFFSET = 100000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReactFragmentActivity activity;
    private Event event;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ReactFragmentActivity.class).setup().get();
    }

    private static long serverNow() {
        // Server time in whole seconds, the unit of published_at; for example, a device time of
        // 1,000,000 ms gives (1,000,000 + 100,000) / 1000 = 1100.
        return (System.currentTimeMillis() + SERVER_OFFSET) / 1000;
    }

    private void connect(String elements) throws Exception {
        // newFile fails if the file already exists, so each test can call connect only once.
        File file = folder.newFile("project.json");
        try (Writer writer = new FileWriter(file)) {
            // One ACTIVE live event, live-1, holding the elements passed in as lenient JSON.
            writer.write("{uuid: 'p-1', server_time_offset: " + SERVER_OFFSET + ", assets: {}, settings: {}, events: ["
                    + "{id: 'live-1', name: 'Live', state: 'ACTIVE', custom_fields: {event_type: 'live'}, elements: " + elements + "}]}");
        }
        LViS.getInstance().setProjectFile(file.getPath());
        LViS.getInstance().open(new LViSObserver() {
            public void onInit(boolean reinit) { }
            public void onScheduleReinit(long backoffMillis) { }
            public void onEventPublished(Event event) { }
            public void onSettingsChanged() { }
        });
        // Idling loads the project before its first event is read.
        shadowOf(getMainLooper()).idle();
        event = LViS.getInstance().getAllEvents().get(0);
    }

    private <T extends BaseReactFragment> T show(T fragment, long elementId) {
        Element element = null;
        // The last element with the id wins; an id that is not present leaves element null.
        for (Element e : event.getElements()) {
            if (e.getId() == elementId) element = e;
        }
        JsonObject appSpecificOptions = new JsonObject();
        appSpecificOptions.addProperty("project_id", "p-1");

        // Options, colour and data are set before the add, since the payload is read from the view
        // that commitNow creates.
        fragment.setAppSpecificOptions(appSpecificOptions);
        fragment.setRootViewColor(R.color.colorLiveBackground);
        fragment.setData(event, element, true, false, true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling after commitNow lets events the fragment posts once rendered reach the root
        // view's record.
        shadowOf(getMainLooper()).idle();
        return fragment;
    }

    private static JsonObject payload(BaseReactFragment fragment) {
        Bundle launchOptions = ((ReactRootView) fragment.getView()).getAppProperties();
        return JsonParser.parseString(launchOptions.getString("payload")).getAsJsonObject();
    }

    /** "type data" of each event the fragment sent to its component, in order. */
    private static List<String> sent(BaseReactFragment fragment) {
        List<String> sent = new ArrayList<>();
        for (Pair<String, Object> event : ((ReactRootView) fragment.getView()).getEvents()) {
            // Only events whose Bundle has a tag count; all others are left out of the list.
            if (event.second instanceof Bundle && ((Bundle) event.second).containsKey("tag")) {
                // Joins the name and the data with a space; for example, a voted event carrying
                // [1] becomes "voted [1]".
                sent.add(event.first + " " + ((Bundle) event.second).getString("data"));
            }
        }
        return sent;
    }

    /** A few seconds may pass on a busy machine between publishing and showing. */
    private static long assertSecondsLeft(long expected, String durationEvent) {
        // Parses the number after "duration ".
        long seconds = Long.parseLong(durationEvent.substring("duration ".length()));
        // Accepts from expected down to expected minus 5, for example 45 to 50 when 50 is
        // expected, and returns the number so callers can check the next tick.
        assertTrue(durationEvent, seconds <= expected && seconds >= expected - 5);
        return seconds;
    }

    @Test
    public void pollSendsItsStateOnceRenderedAndWhenStopped() throws Exception {
        // Published 10 s ago by server time with 60 s to run, so about 50 s remain; user_vote and
        // results are already known.
        connect("[{type: 'poll', id: 1, content_type: 'poll', published_at: " + (serverNow() - 10) + ", duration: 60,"
                + " question: {text: 'Best?'}, options: [{text: 'A'}, {text: 'B'}], custom_fields: {title_text: 'Best'},"
                + " reveal_results_mode: 'on_stop', user_vote: [1], results: [3, 4]}]");
        PollFragment fragment = show(new PollFragment(), 1);

        JsonObject payload = payload(fragment);
        assertEquals("Best?", payload.getAsJsonObject("question").get("text").getAsString());
        assertEquals(2, payload.getAsJsonArray("options").size());
        assertEquals("Best", payload.getAsJsonObject("fields").get("title_text").getAsString());
        assertEquals("on_stop", payload.get("reveal_results_mode").getAsString());
        assertTrue(payload.get("is_live").getAsBoolean());
        // The element id, event id and project id come from the element, the event and the options
        // set in show.
        assertEquals(1, payload.get("element_id").getAsLong());
        assertEquals("live-1", payload.get("event_id").getAsString());
        assertEquals("p-1", payload.get("project_id").getAsString());

        // Voted; the results are held back until the stop. The countdown counts server time.
        List<String> sent = sent(fragment);
        // Only the vote and the countdown go out at render.
        assertEquals(2, sent.size());
        assertEquals("voted [1]", sent.get(0));
        assertSecondsLeft(50, sent.get(1));

        // LViSServer pushes the stop, and idling delivers it.
        LViSServer.stopPoll(1);
        shadowOf(getMainLooper()).idle();
        // After the stop come the held-back results, a countdown of 0 and the stop itself, with
        // null data.
        assertEquals(Arrays.asList("results [3,4]", "duration 0", "stopped null"), sent(fragment).subList(2, 5));
    }

    @Test
    public void predictionCountsDownOnlyWithFixedDurationAndSendsTheRevealedOption() throws Exception {
        long now = serverNow();
        // Both predictions run 60 s from now; only element 1 has fixed_duration.
        connect("[{type: 'prediction', id: 1, content_type: 'prediction', published_at: " + now + ", duration: 60, fixed_duration: true},"
                + " {type: 'prediction', id: 2, content_type: 'prediction', published_at: " + now + ", duration: 60}]");
        PredictionFragment fixed = show(new PredictionFragment(), 1);
        PredictionFragment open = show(new PredictionFragment(), 2);
        assertTrue(payload(fixed).get("fixed_duration").getAsBoolean());
        // The fixed prediction's first event is its countdown, near 60.
        long seconds = assertSecondsLeft(60, sent(fixed).get(0));

        // One second of main-looper time advances the countdown by exactly one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("duration " + (seconds - 1), sent(fixed).get(1));

        // Element 1 reveals option 1 and element 2 reveals option 0.
        LViSServer.revealAnswer(1, 1);
        LViSServer.revealAnswer(2, 0);
        shadowOf(getMainLooper()).idle();
        // Revealing ends the fixed countdown at 0 before the option is sent.
        assertEquals(Arrays.asList("duration 0", "revealed 1"), sent(fixed).subList(2, 4));
        // The prediction without fixed_duration sent no countdown at all, only its revealed
        // option.
        assertEquals(Arrays.asList("revealed 0"), sent(open));
    }

    @Test
    public void pollKinAddTheirOwnLaunchOptions() throws Exception {
        // Two emote-along polls, published 10 s and 100 s ago with 60 s each, and two sixth-sense
        // polls, only one of them stopped.
        connect("[{type: 'poll', id: 1, content_type: 'emote_a_long', published_at: " + (serverNow() - 10) + ", duration: 60},"
                + " {type: 'poll', id: 2, content_type: 'emote_a_long', published_at: " + (serverNow() - 100) + ", duration: 60},"
                + " {type: 'poll', id: 3, content_type: 'sixth-sense-semi', stopped: true},"
                + " {type: 'poll', id: 4, content_type: 'sixth-sense-semi'}]");

        JsonObject running = payload(show(new EmoteAlongFragment(), 1));
        // Emote-along carries its countdown in the payload: duration as given and duration_left
        // about 50.
        assertEquals(60, running.get("duration").getAsLong());
        assertSecondsLeft(50, "duration " + running.get("duration_left").getAsLong());
        // Published 100 s ago, it ran out 40 s ago, and duration_left reads 0 rather than -40.
        assertEquals(0, payload(show(new EmoteAlongFragment(), 2)).get("duration_left").getAsLong());

        // is_stopped follows the element's stopped flag and is false when the flag is absent.
        assertTrue(payload(show(new SixthSenseSemi(), 3)).get("is_stopped").getAsBoolean());
        assertFalse(payload(show(new SixthSenseSemi(), 4)).get("is_stopped").getAsBoolean());
    }

    @Test
    public void resultsPerSourceFollowTheResultsOnlyWhenPresent() throws Exception {
        long now = serverNow();
        connect("[{type: 'poll', id: 1, content_type: 'audition_game', published_at: " + now + ", duration: 60,"
                + " results: [1, 2], results_per_source: {app: [1, 1]}},"
                + " {type: 'poll', id: 2, content_type: 'swing', published_at: " + now + ", duration: 60,"
                + " reveal_results_mode: 'on_stop', results: [5, 6]}]");
        AuditionGameFragment audition = show(new AuditionGameFragment(), 1);
        // results come first, then results_per_source serialized as JSON.
        assertEquals(Arrays.asList("results [1,2]", "results-per-source {\"app\":[1,1]}"), sent(audition).subList(0, 2));

        // The swingometer forces held-back results out once rendered; it has none per source.
        SwingometerFragment swing = show(new SwingometerFragment(), 2);
        List<String> sent = sent(swing);
        assertTrue(sent.toString(), sent.contains("results [5,6]"));
        for (String s : sent) {
            assertFalse(s, s.startsWith("results-per-source"));
        }
    }

    @Test
    public void contentFragmentsSendTheirCustomFieldsAndResultsFragmentsNone() throws Exception {
        // Two content elements with custom fields and one results poll with none.
        connect("[{type: 'data', id: 1, content_type: 'article', custom_fields: {title_text: 'Finalists'}},"
                + " {type: 'data', id: 2, content_type: 'image_gallery', custom_fields: {images: [{caption: 'Rehearsal'}]}},"
                + " {type: 'poll', id: 3, content_type: 'live_play_results'}]");

        JsonObject article = payload(show(new ArticleFragment(), 1));
        // Unlike the poll, whose custom fields sit under fields, the article's custom fields
        // appear at the top level of its payload.
        assertEquals("Finalists", article.get("title_text").getAsString());
        assertTrue(article.get("has_points").getAsBoolean());
        // The gallery passes its images array through as given.
        assertEquals("Rehearsal", payload(show(new GalleryFragment(), 2)).getAsJsonArray("images")
                .get(0).getAsJsonObject().get("caption").getAsString());

        JsonObject results = payload(show(new LiveGameResultsFragment(), 3));
        // The results fragment's payload carries only the checked element and project ids.
        assertEquals(3, results.get("element_id").getAsLong());
        assertEquals("p-1", results.get("project_id").getAsString());
    }
}
