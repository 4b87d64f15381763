/*
 * Sorts LViS events and elements into kinds by their runtime class plus a content-type or
 * event_type string, and reads typed values out of their JSON custom fields and question objects.
 * The predicates compare strings against the nested ContentType and EventType constants. Most
 * Parser reads go through getCustomField or getQuestionField, which return an empty string for a
 * missing key; callers then turn that string into a URL, a boolean or a number. No member keeps
 * state, so calls need no particular order.
 */
package co.evrato.fancompanion.lvis;

import android.text.TextUtils;

import co.evrato.mercury.tools.DigitTools;
import co.evrato.mercury.tools.UrlTools;

import com.google.gson.JsonArray;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.FlexiPoll;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

@SuppressWarnings({"unused"})
public class LViSBridge {

	// Each event predicate short-circuits. A null custom-field object or a missing event_type key
	// gives false before get() is reached. A present value is converted with getAsString and
	// compared case-sensitively.
	public static boolean isLatestEvent(Event event) {
		return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LATEST);
	}

	public static boolean isLiveEvent(Event event) {
		return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LIVE);
	}

	public static boolean isLatest24PlusEvent(Event event) {
		return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LATEST_24_PLUS);
	}

	// This tests the event's event_type field, not an element content type, although
	// EventType.VOTE and ContentType.VOTE hold the same string.
	public static boolean isVoteEvent(Event event) {
		return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.VOTE);
	}

	// Here getContentType() is called before equals, so a Data with a null content type throws
	// NullPointerException. Predicates written constant-first, such as isVideoElement, return
	// false for it instead.
	public static boolean isLivePlayResults(Element element) {
		return (element instanceof Data && ((Data) element).getContentType().equals(ContentType.LIVE_PLAY_RESULTS));
	}

	// The check is against BasePoll itself, so any subclass of it whose content type is live_play
	// qualifies.
	public static boolean isLivePlayElement(Element element) {
		return (element instanceof BasePoll && ((BasePoll) element).getContentType().equals(ContentType.LIVE_PLAY));
	}

	public static boolean isVideoElement(Element element) {
		return (element instanceof Data && ContentType.VIDEO.equals(((Data) element).getContentType()));
	}

	public static boolean isGalleryElement(Element element) {
		return (element instanceof Data && ((Data) element).getContentType().equals(ContentType.GALLERY));
	}

	public static boolean isArticleElement(Element element) {
		return (element instanceof Data && ((Data) element).getContentType().equals(ContentType.ARTICLE));
	}

	// Takes a Data directly and performs no null check on it. An absent is_profile key counts as
	// false; a present one is read with Gson's getAsBoolean.
	public static boolean isProfileElement(Data element) {
		if (element.getCustomFields() != null && element.getCustomFields().has("is_profile")) {
			return element.getCustomFields().get("is_profile").getAsBoolean();
		} else {
			return false;
		}
	}

	public static boolean isShowTweetElement(Element element) {
		return (element instanceof Data && ContentType.SHOW_TWEET.equals(((Data) element).getContentType()));
	}

	public static boolean isInstagramElement(Element element) {
		return (element instanceof Data && ContentType.INSTAGRAM.equals(((Data) element).getContentType()));
	}

	public static boolean isPollElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.POLL));
	}

	public static boolean isVoteElement(Element element) {
		return (element instanceof FlexiPoll && ContentType.VOTE.equals(((FlexiPoll) element).getContentType()));
	}

	public static boolean isCompositeVoteElement(Element element) {
		return (element instanceof FlexiPoll && ContentType.COMPOSITE_VOTE.equals(((FlexiPoll) element).getContentType()));
	}

	public static boolean isAuditionGameElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.AUDITION_GAME));
	}

	public static boolean isQuizElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.QUIZ));
	}

	// The match is by type alone, so every Prediction passes whatever its content type. That
	// includes the elements isSixthSenseAuditionsElement also accepts.
	public static boolean isPredictionElement(Element element) {
		return element instanceof Prediction;
	}

	public static boolean isRaterElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RATER));
	}

	public static boolean isRater2Element(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RATER_2));
	}

	public static boolean isSwiperElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SWIPER));
	}

	public static boolean isSixthSenseAuditionsElement(Element element) {
		return (element instanceof Prediction && ((Prediction) element).getContentType().equals(ContentType.SIXTH_SENSE_AUDITIONS));
	}

	public static boolean isSixthSenseSemiElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SIXTH_SENSE_SEMI));
	}

	public static boolean isSwingometerElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SWINGOMETER));
	}

	public static boolean isRankingPollElement(Element element) {
		return (element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RANKING_POLL));
	}

	public static boolean isMPUElement(Element element) {
		return (element instanceof Data && ContentType.MPU.equals(((Data) element).getContentType()));
	}

	public static boolean isSSTOElement(Element element) {
		return (element instanceof Data && ((Data) element).getContentType().equals(ContentType.SSTO));
	}

	// isSSTOElement runs first and guards the cast to Data. The element then also needs a "type"
	// custom field equal to "promo". getCustomFields() is used without a null check here.
	public static boolean isSSTOPromoElement(Element element) {
		return isSSTOElement(element) && ((Data) element).getCustomFields().has("type") && ((Data) element).getCustomFields().get("type").getAsString().equals("promo");
	}

	public static boolean isAdScrollerElement(Element element) {
		return (element instanceof Data && ContentType.AD_SCROLLER.equals(((Data) element).getContentType()));
	}

	public static boolean isPromoElement(Element element) {
		return (element instanceof Data && ContentType.PROMO.equals(((Data) element).getContentType()));
	}

	public static boolean isPromoTileElement(Element element) {
		return (element instanceof Data && ContentType.PROMO_TILE.equals(((Data) element).getContentType()));
	}

	// GTL elements are recognised by the web_view content type.
	public static boolean isGTLElement(Element element) {
		return (element instanceof Data && ContentType.WEB_VIEW.equals(((Data) element).getContentType()));
	}

	public static boolean isEmoteAlongElement(Element element) {
		return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.EMOTE_A_LONG);
	}

	// Every accessor is static. A missing value surfaces as an empty string, false, -1, an empty
	// array or 1 depending on the method, rather than null.
	public static class Parser {

		/**
		 * A non-BasePoll yields an empty string. For a poll, getAsJsonObject throws
		 * IllegalStateException if the question is not a JSON object.
		 */
		public static String getQuestionField(Element element, String key) {
			if (element instanceof BasePoll) {
				BasePoll basePoll = (BasePoll) element;
				if (basePoll.getQuestion().getAsJsonObject().has(key))
					return basePoll.getQuestion().getAsJsonObject().get(key).getAsString();
			}

			// The empty string is the shared "absent" marker. Callers test it with
			// TextUtils.isEmpty or let it fail comparisons against "true".
			return "";
		}

		/**
		 * A null element gives an empty string. A non-null element is cast to Frame, so an Element
		 * that is not a Frame throws ClassCastException.
		 */
		public static String getCustomField(Element element, String key) {
			if (element != null) {
				Frame frame = (Frame) element;

				if (frame.getCustomFields().has(key))
					return frame.getCustomFields().get(key).getAsString();
			}

			return "";
		}

		public static String getQuestionImageUrl(Element element) {
			// The raw value goes through UrlTools.fixUrl even when it is empty.
			return UrlTools.fixUrl(getQuestionField(element, "url"));
		}

		public static String getQuestionImageText(Element element) {
			return getQuestionField(element, "text");
		}

		public static String getDataVideoUrl(Element element) {
			return getCustomField(element, "video_url");
		}

		public static boolean getDataVideoNoads(Element element) {
			// The flag is true only if the stored value reads exactly "true". A JSON boolean true
			// or the string "true" both qualify, while "True", "1" or a missing key give false.
			return String.valueOf(true).equals(getCustomField(element, "noads"));
		}

		public static boolean getDataVideo360(Element element) {
			return String.valueOf(true).equals(getCustomField(element, "360_video"));
		}

		public static String getDataTitleText(Element element) {
			return getCustomField(element, "title_text");
		}

		public static String getDataTitleImage(Element element) {
			return UrlTools.fixUrl(getCustomField(element, "title_image"));
		}

		public static String getDataDeepLink(Element element) {
			return getCustomField(element, "deep_link");
		}

		public static String getDataCategory(Element element) {
			return getCustomField(element, "category");
		}

		public static String getDataAvailableAt(Element element) {
			return getCustomField(element, "available_at");
		}

		/**
		 * The value after the last underscore is returned as an int. For example, "set_3" splits
		 * to ["set", "3"] and returns 3. "reactions" has no numeric tail and gives -1, and an
		 * empty or missing value also gives -1. A value made only of underscores splits to an
		 * empty array, which the length check guards.
		 */
		public static int getReactionsSet(Element element) {
			String str = getCustomField(element, "reactions_set");

			if (!TextUtils.isEmpty(str)) {
				String[] parts = str.split("_");
				if (parts.length > 0 && DigitTools.isInteger(parts[parts.length - 1])) {
					return Integer.valueOf(parts[parts.length - 1]);
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		}

		public static String getShortTitle(Element element) {
			return getCustomField(element, "short_title_text");
		}

		public static String getQuestionShortTitle(Element element) {
			return getQuestionField(element, "short_title_text");
		}

		public static String getDataWebUrl(Element element) {
			return getCustomField(element, "web_url");
		}

		public static boolean getDataAdvertorial(Element element) {
			return String.valueOf(true).equals(getCustomField(element, "advertorial"));
		}

		public static String getVideoWarningTitle(Element element) {
			return getCustomField(element, "guidance_warning");
		}

		public static boolean getVideoAutoplay(Element element) {
			return String.valueOf(true).equals(getCustomField(element, "autoplay"));
		}

		public static String getPromoTileName(Element element) {
			return getCustomField(element, "name");
		}

		/**
		 * The MPU, SSTO, ad scroller and promo tile name getters all read the same "name" key.
		 * They return the same value for the same element.
		 */
		public static String getMPUName(Element element) {
			return getCustomField(element, "name");
		}

		public static String getSSTOName(Element element) {
			return getCustomField(element, "name");
		}

		public static String getAdScrollerName(Element element) {
			return getCustomField(element, "name");
		}

		/**
		 * Like the other image getters, this reads title_image and passes it through
		 * UrlTools.fixUrl.
		 */
		public static String getMPUImageUrl(Element element) {
			return UrlTools.fixUrl(getCustomField(element, "title_image"));
		}

		public static String getSSTOImageUrl(Element element) {
			return UrlTools.fixUrl(getCustomField(element, "title_image"));
		}

		public static String getPromoTileImageUrl(Element element) {
			return UrlTools.fixUrl(getCustomField(element, "title_image"));
		}

		public static String getAdScrollerImageUrl(Element element) {
			return UrlTools.fixUrl(getCustomField(element, "title_image"));
		}

		public static String getPromoTileUrl(Element element) {
			return getCustomField(element, "uri");
		}

		public static String getAdScrollerUrl(Element element) {
			return getCustomField(element, "url");
		}

		public static String getPromoTileLabel(Element element) {
			return getCustomField(element, "label");
		}

		public static String getMPUClickUrl(Element element) {
			return getCustomField(element, "click_url");
		}

		/**
		 * An absent or empty click_target defaults to "external"; any other value is returned
		 * unchanged.
		 */
		public static String getMPUClickTarget(Element element) {
			String results = getCustomField(element, "click_target");

			if (TextUtils.isEmpty(results)) {
				return "external";
			} else {
				return results;
			}
		}

		public static String getMPUTrackingUrl(Element element) {
			return getCustomField(element, "tracking_url");
		}

		public static String getSSTOUrl(Element element) {
			return getCustomField(element, "url");
		}

		public static String getGTLUrl(Element element) {
			return getCustomField(element, "url");
		}

		public static String getChromelessUrl(Element element) {
			return getCustomField(element, "chromeless_url");
		}

		/**
		 * The cast to Data is unguarded, so any other Element throws ClassCastException. Without
		 * an images key a new empty array is returned, never null. A non-array value makes
		 * getAsJsonArray throw.
		 */
		public static JsonArray getDataPics(Element element) {
			Data dataElement = (Data) element;

			if (dataElement.getCustomFields().has("images"))
				return dataElement.getCustomFields().get("images").getAsJsonArray();
			else
				return new JsonArray();
		}

		public static String getBannerAdTitle(Element element) {
			return getCustomField(element, "banner_title");
		}

		public static String getSwiperAdTitle(Element element) {
			return getCustomField(element, "advert_title");
		}

		/**
		 * tweet_id may be a bare id or a path. The trimmed value is split on "/" and the last
		 * segment kept. Every "L" and "l" is then removed, and the text is cut at the first "?".
		 * For example, "a/status/12345?s=20" gives "12345", and "9876L" gives 9876. A missing key,
		 * a non-Data element or non-numeric text throws inside the try and yields 1.
		 */
		public static long getTwitterId(Element element) {
			try {
				String url = ((Data) element).getCustomFields().get("tweet_id").getAsString();

				String[] parts = url.trim().split("/");
				return Long.valueOf(parts[parts.length - 1].replace("L", "").replace("l", "").split("\\?")[0]);
			} catch (Exception e) {
				return 1L; // invalid twitter ID
			}
		}

		public static String getInstagramStatusUrl(Element element) {
			return getCustomField(element, "status_link");
		}

		public static String getInstagramVideoUrl(Element element) {
			return getCustomField(element, "video_url");
		}

		public static String getInstagramTagline(Element element) {
			return getCustomField(element, "tagline");
		}

		/**
		 * Follows the same exact "true" rule as the other boolean custom fields, reading
		 * secret_mode.
		 */
		public static boolean isSecret(Element element) {
			return String.valueOf(true).equals(getCustomField(element, "secret_mode"));
		}

	}

	/* types */

	public class CellType {
		/**
		 * A single cell-type string; nothing in this class compares against it.
		 */
		public static final String HERO = "hero";
	}

	// The values are matched case-sensitively against getContentType(). They mix underscores and
	// hyphens, for example "live_play" and "rater-2", so each must match the feed's string
	// exactly.
	public class ContentType {

		public static final String VIDEO = "video";
		public static final String LIVE_PLAY = "live_play";
		public static final String LIVE_PLAY_RESULTS = "live_play_results";
		public static final String ARTICLE = "article";
		public static final String GALLERY = "image_gallery";
		public static final String SHOW_TWEET = "stweet";
		public static final String POLL = "poll";
		public static final String AUDITION_GAME = "audition_game";
		public static final String QUIZ = "quiz";
		public static final String PREDICTION = "prediction-custom";
		public static final String RATER = "rater";
		public static final String RATER_2 = "rater-2";
		public static final String SWIPER = "swiper";
		public static final String SIXTH_SENSE_AUDITIONS = "sixth-sense-auditions";
		public static final String SIXTH_SENSE_SEMI = "sixth-sense-semi";
		public static final String SWINGOMETER = "swingometer";
		public static final String RANKING_POLL = "ranking-poll";
		public static final String MPU = "mpu";
		public static final String SSTO = "ssto";
		public static final String AD_SCROLLER = "ad_scroller";
		public static final String VOTE = "vote";
		public static final String COMPOSITE_VOTE = "composite-vote";
		public static final String EMOTE_A_LONG = "emote_a_long";
		public static final String PROMO = "promo";
		public static final String PROMO_TILE = "promo_tile";
		public static final String WEB_VIEW = "web_view";
		public static final String INSTAGRAM = "sinstagram";

	}

	// These values are compared with an event's event_type custom field by the isXxxEvent
	// predicates, not with element content types.
	public class EventType {
		public static final String LATEST = "latest";
		public static final String LIVE = "live";
		public static final String LATEST_24_PLUS = "latest_24_plus";
		public static final String VOTE = "vote";
	}

}
