package co.evrato.fancompanion.lvis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

/**
 * The app's settings, one JSON object loaded from the LViS project. Plain keys are read with
 * getString/getBoolean; the lists and the promo are JSON values whose keys match the field names
 * of the nested classes.
 */
public class AppSettings {

    private static volatile JsonObject settings;

    public static void setSettings(JsonObject appSettings) {
        settings = appSettings;
    }

    public static boolean isEmpty() {
        JsonObject current = settings;
        return current == null || current.size() == 0;
    }

    public static JsonObject getSettings() {
        return settings;
    }

    /**
     * "" for a missing or null key; JSON objects and arrays come back as their JSON text.
     */
    public static String getString(String key) {
        JsonElement value = get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Only a JSON true or the text "true" counts. */
    public static boolean getBoolean(String key) {
        return "true".equals(getString(key));
    }

    public static List<Tab> getTabs() {
        return getList("tabs", new TypeToken<List<Tab>>() {}.getType());
    }

    public static List<MenuItem> getMoreMenu() {
        return getList("more_menu", new TypeToken<List<MenuItem>>() {}.getType());
    }

    public static List<XploreMenuItem> getXploreMenu() {
        return getList("xplore_menu", new TypeToken<List<XploreMenuItem>>() {}.getType());
    }

    public static List<Contestant> getContestants() {
        return getList("contestants", new TypeToken<List<Contestant>>() {}.getType());
    }

    /** Tags compare ignoring case, as the grid filter does; null when no contestant has it. */
    public static Contestant getContestantByTag(String tag) {
        for (Contestant contestant : getContestants()) {
            if (contestant.tag != null && contestant.tag.equalsIgnoreCase(tag)) {
                return contestant;
            }
        }
        return null;
    }

    /**
     * The element's "tags" custom field (a JSON array of tags); empty for an element without tags.
     */
    public static String[] getElementTags(Element element) {
        if (element instanceof Frame && ((Frame) element).getCustomFields() != null) {
            JsonElement tags = ((Frame) element).getCustomFields().get("tags");
            if (tags != null && tags.isJsonArray()) {
                return new Gson().fromJson(tags, String[].class);
            }
        }
        return new String[0];
    }

    public static Promo getPromo() {
        JsonElement promo = get("promo");
        return promo == null || !promo.isJsonObject() ? null : new Gson().fromJson(promo, Promo.class);
    }

    public static String getSelfieFiltersData() {
        return getString("selfie_filters_data");
    }

    /**
     * The interactions needed for the given number of stars ("interactions_to_get_stars", keyed by
     * the number of stars); a level the settings don't give is never reached.
     */
    public static int getNumberOfInteractionsToGetStars(int stars) {
        JsonElement levels = get("interactions_to_get_stars");
        JsonElement level = levels != null && levels.isJsonObject() ? levels.getAsJsonObject().get(String.valueOf(stars)) : null;
        return level == null || level.isJsonNull() ? Integer.MAX_VALUE : level.getAsInt();
    }

    private static JsonElement get(String key) {
        JsonObject current = settings;
        return current == null ? null : current.get(key);
    }

    private static <T> List<T> getList(String key, Type type) {
        JsonElement value = get(key);
        if (value == null || !value.isJsonArray()) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(value, type);
    }

    public static class Tab {
        public String type;
        public String caption;
        public String webviewUrl;
        public String icon;
        public String selected_icon;
        public String uri;
    }

    public static class MenuItem {
        public String type;
        public String caption;
        public String target;
        public String webviewUrl;
        public String uri;
        public boolean secret;
        public List<MenuItem> tabs;
    }

    public static class XploreMenuItem extends MenuItem {
        public List<MenuItem> subItems;
        public String content_type;
        public String title;
        public String image;
    }

    public static class Contestant {
        public String name;
        public String tag;
        public String image;
        public String state;
        public boolean show_in_filter;
    }

    public static class Promo {
        public boolean hero;
        public String image;
        public String uri;
    }
}
