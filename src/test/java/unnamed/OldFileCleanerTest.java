/*
 * Checks that OldFileCleaner.deleteOldest keeps only the newest files that pass a filter, up to a
 * limit, in the order given by a comparator. Here names sort oldest first, and files the filter
 * rejects are left in place.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OldFileCleanerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FilenameFilter reports = (dir, name) -> name.endsWith(".cls");
    private final Comparator<File> oldestFirst = Comparator.comparing(File::getName);

    private String[] remaining() {
        final String[] names = folder.getRoot().list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void deleteOldestKeepsTheNewestLimitMatchingFiles() throws Exception {
        for (String name : new String[]{"1.cls", "2.cls", "3.cls", "4.cls", "5.cls", "0.txt"}) {
            folder.newFile(name);
        }
        // Sorted by name, 1.cls and 2.cls are the two oldest of five matches, so they are deleted
        // and three remain.
        OldFileCleaner.deleteOldest(folder.getRoot(), reports, 3, oldestFirst);
        assertArrayEquals(new String[]{"0.txt", "3.cls", "4.cls", "5.cls"}, remaining());

        OldFileCleaner.deleteOldest(folder.getRoot(), reports, 3, oldestFirst);
        // A second call that is already at the limit removes nothing. A folder that does not
        // exist, even with limit 0, changes nothing and does not throw.
        OldFileCleaner.deleteOldest(new File(folder.getRoot(), "missing"), reports, 0, oldestFirst);
        assertArrayEquals(new String[]{"0.txt", "3.cls", "4.cls", "5.cls"}, remaining());
    }
}
