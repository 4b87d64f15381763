/*
 * Wraps one report file as a CrashReport. Its identifier is the file name without the extension,
 * and its attributes are a private copy of the given map.
 */
package unnamed;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReportFile implements CrashReport {
    private final File file;
    private final File[] files;
    private final Map<String, String> customAttributes;

    public ReportFile(File file) {
        this(file, Collections.<String, String>emptyMap());
    }

    public ReportFile(File file, Map<String, String> customAttributes) {
        this.file = file;
        this.files = new File[]{file};
        this.customAttributes = new HashMap<>(customAttributes);

        // A zero-length file, including one that does not exist, also receives every
        // DefaultHeaders.headers entry, which replaces any given value with the same key.
        if (this.file.length() == 0) {
            this.customAttributes.putAll(DefaultHeaders.headers);
        }
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public File[] getFiles() {
        return files;
    }

    @Override
    public String getFileName() {
        return getFile().getName();
    }

    @Override
    public String getIdentifier() {
        // The name must contain a dot: "a.b.cls" gives "a.b", and a name without a dot makes
        // substring throw.
        final String fileName = getFileName();
        final int dotPosition = fileName.lastIndexOf('.');
        return fileName.substring(0, dotPosition);
    }

    @Override
    public Map<String, String> getCustomAttributes() {
        return Collections.unmodifiableMap(customAttributes);
    }

    @Override
    public void remove() {
        Fabric.getLogger().d("CrashlyticsCore", "Removing report at " + file.getPath());
        file.delete();
    }
}
