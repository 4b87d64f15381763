package unnamed;

import java.io.File;
import java.util.Map;

/**
 * A stored crash report: its file or files, its identifier and the attributes sent with it.
 */
interface CrashReport {
    File getFile();

    File[] getFiles();

    String getFileName();

    String getIdentifier();

    Map<String, String> getCustomAttributes();

    void remove();
}
