// Stand-in for the Tectonic voting service and its operators' console (the show's side, which can't be had here).
// It runs in the app's process behind com.tectonicinteractive.android.sdk.TectonicSDKBridge. Its vars start from
// the JSON file that the system property tectonic.vars names (stubs/data/tectonic_vars.json); the static operator
// calls below (start, openVoting, closeVoting, showVote, hideVote, setLiveMessage, setCustomStatus, setLimits,
// dropConnection, restoreConnection, markRegistered) are what the show's operators would do, made by a run or test.
// The device starts unregistered: registering needs a licence response signed by the licence server, and the licence
// stand-in never signs one, so only markRegistered() registers it (as if it had registered earlier).
package local;

import com.tectonicinteractive.android.sdk.TectonicException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TectonicService {

    public static final String VARS_PROPERTY = "tectonic.vars";

    /** The SDK side: hears connection changes and var changes (keyed by full path, e.g. "primaryVote.voteOpen"). */
    public interface Client {
        void connectionChanged();

        void varsChanged(JSONObject changes);
    }

    private static Client client;
    private static JSONObject vars;
    private static TectonicException connectionError;
    private static boolean registered;
    private static final Map<Integer, Integer> votes = new HashMap<>();
    private static final List<JSONObject> questions = new ArrayList<>();

    public static synchronized void setClient(Client newClient) {
        client = newClient;
    }

    // --- operators ---

    /** (Re)starts from the vars file: connected, device unregistered, no votes or questions yet. */
    public static synchronized void start() {
        votes.clear();
        questions.clear();
        registered = false;
        vars = null;
        try {
            String file = System.getProperty(VARS_PROPERTY);
            if (file == null) {
                throw new IllegalStateException("the system property " + VARS_PROPERTY + " names no vars file");
            }
            vars = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
            vars.getJSONObject("userAccount").put("authenticated", false);
            connectionError = null;
        } catch (Exception e) {
            connectionError = new TectonicException(-1, "Tectonic service unavailable: " + e.getMessage());
        }
        notifyConnection();
    }

    public static void openVoting() {
        change("primaryVote.voteOpen", true);
    }

    public static void closeVoting() {
        change("primaryVote.voteOpen", false);
    }

    public static void showVote() {
        change("primaryVote.voteVisible", true);
    }

    public static void hideVote() {
        change("primaryVote.voteVisible", false);
    }

    public static void setLiveMessage(String message) {
        change("liveMessage", message);
    }

    public static void setCustomStatus(boolean customStatus) {
        change("customStatus", customStatus);
    }

    public static void setLimits(int devicesPerAccount, int maxFreeVotes, int maxAdVotes) {
        change("devicesPerAccount", devicesPerAccount, "maxFreeVotes", maxFreeVotes, "maxAdVotes", maxAdVotes);
    }

    public static synchronized void markRegistered() {
        registered = true;
        change("userAccount.authenticated", true);
    }

    /** Cuts the device off with this error (e.g. code -1005 when the service refuses the device's location). */
    public static synchronized void dropConnection(int code, String message) {
        connectionError = new TectonicException(code, message);
        notifyConnection();
    }

    public static synchronized void restoreConnection() {
        if (vars == null) {
            start();
        } else {
            connectionError = null;
            notifyConnection();
        }
    }

    public static synchronized int getVotes(int contestantId) {
        Integer count = votes.get(contestantId);
        return count != null ? count : 0;
    }

    public static synchronized List<JSONObject> getQuestions() {
        return new ArrayList<>(questions);
    }

    // --- the service's answers to the SDK ---

    /** A copy of the vars while connected, else the connection's error. */
    public static synchronized JSONObject connection() throws TectonicException {
        if (vars == null && connectionError == null) {
            start();
        }
        if (connectionError != null) {
            throw connectionError;
        }
        try {
            return new JSONObject(vars.toString());
        } catch (Exception e) {
            throw new TectonicException(-1, e.toString());
        }
    }

    public static synchronized JSONObject login(String username, String password) throws Exception {
        connection();
        // No credentials verify here: the licence stand-in signs nothing, so only an earlier registration counts.
        requireRegistered();
        return success();
    }

    public static synchronized JSONObject vote(int contestantId, int count) throws Exception {
        JSONObject current = connection();
        if (!current.getJSONObject("primaryVote").getBoolean("voteOpen")) {
            throw new TectonicException(406, "Voting is closed");
        }
        requireRegistered();
        if (!isEligible(current, contestantId)) {
            throw new TectonicException(404, "Contestant " + contestantId + " is not in this vote");
        }
        JSONObject account = current.getJSONObject("userAccount");
        int free = account.getInt("freeVotesLeft");
        int sponsor = account.getInt("sponsorVotesLeft");
        if (count < 1 || free + sponsor < count) {
            throw new TectonicException(110, "No votes left on this device");
        }
        int fromFree = Math.min(free, count);
        votes.put(contestantId, getVotes(contestantId) + count);
        change("userAccount.freeVotesLeft", free - fromFree,
                "userAccount.sponsorVotesLeft", sponsor - (count - fromFree));
        return success();
    }

    public static synchronized JSONObject exec(String method, JSONObject params) throws Exception {
        JSONObject current = connection();
        if (!"claimSponsorCredits".equals(method)) {
            throw new TectonicException(404, "Unknown method " + method);
        }
        requireRegistered();
        JSONObject account = current.getJSONObject("userAccount");
        if (!account.getBoolean("canClaimSponsorCredits")) {
            throw new TectonicException(403, "The sponsor votes were claimed already");
        }
        change("userAccount.sponsorVotesLeft", account.getInt("sponsorVotesLeft") + current.getInt("maxAdVotes"),
                "userAccount.canClaimSponsorCredits", false);
        return success();
    }

    public static synchronized JSONObject question(String name, String email, String phone, String question,
                                                   String logFileUrl) throws Exception {
        connection();
        questions.add(new JSONObject().put("name", name).put("email", email).put("phone", phone)
                .put("question", question).put("logFileUrl", logFileUrl));
        return success();
    }

    // --- helpers ---

    private static void requireRegistered() throws TectonicException {
        if (!registered) {
            throw new TectonicException(515, "The device could not be registered");
        }
    }

    private static boolean isEligible(JSONObject current, int contestantId) throws Exception {
        JSONArray contestants = current.getJSONObject("primaryVote").getJSONArray("contestants");
        for (int i = 0; i < contestants.length(); i++) {
            JSONObject contestant = contestants.getJSONObject(i);
            if (contestant.getInt("id") == contestantId && contestant.getBoolean("eligibleForVote")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("success", true);
    }

    /** Sets vars by full path (path, value, path, value...) and tells the client what changed. */
    private static synchronized void change(Object... pathsAndValues) {
        if (vars == null) {
            start();
        }
        JSONObject changes = new JSONObject();
        try {
            for (int i = 0; i < pathsAndValues.length; i += 2) {
                String path = (String) pathsAndValues[i];
                JSONObject parent = vars;
                String[] parts = path.split("\\.");
                for (int p = 0; p < parts.length - 1; p++) {
                    parent = parent.getJSONObject(parts[p]);
                }
                parent.put(parts[parts.length - 1], pathsAndValues[i + 1]);
                changes.put(path, pathsAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad vars: " + e.getMessage(), e);
        }
        if (client != null && connectionError == null) {
            client.varsChanged(changes);
        }
    }

    private static void notifyConnection() {
        if (client != null) {
            client.connectionChanged();
        }
    }
}
