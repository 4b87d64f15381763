package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Attributes that ReportFile adds to a report whose file is empty or missing, marking it as such.
 */
final class DefaultHeaders {
    static final Map<String, String> headers = Collections.singletonMap("Empty-Report", "true");

    private DefaultHeaders() {
    }
}
