/*
 * Checks ReportFile under Robolectric with files in a per-test temporary folder: the identifier
 * keeps all of the name before the last dot, and custom attributes equal the caller's map except
 * that an empty file gets Empty-Report forced to true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File fileWithText(String name) throws Exception {
        final File file = folder.newFile(name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("report");
        }
        return file;
    }

    @Test
    public void identifierIsTheNameBeforeTheLastDot() throws Exception {
        assertEquals("a.b", new ReportFile(fileWithText("a.b.cls")).getIdentifier());
    }

    @Test
    public void onlyEmptyFilesGetDefaultHeadersOverCallerValues() throws Exception {
        final Map<String, String> given = new HashMap<>();
        given.put("Empty-Report", "false");
        given.put("user", "ann");

        // newFile leaves this file at zero bytes, so the given Empty-Report false becomes true
        // while user stays ann.
        final Map<String, String> empty = new ReportFile(folder.newFile("empty.cls"), given).getCustomAttributes();
        assertEquals("true", empty.get("Empty-Report"));
        assertEquals("ann", empty.get("user"));

        // fileWithText writes a body first, so the given map comes back unchanged.
        final Map<String, String> full = new ReportFile(fileWithText("full.cls"), given).getCustomAttributes();
        assertEquals(given, full);
    }
}
