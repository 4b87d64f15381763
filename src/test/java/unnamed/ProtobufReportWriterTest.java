/*
 * Writes sections through ProtobufReportWriter into a byte array and reads them back as
 * UnknownFieldSet, checking values by field number without a schema. The helpers write, block,
 * text, number and nested capture the output and confirm a single enclosing length-delimited
 * field. They also pull the first text, the first varint or an indexed sub-message out of a parsed
 * set. The tests cover the user, app, OS, device and session-user sections and whole events,
 * including which fields are left out when optional values are null or empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.UnknownFieldSet;

import io.fabric.sdk.android.services.common.IdManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtobufReportWriterTest {
    /**
     * Lets each test pass a lambda that writes to the stream and may throw checked exceptions.
     */
    private interface Writer {
        void write(CodedOutputStream cos) throws Exception;
    }

    private static byte[] write(Writer writer) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final CodedOutputStream cos = CodedOutputStream.newInstance(bytes);
        writer.write(cos);
        // CodedOutputStream buffers its output, so without flush the byte array could miss the
        // tail of what was written.
        cos.flush();
        return bytes.toByteArray();
    }

    /** Checks that bytes hold exactly one length-delimited block under field and parses its body. */
    private static UnknownFieldSet block(int field, Writer writer) throws Exception {
        final byte[] bytes = write(writer);
        final CodedInputStream in = CodedInputStream.newInstance(bytes);
        // The tag packs the field number with wire type 2, length-delimited; for field 7 it is 7
        // << 3 | 2 = 58.
        assertEquals(field << 3 | 2, in.readTag());
        final int length = in.readUInt32();
        // The declared length must equal every byte left after the tag and the length, so nothing
        // follows the block.
        assertEquals(bytes.length - in.getTotalBytesRead(), length);
        return UnknownFieldSet.parseFrom(in.readRawBytes(length));
    }

    /**
     * text and number read only the first value written for a field.
     */
    private static String text(UnknownFieldSet set, int field) {
        return set.getField(field).getLengthDelimitedList().get(0).toStringUtf8();
    }

    private static long number(UnknownFieldSet set, int field) {
        return set.getField(field).getVarintList().get(0);
    }

    private static UnknownFieldSet nested(UnknownFieldSet set, int field, int index) throws Exception {
        final ByteString bytes = set.getField(field).getLengthDelimitedList().get(index);
        return UnknownFieldSet.parseFrom(bytes);
    }

    @Test
    public void userInfoIsWrittenWithoutEnclosingBlock() throws Exception {
        // writeUserInfo writes its fields straight to the stream, so the bytes are parsed whole
        // instead of through block.
        final UnknownFieldSet set = UnknownFieldSet.parseFrom(
                write(cos -> ProtobufReportWriter.writeUserInfo(cos, "Ann", "ann@example.org", 42L)));
        assertEquals("ann@example.org", text(set, 1));
        assertEquals("Ann", text(set, 2));
        assertEquals(42L, number(set, 3));
    }

    @Test
    public void sessionAppWritesUnityEntriesOnlyForAVersion() throws Exception {
        UnknownFieldSet set = block(7, cos -> ProtobufReportWriter.writeSessionApp(cos, "build", "1.2",
                "instance", "org", "co.example", 3, "2019.4"));
        assertEquals("build", text(set, 1));
        assertEquals("instance", text(set, 2));
        assertEquals("org", text(set, 3));
        // The version is not a direct field; it sits at field 1 of the sub-message in field 5.
        assertEquals("1.2", text(nested(set, 5, 0), 1));
        assertEquals("co.example", text(set, 6));
        assertEquals("Unity", text(set, 8));
        assertEquals("2019.4", text(set, 9));
        assertEquals(3L, number(set, 10));

        // With no Unity version, neither the Unity marker in field 8 nor the version in field 9 is
        // written.
        set = block(7, cos -> ProtobufReportWriter.writeSessionApp(cos, "build", "1.2",
                "instance", "org", "co.example", 3, null));
        assertFalse(set.hasField(8));
        assertFalse(set.hasField(9));
    }

    @Test
    public void osInfoCarriesBuildVersion() throws Exception {
        final UnknownFieldSet set = block(8, cos -> ProtobufReportWriter.writeOsInfo(cos, true));
        assertEquals(3L, number(set, 1));
        assertEquals(Build.VERSION.RELEASE, text(set, 2));
        assertEquals(Build.VERSION.CODENAME, text(set, 3));
        // The true argument is written as the varint 1.
        assertEquals(1L, number(set, 4));
    }

    @Test
    public void deviceInfoWritesIdentifiersAndOnlyGivenOptionalValues() throws Exception {
        final Map<IdManager.DeviceIdentifierType, String> ids = new LinkedHashMap<>();
        ids.put(new IdManager.DeviceIdentifierType(1), "mac");
        ids.put(new IdManager.DeviceIdentifierType(53), "android-id");
        UnknownFieldSet set = block(9, cos -> ProtobufReportWriter.writeDeviceInfo(cos, "Pixel", 8, "B1", 7,
                4096L, 1L << 40, false, ids, 1, "Google", "35"));
        assertEquals("Pixel", text(set, 1));
        assertEquals(8L, number(set, 3));
        assertEquals("B1", text(set, 4));
        assertEquals(7L, number(set, 5));
        assertEquals(4096L, number(set, 6));
        assertEquals(1L << 40, number(set, 7));
        assertEquals(0L, number(set, 10));
        // Each identifier becomes its own sub-message in field 11, in map order, holding the type
        // number and the value; index 1 is the second entry, type 53.
        assertEquals(53L, number(nested(set, 11, 1), 1));
        assertEquals("android-id", text(nested(set, 11, 1), 2));
        assertEquals(1L, number(set, 12));
        assertEquals("Google", text(set, 13));
        assertEquals("35", text(set, 14));

        // A null build string, an empty identifier map and the two trailing null strings leave
        // their fields out entirely.
        set = block(9, cos -> ProtobufReportWriter.writeDeviceInfo(cos, "Pixel", 8, null, 7,
                4096L, 0L, false, Collections.<IdManager.DeviceIdentifierType, String>emptyMap(), 0, null, null));
        assertFalse(set.hasField(4));
        assertFalse(set.hasField(11));
        assertFalse(set.hasField(13));
        assertFalse(set.hasField(14));
    }

    @Test
    public void sessionUserDefaultsEmailAndSkipsMissingIdAndName() throws Exception {
        UnknownFieldSet set = block(6, cos -> ProtobufReportWriter.writeSessionUser(cos, null, null, null));
        // A null email is written as an empty string, while a null id or name is skipped.
        assertEquals("", text(set, 1));
        assertFalse(set.hasField(2));
        assertFalse(set.hasField(3));

        set = block(6, cos -> ProtobufReportWriter.writeSessionUser(cos, "a@b.c", "id7", "Bo"));
        assertEquals("a@b.c", text(set, 1));
        assertEquals("id7", text(set, 2));
        assertEquals("Bo", text(set, 3));
    }

    /**
     * Fake log source that hands back the data it was given and records whether clearLog was
     * called.
     */
    private static class Log implements EventLogSource {
        ByteString data;
        boolean cleared;

        @Override
        public ByteString getLogData() {
            return data;
        }

        @Override
        public void clearLog() {
            cleared = true;
        }
    }

    /**
     * Turns varargs into an array, so calls can build stack traces inline.
     */
    private static StackTraceElement[] frames(StackTraceElement... elements) {
        return elements;
    }

    @Test
    public void eventCarriesThreadsExceptionAttributesStateAndLog() throws Exception {
        final Throwable thrown = new IllegalStateException("boom");
        thrown.setStackTrace(frames(new StackTraceElement("a.B", "run", "B.java", 12)));
        // The snapshot is given an identity function over the frame array.
        final ThrowableSnapshot snapshot = new ThrowableSnapshot(thrown, elements -> elements);
        final Thread other = new Thread("other");
        final Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("level", "3");
        metadata.put("unset", null);
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = 200;
        final Log log = new Log();
        log.data = ByteString.copyFromUtf8("log text");

        final UnknownFieldSet event = block(10, cos -> ProtobufReportWriter.writeEvent(cos, 1234L, "crash",
                snapshot, new Thread("main"), frames(new StackTraceElement("a.C", "go", null, -1)),
                new Thread[]{other}, Arrays.<StackTraceElement[]>asList(frames()), metadata, log, process,
                2, "app-id", "ab-12-cd", 0.5f, -3, true, 100L, 200L));

        // The log source is cleared once the event is written.
        assertTrue(log.cleared);
        assertEquals(1234L, number(event, 1));
        assertEquals("crash", text(event, 2));
        final UnknownFieldSet execution = nested(event, 3, 0);
        final UnknownFieldSet threads = nested(execution, 1, 0);
        final UnknownFieldSet main = nested(threads, 1, 0);
        assertEquals("main", text(main, 1));
        assertEquals(4L, number(main, 2));
        final UnknownFieldSet mainFrame = nested(main, 3, 0);
        // Frame names join the class and method with a dot; a null file name and line -1 leave
        // fields 3 and 4 out.
        assertEquals("a.C.go", text(mainFrame, 2));
        assertFalse(mainFrame.hasField(3));
        assertFalse(mainFrame.hasField(4));
        assertEquals("other", text(nested(threads, 1, 1), 1));
        assertEquals(0L, number(nested(threads, 1, 1), 2));
        final UnknownFieldSet exception = nested(threads, 2, 0);
        assertEquals(IllegalStateException.class.getName(), text(exception, 1));
        assertEquals("boom", text(exception, 3));
        final UnknownFieldSet frame = nested(exception, 4, 0);
        assertEquals(0L, number(frame, 1));
        assertEquals("a.B.run", text(frame, 2));
        assertEquals("B.java", text(frame, 3));
        assertEquals(12L, number(frame, 4));
        assertEquals(4L, number(frame, 5));
        assertEquals("0", text(nested(threads, 3, 0), 1));
        final UnknownFieldSet user = nested(threads, 4, 0);
        assertEquals("app-id", text(user, 3));
        // The id is written with its dashes removed.
        assertEquals("ab12cd", text(user, 4));
        assertEquals("level", text(nested(execution, 2, 0), 1));
        assertEquals("3", text(nested(execution, 2, 0), 2));
        // The null value stored under unset comes out as an empty string in field 2.
        assertEquals("", text(nested(execution, 2, 1), 2));
        assertEquals(1L, number(execution, 3));
        assertEquals(2L, number(execution, 4));
        final UnknownFieldSet state = nested(event, 5, 0);
        // Field 1 is a fixed32 that holds the float's bits, so it is read from the fixed32 list,
        // not as a varint.
        assertEquals(0.5f, Float.intBitsToFloat(state.getField(1).getFixed32List().get(0)), 0f);
        // Field 2 is zigzag encoded: -3 is written as 5, and decodeZigZag32 turns it back.
        assertEquals(-3, CodedInputStream.decodeZigZag32((int) number(state, 2)));
        assertEquals(1L, number(state, 3));
        assertEquals(2L, number(state, 4));
        // The last two long arguments, 100 and 200, land in fields 5 and 6.
        assertEquals(100L, number(state, 5));
        assertEquals(200L, number(state, 6));
        assertEquals("log text", text(nested(event, 6, 0), 1));
    }

    @Test
    public void eventWithLongCauseChainAndNoOptionalValuesParsesWhole() throws Exception {
        // Builds ten nested exceptions, with cause 1 outermost and cause 10 innermost.
        Throwable thrown = new RuntimeException("cause 10");
        for (int i = 9; i >= 1; i--) {
            thrown = new RuntimeException("cause " + i, thrown);
        }
        final ThrowableSnapshot snapshot = new ThrowableSnapshot(thrown, elements -> elements);
        final Log log = new Log();

        final UnknownFieldSet event = block(10, cos -> ProtobufReportWriter.writeEvent(cos, 1L, "crash",
                snapshot, new Thread("main"), frames(), new Thread[0],
                Collections.<StackTraceElement[]>emptyList(), null, log, null, 1, "app-id", null,
                null, 0, false, 0L, 0L));

        assertTrue(log.cleared);
        // The null optional arguments leave their fields out. There is no log in field 6, no
        // metadata and no field 3 in the execution block, no id in the user block, and no float in
        // the state block.
        assertFalse(event.hasField(6));
        final UnknownFieldSet execution = nested(event, 3, 0);
        assertFalse(execution.hasField(2));
        assertFalse(execution.hasField(3));
        assertFalse(nested(nested(execution, 1, 0), 4, 0).hasField(4));
        assertFalse(nested(event, 5, 0).hasField(1));
        UnknownFieldSet exception = nested(nested(execution, 1, 0), 2, 0);
        // The top exception holds cause 1, and each field 6 goes one cause deeper, so levels 2 to
        // 8 are found in turn.
        for (int level = 2; level <= 8; level++) {
            exception = nested(exception, 6, 0);
            assertEquals("cause " + level, text(exception, 3));
        }
        assertFalse(exception.hasField(6));
        // The chain stops at cause 8 with no field 6, and field 7 counts the two causes left out,
        // 9 and 10.
        assertEquals(2L, number(exception, 7));
    }
}
