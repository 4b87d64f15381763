package co.evrato.fancompanion.util;

public class WebViewHelper {

    /**
     * The device's HTTP user agent, or null when the system gives none (web views then keep
     * their own).
     */
    public static String getUserAgentIfAvailable() {
        return System.getProperty("http.agent");
    }
}
