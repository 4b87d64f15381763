package co.evrato.mercury.tools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTools {
    private static final Pattern ESCAPES = Pattern.compile("(%[0-9A-Fa-f]{2})+");

    /**
     * URL-decodes text for display: each run of %XX escapes becomes its UTF-8 characters. A '%'
     * that starts no escape and '+' stay as they are, so plain text such as "100% + more" is
     * unchanged. Null comes back null.
     */
    public static String decodeUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ESCAPES.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String run = matcher.group();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < run.length(); i += 3) {
                bytes.write(Integer.parseInt(run.substring(i + 1, i + 3), 16));
            }
            matcher.appendReplacement(decoded,
                    Matcher.quoteReplacement(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
