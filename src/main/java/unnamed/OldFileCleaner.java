/*
 * Keeps at most limit files matching filter in a directory by deleting the ones that sort first
 * under order.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

final class OldFileCleaner {
    public static void deleteOldest(File dir, FilenameFilter filter, int limit, Comparator<File> order) {
        final File[] crashFiles = dir.listFiles(filter);
        // Nothing is deleted when listFiles returns null or the count is already at or below
        // limit.
        if (crashFiles != null && crashFiles.length > limit) {
            Arrays.sort(crashFiles, order);
            // Deletes files from the start of the sorted order until at most limit remain
            int remaining = crashFiles.length;
            for (File crashFile : crashFiles) {
                if (remaining <= limit) {
                    return;
                }
                crashFile.delete();
                remaining--;
            }
        }
    }
}
