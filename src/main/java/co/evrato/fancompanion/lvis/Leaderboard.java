package co.evrato.fancompanion.lvis;

import android.text.TextUtils;

import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.ThreadTools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

public class Leaderboard {

	private static final String TAG = "Leaderboard";

	public static final String KEY_LEADERBOARD_SCORE = "key_leaderboard_score";

	public static String lvisProjectUuid;
	public static String readEndpoint;
	public static String writeEndpoint;

	private Leaderboard() {
	}

	/**
	 * Must run before posting or reading ranks, since both build their URLs from these fields.
	 * Entries are name/data pairs, and a later entry with the same name wins.
	 */
	public static void init() {
		lvisProjectUuid = LViS.getInstance().getProjectUuid();

		if (LViS.getInstance().getAssets() != null && LViS.getInstance().getAssets().has("leaderboard")) {
			JsonElement entries = LViS.getInstance().getAssets().get("leaderboard");

			for (JsonElement e : entries.getAsJsonArray()) {
				JsonObject entry = (JsonObject) e;

				if (entry.get("name").getAsString().equals("read_endpoint"))
					readEndpoint = entry.get("data").getAsString();

				if (entry.get("name").getAsString().equals("write_endpoint"))
					writeEndpoint = entry.get("data").getAsString();
			}
		}
	}

	/**
	 * Updates the total score for a user in the leaderboard
	 *
	 * @param points to increase the score by
	 */
	public static void increaseUserPointsBy(int points, final Observer observer, final boolean immediate) {
		// add the score locally
		String score = PrefsTools.readString(KEY_LEADERBOARD_SCORE + "/" + Leaderboard.lvisProjectUuid);
		// The score is kept per project under "key_leaderboard_score/<project uuid>", and the
		// running total rather than the increment is sent. For example, stored "40" plus 10 writes
		// "50" and sends 50. A stored value must be numeric, or Integer.valueOf throws before
		// anything is written.
		int prefScore = 0;

		if (!TextUtils.isEmpty(score)) {
			prefScore = Integer.valueOf(score);
		}

		final int totalScore = points + prefScore;

		// Written before sending, so the local total grows even when the user is not logged in or
		// the post fails.
		PrefsTools.writeString(KEY_LEADERBOARD_SCORE + "/" + Leaderboard.lvisProjectUuid, String.valueOf(totalScore));

		// Send failures are only printed; the local total stays updated.
		try {
			sendPoints(totalScore, observer, immediate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add the users points to the total score on the leaderboard
	 *
	 * @param points to add to the leaderboard
	 */
	public static void sendPoints(final int points, final Observer observer, final boolean immediate) {
		// update the score remotely
		if (User.getCurrentUser().isAuthorised()) { // check the user is logged in

			// get the public id of the user
			User.getCurrentUser().getProfile(new Observer() {
				@Override
				public void update(Observable observable, Object profile) {
					// The profile arrives as {public id, name}. A null result drops the post, and
					// the observer is never called.
					if (profile != null) {
						final String[] data = (String[]) profile;
						final String userId = data[0];
						final String userName = data[1];

						if (immediate) {
							postRecord(userName, userId, points, observer);
						} else {
							// post after a random delay (bounded by 20)
							ThreadTools.runWithRandomDelay(new Runnable() {
								@Override
								public void run() {
									postRecord(userName, userId, points, observer);
								}
							}, 20);
						}
					}
				}
			});
		}
	}

	/**
	 * Posts the record using the LViS leaderboard API
	 *
	 * @param userName for the public id
	 * @param userId   for the public id
	 * @param points   to add to the leaderboard for the public id
	 * @param observer notified once the record has been posted
	 */
	private static void postRecord(final String userName, final String userId, final int points, final Observer observer) {
		// Runs on the worker thread. The observer is called there with null arguments, and only
		// after the post returns without throwing.
		ThreadTools.getWorker().execute(new Runnable() {
			@Override
			public void run() {
				String url = writeEndpoint + "/api/projects/" + lvisProjectUuid + "/leaderboards/overall/records";
				String sessionId = Enmasse.getInstance().getSessionId();
				try {
					JSONObject record = new JSONObject();
					// The session id goes in "user_id" while the profile id goes in "public_id".
					record.put("user_id", sessionId);
					record.put("value", points);
					record.put("name", userName);
					record.put("public_id", userId);
					HttpTools.httpPostFile(url, record.toString());

					if (observer != null)
						observer.update(null, null);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Get user rank
	 *
	 * @param userId   user id of the user
	 * @param observer to return value of get request
	 */

	public static void getUserRank(final String userId, final Observer observer) {
		// The observer receives the parsed response on the worker thread. Any request or parse
		// failure is printed and the observer is not called.
		ThreadTools.getWorker().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String url = readEndpoint + "/api/projects/" + lvisProjectUuid + "/leaderboards/overall/records/" + userId;
					String result = HttpTools.httpGet(url);
					JSONObject jsonObject = new JSONObject(result);
					observer.update(null, jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
