/*
 * Drives the live tab end to end: each test starts the local servers, launches the home activity
 * and keeps its live fragment, then pushes event and element changes through LViSServer, lets the
 * app run with AppRun.idle and checks which screen the fragment shows. The helpers at the end read
 * views from the fragment's own view tree. The exception is liveIndicator, which walks the
 * activity's layout down to the bottom tabs. The After method stops the servers after each test.
 */
package co.evrato.fancompanion.ui.navigation.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.fancompanion.AppRun;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import local.LViSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

/** The live tab through the app, driven by the LViS stand-in (live-1: ACTIVE, prolonged, elements 2001 and 2002). */
@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {

    private HomeActivity home;
    private LiveFragment live;

    @Before
    public void launch() throws Exception {
        // The servers are started before AppRun.launch, the same order every setup in these tests
        // keeps.
        AppRun.startServers();
        home = AppRun.launch(null);
        // The fragment is read once after launch, but its detail fragment is fetched afresh at
        // each check because the tests expect it to be swapped.
        live = home.getLiveFragment();
    }

    @After
    public void stop() {
        AppRun.stopServers();
    }

    @Test
    public void activeShowsTheNewestElementUpcomingCountsDownFinishedShowsTheInfoScreen() throws Exception {
        // At launch the newer of the event's two elements, 2002, is the one shown.
        assertEquals(2002, live.getDetailFragment().getElement().getId());
        assertEquals(View.VISIBLE, liveIndicator().getVisibility());

        // A new poll published to the same event replaces the shown element; the 500 ms idle lets
        // the publish reach the app before the check.
        LViSServer.publishElement("live-1", json("{type: 'poll', id: 2003, content_type: 'poll', duration: 60,"
                + " question: {text: 'Next'}, options: [{text: 'A'}, {text: 'B'}], custom_fields: {title_text: 'Next'}}"));
        AppRun.idle(500);
        assertEquals(2003, live.getDetailFragment().getElement().getId());

        // Server time is in milliseconds, so dividing by 1000 gives seconds and adding 3600 puts
        // the start one hour ahead; after the 1.5 s idle the countdown reads about 00:59:58, and
        // the pattern accepts any second from 50 to 59 for slack.
        long startAt = LViS.getInstance().getServerTime() / 1000 + 3600;
        LViSServer.updateEvent("live-1", json("{start_at: " + startAt + "}"));
        // The start time is updated first, so the change to UPCOMING is seen with the new start
        // already in place.
        LViSServer.setEventState("live-1", Event.State.UPCOMING);
        AppRun.idle(1500);
        assertNull(live.getDetailFragment());
        assertEquals(View.VISIBLE, view(R.id.countdown_screen).getVisibility());
        assertTrue(text(R.id.countdown), text(R.id.countdown).matches("00:59:5\\d"));

        // Finishing the event hides the countdown, shows the info screen with the off-air title,
        // and turns the tab's live indicator from visible to gone.
        LViSServer.setEventState("live-1", Event.State.FINISHED);
        AppRun.idle(500);
        assertEquals(View.GONE, view(R.id.countdown_screen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.info_screen).getVisibility());
        assertEquals("Off air", text(R.id.info_title));
        assertEquals(View.GONE, liveIndicator().getVisibility());
    }

    @Test
    public void aNonProlongedLiveEventShowsTheNoEventsScreen() throws Exception {
        // Unlike live-2 in aReplacedEventNoLongerDrivesTheScreen, this event has no prolonged
        // flag. So although it is ACTIVE and becomes the fragment's event, it gets the info screen
        // and no detail screen.
        LViSServer.publishEvent(json("{id: 'live-2', name: 'Short', start_at: 1765803600, state: 'ACTIVE',"
                + " custom_fields: {event_type: 'live'}, elements: []}"));
        AppRun.idle(500);

        assertEquals("live-2", live.getEvent().getId());
        assertNull(live.getDetailFragment());
        assertEquals(View.VISIBLE, view(R.id.info_screen).getVisibility());
        assertEquals("Off air", text(R.id.info_title));
        assertEquals("Come back for the next show", text(R.id.info_subtitle));
    }

    @Test
    public void theCountdownEndsOnTheZeroScreen() throws Exception {
        // The start is three seconds ahead: the first 500 ms idle still shows the countdown, and
        // the later 4 s idle runs past zero.
        LViSServer.updateEvent("live-1", json("{start_at: " + (LViS.getInstance().getServerTime() / 1000 + 3) + "}"));
        LViSServer.setEventState("live-1", Event.State.UPCOMING);
        AppRun.idle(500);
        assertEquals(View.VISIBLE, view(R.id.countdown_screen).getVisibility());

        // Past zero the countdown text stays at 00:00:00 behind the info screen, whose title is
        // the live one although the state is still UPCOMING.
        AppRun.idle(4000);
        assertEquals(View.GONE, view(R.id.countdown_screen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.info_screen).getVisibility());
        assertEquals("We're live", text(R.id.info_title));
        assertEquals("00:00:00", text(R.id.countdown));
    }

    @Test
    public void updatesRenewTheElementAndOnlyRevokingTheShownOneChangesTheScreen() throws Exception {
        // The fragment is kept by reference so assertNotSame proves that updating the shown
        // element builds a new fragment while the id stays 2002.
        BaseReactFragment shown = live.getDetailFragment();
        LViSServer.updateElement("live-1", json("{id: 2002, question: {text: 'Which year did it start?'}}"));
        AppRun.idle(500);
        assertNotSame(shown, live.getDetailFragment());
        assertEquals(2002, live.getDetailFragment().getElement().getId());

        shown = live.getDetailFragment();
        // Revoking 2001, which is not shown, keeps the very same fragment; only revoking 2002
        // removes it, leaving the info screen with the live title since the event is still ACTIVE.
        LViSServer.revokeElement("live-1", 2001);
        AppRun.idle(500);
        assertSame(shown, live.getDetailFragment());

        LViSServer.revokeElement("live-1", 2002);
        AppRun.idle(500);
        assertNull(live.getDetailFragment());
        assertEquals(View.VISIBLE, view(R.id.info_screen).getVisibility());
        assertEquals("We're live", text(R.id.info_title));
    }

    @Test
    public void anSstoElementOverlaysTheScreenUntilAnotherElementArrives() throws Exception {
        // An ssto data element puts a web view fragment into its own container over the screen;
        // the next poll empties that container and becomes the detail element.
        LViSServer.publishElement("live-1", json("{type: 'data', id: 2004, content_type: 'ssto',"
                + " custom_fields: {url: 'https://example.com/ssto'}}"));
        AppRun.idle(500);
        assertTrue(live.getChildFragmentManager().findFragmentById(R.id.ssto_fragment_container) instanceof AdvancedWebviewFragment);

        LViSServer.publishElement("live-1", json("{type: 'poll', id: 2005, content_type: 'poll', duration: 60,"
                + " question: {text: 'Next'}, options: [{text: 'A'}, {text: 'B'}], custom_fields: {title_text: 'Next'}}"));
        AppRun.idle(500);
        assertNull(live.getChildFragmentManager().findFragmentById(R.id.ssto_fragment_container));
        assertEquals(2005, live.getDetailFragment().getElement().getId());
    }

    @Test
    public void aMovedStartLeavesNoCountdownOfTheOldTimeToEndTheLiveScreen() throws Exception {
        // now is read once so both start times, now + 3 and now + 6, count from the same instant.
        long now = LViS.getInstance().getServerTime() / 1000;
        LViSServer.updateEvent("live-1", json("{start_at: " + (now + 3) + "}"));
        LViSServer.setEventState("live-1", Event.State.UPCOMING);
        AppRun.idle(500);
        LViSServer.updateEvent("live-1", json("{start_at: " + (now + 6) + "}"));
        AppRun.idle(500);
        // After two 500 ms idles about a second of the six has passed, so the countdown must read
        // 00:00:04 or 00:00:05; 00:00:01 or 00:00:02 would mean the first start time still drives
        // it.
        assertTrue(text(R.id.countdown), text(R.id.countdown).matches("00:00:0[45]"));

        // The show goes live early; the old and the new start times pass.
        LViSServer.setEventState("live-1", Event.State.ACTIVE);
        // The 7 s idle outlasts both starts, at now + 3 and now + 6; element 2002 must still show
        // with the info screen gone, so neither countdown ended the live screen.
        AppRun.idle(7000);
        assertEquals(2002, live.getDetailFragment().getElement().getId());
        assertEquals(View.GONE, view(R.id.info_screen).getVisibility());
    }

    @Test
    public void anElementWithoutAScreenTakesThePreviousScreenAwayForTheInfoScreen() throws Exception {
        // An emote_a_long poll gets a detail fragment; the article data element that follows has
        // no screen, so the live container empties and the info screen shows.
        LViSServer.publishElement("live-1", json("{type: 'poll', id: 2006, content_type: 'emote_a_long', duration: 60}"));
        AppRun.idle(500);
        assertEquals(2006, live.getDetailFragment().getElement().getId());

        LViSServer.publishElement("live-1", json("{type: 'data', id: 2007, content_type: 'article'}"));
        AppRun.idle(500);
        assertNull(live.getChildFragmentManager().findFragmentById(R.id.live_fragment_container));
        assertNull(live.getDetailFragment());
        assertEquals(View.VISIBLE, view(R.id.info_screen).getVisibility());
    }

    @Test
    public void aReplacedEventNoLongerDrivesTheScreen() throws Exception {
        // live-2 is prolonged and ACTIVE with one element, so it takes over the tab; finishing
        // live-1 afterwards must change neither the event nor the shown element 2101.
        LViSServer.publishEvent(json("{id: 'live-2', name: 'Next show', start_at: 1765803600, state: 'ACTIVE', prolonged: true,"
                + " custom_fields: {event_type: 'live'}, elements: [{type: 'poll', id: 2101, content_type: 'poll', duration: 60,"
                + " question: {text: 'Next'}, options: [{text: 'A'}, {text: 'B'}]}]}"));
        AppRun.idle(500);
        assertEquals(2101, live.getDetailFragment().getElement().getId());

        LViSServer.setEventState("live-1", Event.State.FINISHED);
        AppRun.idle(500);
        assertEquals("live-2", live.getEvent().getId());
        assertEquals(2101, live.getDetailFragment().getElement().getId());
    }

    /**
     * Gson's JsonParser reads leniently, which is what lets the payloads use unquoted keys and
     * single-quoted strings.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private View view(int id) {
        return live.getView().findViewById(id);
    }

    private String text(int id) {
        // Casts to TextView, so an id of any other view type throws ClassCastException.
        return ((TextView) view(id)).getText().toString();
    }

    /** The live tab's indicator in the bottom tabs (the last child of activity_home). */
    private View liveIndicator() {
        // The content view's first child is the activity layout's root. Tab index 1 is taken as
        // the live tab, so reordering that layout's children or its tabs breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        TabLayout tabs = (TabLayout) root.getChildAt(root.getChildCount() - 1);
        return tabs.getTabAt(1).getCustomView().findViewById(R.id.indicator);
    }
}
