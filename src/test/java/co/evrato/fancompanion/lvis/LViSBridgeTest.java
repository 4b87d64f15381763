/*
 * Checks LViSBridge's static classifiers and its Parser against events and elements built from
 * JSON text. The helpers parse leniently written JSON (single quotes, unquoted keys) and call
 * apply on a fresh model object, so each case states only the fields it needs. The tests cover
 * event types, element checks that depend on both class and content type, checks on custom fields,
 * and the values Parser gives when a field is missing, empty or malformed.
 */
package co.evrato.fancompanion.lvis;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.FlexiPoll;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LViSBridgeTest {

	/**
	 * apply fills a new Event from the parsed object; a field that is absent from the JSON is
	 * simply not set.
	 */
	private static Event event(String json) {
		Event event = new Event();
		event.apply(JsonParser.parseString(json).getAsJsonObject());
		return event;
	}

	private static <T extends Element> T element(T element, String json) {
		element.apply(JsonParser.parseString(json).getAsJsonObject());
		return element;
	}

	/**
	 * customFields is inserted as raw JSON and must be an object literal: data("mpu", "{}") builds
	 * "{content_type: 'mpu', custom_fields: {}}". contentType sits inside single quotes, so it
	 * must not contain one.
	 */
	private static Data data(String contentType, String customFields) {
		return element(new Data(), "{content_type: '" + contentType + "', custom_fields: " + customFields + "}");
	}

	@Test
	public void eachEventTypeMatchesOnlyItsOwnCheck() {
		// The order of types matches the order of checks, so only the diagonal (i == j) may be
		// true: 16 assertions, 4 of them true.
		String[] types = {"latest", "live", "latest_24_plus", "vote"};
		for (int i = 0; i < types.length; i++) {
			Event event = event("{custom_fields: {event_type: '" + types[i] + "'}}");
			boolean[] checks = {LViSBridge.isLatestEvent(event), LViSBridge.isLiveEvent(event),
					LViSBridge.isLatest24PlusEvent(event), LViSBridge.isVoteEvent(event)};
			for (int j = 0; j < checks.length; j++) {
				assertEquals(types[i] + " checked as " + types[j], i == j, checks[j]);
			}
		}
		// An event with no custom fields, and one that names its type under "type" instead of
		// "event_type", must match none of the four checks.
		for (Event event : new Event[]{event("{}"), event("{custom_fields: {type: 'live'}}")}) {
			assertFalse(LViSBridge.isLatestEvent(event) || LViSBridge.isLiveEvent(event)
					|| LViSBridge.isLatest24PlusEvent(event) || LViSBridge.isVoteEvent(event));
		}
	}

	@Test
	public void elementChecksNeedBothClassAndContentType() {
		// Each positive case pairs a check with the element class and content type it expects;
		// Data carries the article, gallery, video, mpu and web_view types.
		assertTrue(LViSBridge.isArticleElement(data("article", "{}")));
		assertTrue(LViSBridge.isGalleryElement(data("image_gallery", "{}")));
		assertTrue(LViSBridge.isVideoElement(data("video", "{}")));
		assertTrue(LViSBridge.isMPUElement(data("mpu", "{}")));
		assertTrue(LViSBridge.isGTLElement(data("web_view", "{}")));
		// Poll and emote types are checked on RegularPoll, while vote and live_play are checked on
		// FlexiPoll.
		assertTrue(LViSBridge.isPollElement(element(new RegularPoll(), "{content_type: 'poll'}")));
		assertTrue(LViSBridge.isEmoteAlongElement(element(new RegularPoll(), "{content_type: 'emote_a_long'}")));
		assertTrue(LViSBridge.isVoteElement(element(new FlexiPoll(), "{content_type: 'vote'}")));
		assertTrue(LViSBridge.isLivePlayElement(element(new FlexiPoll(), "{content_type: 'live_play'}")));

		// the same content type in another class does not match
		assertFalse(LViSBridge.isPollElement(data("poll", "{}")));
		// Each of these negatives keeps a content type that would match but uses the wrong class.
		assertFalse(LViSBridge.isVoteElement(element(new RegularPoll(), "{content_type: 'vote'}")));
		assertFalse(LViSBridge.isArticleElement(element(new RegularPoll(), "{content_type: 'article'}")));
		assertFalse(LViSBridge.isVideoElement(data("article", "{}")));

		// any Prediction is a prediction element; sixth-sense-auditions only by its content type
		Prediction auditions = element(new Prediction(), "{content_type: 'sixth-sense-auditions'}");
		// The prediction check passes for a Prediction whatever its content type, while the
		// auditions check also needs the exact sixth-sense-auditions content type.
		assertTrue(LViSBridge.isPredictionElement(auditions));
		assertTrue(LViSBridge.isSixthSenseAuditionsElement(auditions));
		assertFalse(LViSBridge.isSixthSenseAuditionsElement(element(new Prediction(), "{content_type: 'prediction-custom'}")));
	}

	@Test
	public void customFieldChecksOnDataElements() {
		// is_profile must be true; false and an absent field both give false.
		assertTrue(LViSBridge.isProfileElement(data("article", "{is_profile: true}")));
		assertFalse(LViSBridge.isProfileElement(data("article", "{is_profile: false}")));
		assertFalse(LViSBridge.isProfileElement(data("article", "{}")));

		// An SSTO promo needs both the ssto content type and the custom field type set to promo;
		// either one alone gives false.
		assertTrue(LViSBridge.isSSTOPromoElement(data("ssto", "{type: 'promo'}")));
		assertFalse(LViSBridge.isSSTOPromoElement(data("ssto", "{}")));
		assertFalse(LViSBridge.isSSTOPromoElement(data("mpu", "{type: 'promo'}")));
	}

	@Test
	public void parserReadsTheReactionsSetNumber() {
		// The number after "set_" is returned, so 'set_3' gives 3; a suffix that is not a number,
		// or no field at all, gives -1.
		assertEquals(3, LViSBridge.Parser.getReactionsSet(data("article", "{reactions_set: 'set_3'}")));
		assertEquals(-1, LViSBridge.Parser.getReactionsSet(data("article", "{reactions_set: 'set_x'}")));
		assertEquals(-1, LViSBridge.Parser.getReactionsSet(data("article", "{reactions_set: '___'}")));
		assertEquals(-1, LViSBridge.Parser.getReactionsSet(data("article", "{}")));
	}

	@Test
	public void parserReadsTheTweetIdFromALinkOrABareId() {
		// From a link the id is taken from the status segment, without the query string, giving
		// 123; '456L' gives 456. A missing field, or an element that is not Data, gives 1.
		assertEquals(123L, LViSBridge.Parser.getTwitterId(data("stweet", "{tweet_id: 'https://twitter.com/show/status/123?s=20'}")));
		assertEquals(456L, LViSBridge.Parser.getTwitterId(data("stweet", "{tweet_id: '456L'}")));
		assertEquals(1L, LViSBridge.Parser.getTwitterId(data("stweet", "{}")));
		assertEquals(1L, LViSBridge.Parser.getTwitterId(element(new RegularPoll(), "{}")));
	}

	@Test
	public void parserBooleansAreTrueOnlyForTrue() {
		// Only an exact lowercase true, as a string or a JSON boolean, counts; 'TRUE' and '1' do
		// not.
		assertTrue(LViSBridge.Parser.getVideoAutoplay(data("video", "{autoplay: 'true'}")));
		assertTrue(LViSBridge.Parser.getVideoAutoplay(data("video", "{autoplay: true}")));
		assertFalse(LViSBridge.Parser.getVideoAutoplay(data("video", "{autoplay: 'TRUE'}")));
		assertFalse(LViSBridge.Parser.getVideoAutoplay(data("video", "{autoplay: '1'}")));
		assertFalse(LViSBridge.Parser.getVideoAutoplay(data("video", "{}")));
	}

	@Test
	public void parserDefaultsForMissingFields() {
		// The MPU click target falls back to "external" both when the field is missing and when it
		// is empty.
		assertEquals("external", LViSBridge.Parser.getMPUClickTarget(data("mpu", "{}")));
		assertEquals("external", LViSBridge.Parser.getMPUClickTarget(data("mpu", "{click_target: ''}")));
		assertEquals("internal", LViSBridge.Parser.getMPUClickTarget(data("mpu", "{click_target: 'internal'}")));

		// A missing images field gives an empty list, which is not null, so size() can be called
		// on it.
		assertEquals(0, LViSBridge.Parser.getDataPics(data("image_gallery", "{}")).size());
		assertEquals(2, LViSBridge.Parser.getDataPics(data("image_gallery", "{images: [{url: 'a'}, {url: 'b'}]}")).size());

		// A null element gives an empty string instead of throwing.
		assertEquals("", LViSBridge.Parser.getCustomField(null, "title_text"));
		assertEquals("", LViSBridge.Parser.getDataTitleText(data("article", "{}")));
		assertEquals("", LViSBridge.Parser.getQuestionField(data("article", "{}"), "text"));
		RegularPoll poll = element(new RegularPoll(), "{question: {text: 'Who?'}}");
		// The question image text is taken from question.text when only that is set, while the
		// short title falls back to "".
		assertEquals("Who?", LViSBridge.Parser.getQuestionImageText(poll));
		assertEquals("", LViSBridge.Parser.getQuestionShortTitle(poll));
	}
}
