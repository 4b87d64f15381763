/*
 * Serializes crash report data as protocol buffer messages written by hand, field by field, onto a
 * CodedOutputStream. Most public write methods emit one length-delimited message under a fixed
 * outer field number, and private writers handle the nested parts. A parallel family of size
 * methods computes each payload length before its bytes are written, because the length prefix
 * comes before the payload. Writers and size methods must stay in step: a field that is added,
 * dropped or made conditional in one needs the same change in the other, or the stream's lengths
 * no longer match its bytes.
 */
package unnamed;

import android.app.ActivityManager;
import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.IdManager;

import java.util.List;
import java.util.Map;

/**
 * ProtobufReportWriter includes writers for serializing crash report protobuf messages.
 */
class ProtobufReportWriter {
    /**
     * The text "0" as a ByteString. writeExecutionThreads writes it as fields 1 and 2 of the
     * placeholder message, and sizeDefaultInfo counts it there.
     */
    private final static ByteString zeroValue = ByteString.copyFromUtf8("0");
    /**
     * Written as field 8 of the session app message only when a Unity version is given, always
     * together with that version in field 9.
     */
    private final static ByteString unityValue = ByteString.copyFromUtf8("Unity");

    /**
     * Writes fields 1 to 3 directly into the current message, with no tag or length of its own, so
     * the caller must already have opened and sized the enclosing message. Email goes to field 1
     * and name to field 2, the reverse of the parameter order.
     */
    public static void writeUserInfo(CodedOutputStream cos, String name, String email, long favoriteNumber) throws Exception {
        cos.writeBytes(1, ByteString.copyFromUtf8(email));
        cos.writeBytes(2, ByteString.copyFromUtf8(name));
        cos.writeUInt64(3, favoriteNumber);
    }

    /**
     * Every writer here follows one pattern. It builds the ByteString values once, gets the
     * payload size from the matching size method and hands it to the stream, then writes the
     * entries. The size method must count exactly these entries, with the same numbers and the
     * same null checks.
     */
    public static void writeSessionApp(CodedOutputStream cos, String buildVersion, String displayVersion,
                                       String instanceIdentifier, String organizationId, String packageName,
                                       int deliveryMechanism, String unityVersion) throws Exception {
        final ByteString buildVersionString = ByteString.copyFromUtf8(buildVersion);
        final ByteString displayVersionString = ByteString.copyFromUtf8(displayVersion);
        final ByteString instanceIdentifierString = ByteString.copyFromUtf8(instanceIdentifier);
        final ByteString organizationIdString = ByteString.copyFromUtf8(organizationId);
        final ByteString packageNameString = ByteString.copyFromUtf8(packageName);
        // A null unityVersion stays null, and that drops fields 8 and 9 from both the size and the
        // bytes below.
        final ByteString unityVersionString = unityVersion != null ? ByteString.copyFromUtf8(unityVersion) : null;

        final int payloadSize = sizeSessionApp(buildVersionString, displayVersionString,
                instanceIdentifierString, organizationIdString, packageNameString,
                deliveryMechanism, unityVersionString);

        // Outer field 7 is framed as a tag, then the payload length as a varint, then the payload.
        // The length has to go out before any payload byte, which is why the size is computed
        // first.
        cos.writeTag(7, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(payloadSize);

        cos.writeBytes(1, buildVersionString);
        cos.writeBytes(2, instanceIdentifierString);
        cos.writeBytes(3, organizationIdString);

        // Field 5 is a nested message whose only content is the display version as its field 1.
        // Its own length prefix is written first, and sizeSessionApp counts its tag, prefix and
        // payload.
        final int identifierSize = sizeIdentifier(displayVersionString);
        cos.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(identifierSize);
        cos.writeBytes(1, displayVersionString);

        cos.writeBytes(6, packageNameString);
        if (unityVersionString != null) {
            cos.writeBytes(8, unityValue);
            cos.writeBytes(9, unityVersionString);
        }
        cos.writeEnum(10, deliveryMechanism);
    }

    /**
     * Outer field 8 holds a fixed enum value 3 in field 1, then the Android release and codename
     * from Build.VERSION and the isJail flag. Build.VERSION is read once, so the size and the
     * bytes come from the same ByteStrings.
     */
    public static void writeOsInfo(CodedOutputStream cos, boolean isJail) throws Exception {
        final ByteString version = ByteString.copyFromUtf8(Build.VERSION.RELEASE);
        final ByteString codeName = ByteString.copyFromUtf8(Build.VERSION.CODENAME);

        final int size = sizeOsInfo(version, codeName, isJail);

        cos.writeTag(8, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        cos.writeEnum(1, 3);
        cos.writeBytes(2, version);
        cos.writeBytes(3, codeName);
        cos.writeBool(4, isJail);
    }

    /**
     * Outer field 9. hardwareModel is required, while buildId, manufacturer and buildVersion may
     * be null; a null one leaves out field 4, 13 or 14 in both the size and the bytes. The ids map
     * is walked twice, once in sizeDeviceInfo and once here, so it must not change in between.
     */
    public static void writeDeviceInfo(CodedOutputStream cos, String hardwareModel, int hardwareCoreCount,
                                       String buildId, int cpuCapabilities, long ramSize, long diskSpace,
                                       boolean isJail, Map<IdManager.DeviceIdentifierType, String> ids, int simulator,
                                       String manufacturer, String buildVersion) throws Exception {
        final ByteString hardwareModelString = ByteString.copyFromUtf8(hardwareModel);
        final ByteString buildIdString = wrapNullable(buildId);
        final ByteString manufacturerString = wrapNullable(manufacturer);
        final ByteString buildVersionString = wrapNullable(buildVersion);

        final int size = sizeDeviceInfo(hardwareCoreCount, hardwareModelString, buildIdString, cpuCapabilities,
                ramSize, diskSpace, isJail, ids, simulator, manufacturerString, buildVersionString);

        cos.writeTag(9, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        cos.writeBytes(1, hardwareModelString);
        cos.writeEnum(3, hardwareCoreCount);
        if (buildIdString != null) {
            cos.writeBytes(4, buildIdString);
        }
        cos.writeUInt32(5, cpuCapabilities);
        cos.writeUInt64(6, ramSize);
        cos.writeUInt64(7, diskSpace);
        cos.writeBool(10, isJail);

        // Each identifier becomes its own nested field 11 message, with the type's protobufIndex
        // as field 1 and the value as field 2, so a map with three entries gives three field 11
        // entries. The inner size comes from sizeDeviceIdentifier, the same call that
        // sizeDeviceInfo sums.
        for (Map.Entry<IdManager.DeviceIdentifierType, String> entry : ids.entrySet()) {
            final int innerSize = sizeDeviceIdentifier(entry.getKey(), entry.getValue());

            cos.writeTag(11, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            cos.writeUInt32NoTag(innerSize);

            cos.writeEnum(1, entry.getKey().protobufIndex);
            cos.writeBytes(2, ByteString.copyFromUtf8(entry.getValue()));
        }
        cos.writeUInt32(12, simulator);
        if (manufacturerString != null) {
            cos.writeBytes(13, manufacturerString);
        }
        if (buildVersionString != null) {
            cos.writeBytes(14, buildVersionString);
        }
    }

    /**
     * Outer field 6. This writer sums its payload size inline rather than through a size method,
     * so the null checks in the sum must stay identical to the null checks on the writes after the
     * prefix.
     */
    public static void writeSessionUser(CodedOutputStream cos, String email, String id, String name)
            throws Exception {
        // A null email is written as an empty string, so field 1 is always present. For ""
        // computeBytesSize gives 2 bytes: one for the tag and one for the zero length.
        final ByteString emailString = ByteString.copyFromUtf8(email != null ? email : "");
        final ByteString idString = wrapNullable(id);
        final ByteString nameString = wrapNullable(name);

        int size = 0;
        size += CodedOutputStream.computeBytesSize(1, emailString);
        if (id != null) {
            size += CodedOutputStream.computeBytesSize(2, idString);
        }
        if (name != null) {
            size += CodedOutputStream.computeBytesSize(3, nameString);
        }

        cos.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        cos.writeBytes(1, emailString);
        if (id != null) {
            cos.writeBytes(2, idString);
        }
        if (name != null) {
            cos.writeBytes(3, nameString);
        }
    }

    /**
     * Outer field 10 is the whole crash event: the timestamp in field 1, the crash type in field
     * 2, then the app execution (3), device state (5) and optional log (6) sub-messages. The value
     * passed on as frameCount, 8, is used by sizeException and writeException as the depth limit
     * for nesting the cause chain.
     */
    public static void writeEvent(CodedOutputStream cos, long timestamp, String crashType,
                                  ThrowableSnapshot exception, Thread exceptedThread,
                                  StackTraceElement[] exceptedTrace, Thread[] threads,
                                  List<StackTraceElement[]> otherTraces, Map<String, String> metadata,
                                  EventLogSource eventLogSource, ActivityManager.RunningAppProcessInfo appProcessInfo,
                                  int orientation, String appInstanceIdentifier, String identifier,
                                  Float batteryLevel, int batteryVelocity, boolean proximityEnabled,
                                  long ramSize, long diskSize) throws Exception {
        final int frameCount = 8;
        final ByteString appInstanceIdentifierString = ByteString.copyFromUtf8(appInstanceIdentifier);
        // Dashes are stripped before encoding, so "ab-cd-12" becomes "abcd12". A null identifier
        // stays null and leaves out field 4 of the session user message.
        final ByteString identifierString = identifier == null
                ? null
                : ByteString.copyFromUtf8(identifier.replace("-", ""));

        // The log is read into this local before clearLog runs, so the same bytes feed both
        // sizeEvent and writeOptionalEntry. A null result only logs a debug line and skips field
        // 6.
        final ByteString eventLog = eventLogSource.getLogData();
        if (eventLog == null) {
            Fabric.getLogger().d("CrashlyticsCore", "No log data to include with this event.");
        }
        eventLogSource.clearLog();

        // The total includes the tag and length prefix of every sub-message, because the nested
        // writers emit those prefixes themselves.
        final int size = sizeEvent(timestamp, crashType, exception, exceptedThread, exceptedTrace, threads,
                otherTraces, frameCount, metadata, appProcessInfo, orientation, appInstanceIdentifierString,
                identifierString, batteryLevel, batteryVelocity, proximityEnabled, ramSize, diskSize, eventLog);

        cos.writeTag(10, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        cos.writeUInt64(1, timestamp);
        cos.writeBytes(2, ByteString.copyFromUtf8(crashType));
        writeAppExecution(cos, exception, exceptedThread, exceptedTrace, threads, otherTraces, frameCount,
                appInstanceIdentifierString, identifierString, metadata, appProcessInfo, orientation);
        writeDeviceState(cos, batteryLevel, batteryVelocity, proximityEnabled, orientation, ramSize, diskSize);
        writeOptionalEntry(cos, eventLog);
    }

    /**
     * Field 3 of the event. It holds the threads sub-message as field 1, one field 2 entry per
     * custom attribute, the background flag as field 3 and the orientation as field 4. sizeEvent
     * already used sizeAppExecution to count this sub-message, and it is called again here for the
     * prefix.
     */
    private static void writeAppExecution(CodedOutputStream cos, ThrowableSnapshot exception,
                                          Thread exceptedThread, StackTraceElement[] exceptedTrace,
                                          Thread[] threads, List<StackTraceElement[]> otherTraces,
                                          int frameCount, ByteString appInstanceIdentifier,
                                          ByteString identifier, Map<String, String> metadata,
                                          ActivityManager.RunningAppProcessInfo appProcessInfo,
                                          int orientation) throws Exception {
        final int appExecutionSize = sizeAppExecution(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier, metadata, appProcessInfo, orientation);

        cos.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(appExecutionSize);

        writeExecutionThreads(cos, exception, exceptedThread, exceptedTrace, threads, otherTraces, frameCount,
                appInstanceIdentifier, identifier);
        // An empty map writes nothing. sizeAppExecution tests only for null, but its loop adds
        // nothing for an empty map, so both agree.
        if (metadata != null && !metadata.isEmpty()) {
            writeCustomAttributes(cos, metadata);
        }
        if (appProcessInfo != null) {
            // Written only when process info is present. The value is true for any importance
            // other than foreground, and sizeAppExecution applies the same test in negated form.
            cos.writeBool(3, appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        }
        cos.writeUInt32(4, orientation);
    }

    /**
     * Field 1 of app execution. It writes the crashed thread first, with importance 4 and every
     * frame marked crashed, then each other thread with importance 0. After those come the
     * exception chain as field 2, a fixed placeholder message as field 3, and a field 4 message
     * holding two zero values and the identifiers.
     */
    private static void writeExecutionThreads(CodedOutputStream cos, ThrowableSnapshot exception,
                                              Thread exceptedThread, StackTraceElement[] exceptedTrace,
                                              Thread[] threads, List<StackTraceElement[]> otherTraces,
                                              int frameCount, ByteString appInstanceIdentifier,
                                              ByteString identifier) throws Exception {
        final int executionThreadSize = sizeExecutionThreads(exception, exceptedThread, exceptedTrace, threads,
                otherTraces, frameCount, appInstanceIdentifier, identifier);

        cos.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(executionThreadSize);

        writeThread(cos, exceptedThread, exceptedTrace, 4, true);
        // threads[i] is paired with otherTraces.get(i), so otherTraces needs at least
        // threads.length entries in the same order; a shorter list throws
        // IndexOutOfBoundsException.
        for (int i = 0, end = threads.length; i < end; i++) {
            writeThread(cos, threads[i], otherTraces.get(i), 0, false);
        }

        writeException(cos, exception, 1, frameCount, 2);

        // Field 3 always has the same content: "0", "0" and 0L. sizeDefaultInfo counts that as 3 +
        // 3 + 2 = 8 bytes.
        cos.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(sizeDefaultInfo());
        cos.writeBytes(1, zeroValue);
        cos.writeBytes(2, zeroValue);
        cos.writeUInt64(3, 0L);

        // Field 4 starts with two zero uint64 values in fields 1 and 2, then the app instance
        // identifier and, if present, the identifier with its dashes removed.
        cos.writeTag(4, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(sizeSessionUser(appInstanceIdentifier, identifier));
        cos.writeUInt64(1, 0L);
        cos.writeUInt64(2, 0L);
        cos.writeBytes(3, appInstanceIdentifier);
        if (identifier != null) {
            cos.writeBytes(4, identifier);
        }
    }

    /**
     * Each map entry becomes one field 2 message of the enclosing app execution, with the key as
     * field 1 and the value as field 2. A null value is written as an empty string, and
     * sizeCustomAttribute treats it the same way.
     */
    private static void writeCustomAttributes(CodedOutputStream cos, Map<String, String> metadata) throws Exception {
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            final int size = sizeCustomAttribute(entry.getKey(), entry.getValue());

            cos.writeTag(2, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            cos.writeUInt32NoTag(size);

            cos.writeBytes(1, ByteString.copyFromUtf8(entry.getKey()));
            cos.writeBytes(2, ByteString.copyFromUtf8(entry.getValue() != null ? entry.getValue() : ""));
        }
    }

    /**
     * Writes one throwable snapshot as a message under fieldNumber, which is field 2 at the top
     * level and field 6 for each nested cause. level starts at 1 and rises by one for each cause.
     */
    private static void writeException(CodedOutputStream cos, ThrowableSnapshot throwable, int level, int frameCount,
                                       int fieldNumber) throws Exception {
        final int size = sizeException(throwable, level, frameCount);

        cos.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        cos.writeBytes(1, ByteString.copyFromUtf8(throwable.type));
        if (throwable.message != null) {
            cos.writeBytes(3, ByteString.copyFromUtf8(throwable.message));
        }
        final StackTraceElement[] frames = throwable.stackTrace;
        // Every frame of the snapshot is written as a field 4 entry marked crashed, with no cap on
        // the count; how many frames there are depends on the filter used to build the snapshot.
        for (StackTraceElement element : frames) {
            writeFrame(cos, 4, element, true);
        }
        ThrowableSnapshot cause = throwable.cause;
        if (cause != null) {
            if (level >= frameCount) {
                // Past the nesting limit only the number of remaining causes is written
                int count = 0;
                while (cause != null) {
                    cause = cause.cause;
                    count++;
                }
                cos.writeUInt32(7, count);
            } else {
                // Recurses with level + 1 under field 6. With frameCount 8 and a chain of ten
                // throwables, throwables 1 to 8 are nested in full, and the eighth carries field 7
                // = 2 for the last two.
                writeException(cos, cause, level + 1, frameCount, 6);
            }
        }
    }

    /**
     * crashed is passed on to writeFrame, so it marks every frame of this thread alike.
     */
    private static void writeThread(CodedOutputStream cos, Thread thread, StackTraceElement[] frames,
                                    int importance, boolean crashed) throws Exception {
        final int size = sizeThread(thread, frames, importance, crashed);

        cos.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        // The thread name is field 1 and importance is field 2. writeExecutionThreads passes 4 for
        // the crashed thread and 0 for all others.
        cos.writeBytes(1, ByteString.copyFromUtf8(thread.getName()));
        cos.writeUInt32(2, importance);

        for (StackTraceElement frame : frames) {
            writeFrame(cos, 3, frame, crashed);
        }
    }

    /**
     * Field 1 carries the line number only for native frames, clamped so that a negative value
     * becomes 0; other frames write 0 there and put a positive line number in field 4 instead.
     * Class and method are joined with a dot, so "a.B" and "run" give "a.B.run".
     */
    private static void writeFrame(CodedOutputStream cos, int fieldNumber, StackTraceElement frame,
                                   boolean crashed) throws Exception {
        final int size = sizeFrame(frame, crashed);

        cos.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        if (frame.isNativeMethod()) {
            cos.writeUInt64(1, Math.max(frame.getLineNumber(), 0));
        } else {
            cos.writeUInt64(1, 0L);
        }

        cos.writeBytes(2, ByteString.copyFromUtf8(frame.getClassName() + "." + frame.getMethodName()));
        if (frame.getFileName() != null) {
            cos.writeBytes(3, ByteString.copyFromUtf8(frame.getFileName()));
        }
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
            cos.writeUInt64(4, frame.getLineNumber());
        }
        cos.writeUInt32(5, crashed ? 4 : 0);
    }

    /**
     * Field 5 of the event. batteryLevel is boxed so that a null value can leave out field 1;
     * every other field is always written.
     */
    private static void writeDeviceState(CodedOutputStream cos, Float batteryLevel, int batteryVelocity,
                                         boolean proximityEnabled, int orientation, long ramUsed, long diskUsed)
            throws Exception {
        final int size = sizeDeviceState(batteryLevel, batteryVelocity, proximityEnabled, orientation, ramUsed, diskUsed);

        cos.writeTag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        cos.writeUInt32NoTag(size);

        if (batteryLevel != null) {
            cos.writeFloat(1, batteryLevel);
        }

        // Zigzag encoding keeps negative velocities short: -1 is encoded as 1 and takes one byte,
        // where a plain int32 -1 would take ten.
        cos.writeSInt32(2, batteryVelocity);
        cos.writeBool(3, proximityEnabled);
        // Orientation is also field 4 of app execution; writeEvent passes the same argument to
        // both.
        cos.writeUInt32(4, orientation);
        cos.writeUInt64(5, ramUsed);
        cos.writeUInt64(6, diskUsed);
    }

    /**
     * Field 6 of the event is a message whose only field is the log bytes. A null log writes
     * nothing, matching the null check in sizeEvent.
     */
    private static void writeOptionalEntry(CodedOutputStream cos, ByteString log) throws Exception {
        if (log != null) {
            final int size = sizeOptionalEntry(log);

            cos.writeTag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            cos.writeUInt32NoTag(size);

            cos.writeBytes(1, log);
        }
    }

    /**
     * Mirrors writeSessionApp entry for entry. The nested field 5 costs a tag, a varint length and
     * its payload: for a 5-byte display version the payload is 1 + 1 + 5 = 7 bytes, and the whole
     * entry is 1 + 1 + 7 = 9.
     */
    private static int sizeSessionApp(ByteString buildVersion, ByteString displayVersion,
                                      ByteString instanceIdentifier, ByteString organizationId, ByteString packageName,
                                      int deliveryMechanism, ByteString unityVersion) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, buildVersion);
        size += CodedOutputStream.computeBytesSize(2, instanceIdentifier);
        size += CodedOutputStream.computeBytesSize(3, organizationId);

        final int identifierSize = sizeIdentifier(displayVersion);
        size += CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeUInt32SizeNoTag(identifierSize) + identifierSize;

        size += CodedOutputStream.computeBytesSize(6, packageName);

        if (unityVersion != null) {
            size += CodedOutputStream.computeBytesSize(8, unityValue);
            size += CodedOutputStream.computeBytesSize(9, unityVersion);
        }

        size += CodedOutputStream.computeEnumSize(10, deliveryMechanism);

        return size;
    }

    /**
     * Payload size of the single-field message that holds the display version. Both sizeSessionApp
     * and writeSessionApp call it, so they use the same number.
     */
    private static int sizeIdentifier(ByteString source) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, source);

        return size;
    }

    /**
     * Mirrors writeOsInfo. A bool entry is always 2 bytes whether it is true or false, so isJail
     * never changes the total.
     */
    private static int sizeOsInfo(ByteString version, ByteString codeName, boolean isJail) {
        int size = 0;

        size += CodedOutputStream.computeEnumSize(1, 3);
        size += CodedOutputStream.computeBytesSize(2, version);
        size += CodedOutputStream.computeBytesSize(3, codeName);
        size += CodedOutputStream.computeBoolSize(4, isJail);

        return size;
    }

    /**
     * Payload of one identifier entry: the enum index plus the UTF-8 value. Both sizeDeviceInfo
     * and writeDeviceInfo call it once per map entry.
     */
    private static int sizeDeviceIdentifier(IdManager.DeviceIdentifierType type, String value) {
        int size = 0;

        size += CodedOutputStream.computeEnumSize(1, type.protobufIndex);
        size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(value));

        return size;
    }

    /**
     * Mirrors writeDeviceInfo; a null string adds nothing. Each identifier entry adds a tag, a
     * varint length and its payload, so an entry with a 40-byte payload adds 1 + 1 + 40 = 42.
     */
    private static int sizeDeviceInfo(int coreCount, ByteString model, ByteString buildId, int cpuCapabilities,
                                      long ramSize, long diskSpace, boolean isJail,
                                      Map<IdManager.DeviceIdentifierType, String> ids, int simulator,
                                      ByteString manufacturer, ByteString buildVersion) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, model);
        size += CodedOutputStream.computeEnumSize(3, coreCount);
        size += buildId == null ? 0 : CodedOutputStream.computeBytesSize(4, buildId);
        size += CodedOutputStream.computeUInt32Size(5, cpuCapabilities);
        // ramSize and diskSpace are uint64 varints, and their byte count grows with the value at 7
        // bits per byte; 2^32 needs 33 bits and so 5 bytes.
        size += CodedOutputStream.computeUInt64Size(6, ramSize);
        size += CodedOutputStream.computeUInt64Size(7, diskSpace);
        size += CodedOutputStream.computeBoolSize(10, isJail);

        if (ids != null) {
            for (Map.Entry<IdManager.DeviceIdentifierType, String> entry : ids.entrySet()) {
                final int innerSize = sizeDeviceIdentifier(entry.getKey(), entry.getValue());

                size += CodedOutputStream.computeTagSize(11) + CodedOutputStream.computeUInt32SizeNoTag(innerSize) + innerSize;
            }
        }

        size += CodedOutputStream.computeUInt32Size(12, simulator);
        size += manufacturer == null ? 0 : CodedOutputStream.computeBytesSize(13, manufacturer);
        size += buildVersion == null ? 0 : CodedOutputStream.computeBytesSize(14, buildVersion);

        return size;
    }

    /**
     * Payload of the session user message in execution threads: two zero uint64 fields at 2 bytes
     * each, the app instance identifier, and the identifier when it is not null.
     */
    private static int sizeSessionUser(ByteString appInstanceIdentifier, ByteString identifier) {
        int size = 0;

        size += CodedOutputStream.computeUInt64Size(1, 0L);
        size += CodedOutputStream.computeUInt64Size(2, 0L);
        size += CodedOutputStream.computeBytesSize(3, appInstanceIdentifier);
        if (identifier != null) {
            size += CodedOutputStream.computeBytesSize(4, identifier);
        }

        return size;
    }

    /**
     * Total payload of outer field 10, built from the nested size methods plus one tag and one
     * length prefix per sub-message. The log entry is counted only when eventLog is not null.
     */
    private static int sizeEvent(long timestamp, String crashType, ThrowableSnapshot exception,
                                 Thread exceptedThread, StackTraceElement[] exceptedTrace, Thread[] threads,
                                 List<StackTraceElement[]> otherTraces, int frameCount,
                                 Map<String, String> metadata, ActivityManager.RunningAppProcessInfo appProcessInfo,
                                 int orientation, ByteString appInstanceIdentifier, ByteString identifier,
                                 Float batteryLevel, int batteryVelocity, boolean proximityEnabled,
                                 long ramSize, long diskSize, ByteString eventLog) {
        int size = 0;

        size += CodedOutputStream.computeUInt64Size(1, timestamp);
        size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(crashType));

        final int appExecutionSize = sizeAppExecution(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier, metadata, appProcessInfo, orientation);
        size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(appExecutionSize) + appExecutionSize;

        final int deviceStateSize = sizeDeviceState(batteryLevel, batteryVelocity, proximityEnabled, orientation,
                ramSize, diskSize);
        size += CodedOutputStream.computeTagSize(5) + CodedOutputStream.computeUInt32SizeNoTag(deviceStateSize) + deviceStateSize;

        if (eventLog != null) {
            final int logSize = sizeOptionalEntry(eventLog);
            size += CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeUInt32SizeNoTag(logSize) + logSize;
        }

        return size;
    }

    /**
     * Mirrors writeAppExecution. The orientation is always counted; the background flag is counted
     * only when process info is present.
     */
    private static int sizeAppExecution(ThrowableSnapshot exception, Thread exceptedThread,
                                        StackTraceElement[] exceptedTrace, Thread[] threads,
                                        List<StackTraceElement[]> otherTraces, int frameCount,
                                        ByteString appInstanceIdentifier, ByteString identifier,
                                        Map<String, String> metadata,
                                        ActivityManager.RunningAppProcessInfo appProcessInfo,
                                        int orientation) {
        int size = 0;

        final int executionSize = sizeExecutionThreads(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier);
        size += CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(executionSize) + executionSize;
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                final int innerSize = sizeCustomAttribute(entry.getKey(), entry.getValue());
                size += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(innerSize) + innerSize;
            }
        }

        if (appProcessInfo != null) {
            size += CodedOutputStream.computeBoolSize(3, !(appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        }
        size += CodedOutputStream.computeUInt32Size(4, orientation);

        return size;
    }

    /**
     * Mirrors writeExecutionThreads: the crashed thread, each other thread paired by index with
     * otherTraces, the exception chain starting at level 1, the placeholder message and the user
     * message, each wrapped in a tag and a length.
     */
    private static int sizeExecutionThreads(ThrowableSnapshot exception, Thread exceptedThread,
                                            StackTraceElement[] exceptedTrace, Thread[] threads,
                                            List<StackTraceElement[]> otherTraces, int frameCount,
                                            ByteString appInstanceIdentifier, ByteString identifier) {
        int size = 0;

        final int threadSize = sizeThread(exceptedThread, exceptedTrace, 4, true);
        size += CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(threadSize) + threadSize;
        for (int i = 0, end = threads.length; i < end; i++) {
            final int otherThreadSize = sizeThread(threads[i], otherTraces.get(i), 0, false);
            size += CodedOutputStream.computeTagSize(1) + CodedOutputStream.computeUInt32SizeNoTag(otherThreadSize) + otherThreadSize;
        }

        final int exceptionSize = sizeException(exception, 1, frameCount);
        size += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(exceptionSize) + exceptionSize;

        final int signalSize = sizeDefaultInfo();
        size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(signalSize) + signalSize;

        final int userSize = sizeSessionUser(appInstanceIdentifier, identifier);
        size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(userSize) + userSize;

        return size;
    }

    /**
     * A null value is counted as an empty string, just as writeCustomAttributes writes it. A key
     * "k" with a null value costs 3 + 2 = 5 bytes.
     */
    private static int sizeCustomAttribute(String key, String value) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(key));
        size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(value != null ? value : ""));

        return size;
    }

    /**
     * A float field is fixed at 5 bytes, a tag plus four data bytes, so any non-null battery level
     * adds exactly 5.
     */
    private static int sizeDeviceState(Float batteryLevel, int batteryVelocity, boolean proximityEnabled, int orientation,
                                       long ramUsed, long diskUsed) {
        int size = 0;

        if (batteryLevel != null) {
            size += CodedOutputStream.computeFloatSize(1, batteryLevel);
        }

        size += CodedOutputStream.computeSInt32Size(2, batteryVelocity);
        size += CodedOutputStream.computeBoolSize(3, proximityEnabled);
        size += CodedOutputStream.computeUInt32Size(4, orientation);
        size += CodedOutputStream.computeUInt64Size(5, ramUsed);
        size += CodedOutputStream.computeUInt64Size(6, diskUsed);

        return size;
    }

    private static int sizeOptionalEntry(ByteString log) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, log);

        return size;
    }

    /**
     * Recursive mirror of writeException. It uses the same level test, so nesting stops at the
     * same depth and the same field 7 count comes out.
     */
    private static int sizeException(ThrowableSnapshot throwable, int level, int frameCount) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(throwable.type));
        if (throwable.message != null) {
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(throwable.message));
        }
        final StackTraceElement[] frames = throwable.stackTrace;
        for (StackTraceElement element : frames) {
            // Frames are sized as crashed, matching the flag that writeException passes to
            // writeFrame.
            final int frameSize = sizeFrame(element, true);
            size += CodedOutputStream.computeTagSize(4) + CodedOutputStream.computeUInt32SizeNoTag(frameSize) + frameSize;
        }
        ThrowableSnapshot cause = throwable.cause;
        if (cause != null) {
            if (level >= frameCount) {
                int count = 0;
                while (cause != null) {
                    cause = cause.cause;
                    count++;
                }
                size += CodedOutputStream.computeUInt32Size(7, count);
            } else {
                final int causeSize = sizeException(cause, level + 1, frameCount);
                size += CodedOutputStream.computeTagSize(6) + CodedOutputStream.computeUInt32SizeNoTag(causeSize) + causeSize;
            }
        }

        return size;
    }

    /**
     * Has no inputs and always returns 8 bytes for the placeholder message.
     */
    private static int sizeDefaultInfo() {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, zeroValue);
        size += CodedOutputStream.computeBytesSize(2, zeroValue);
        size += CodedOutputStream.computeUInt64Size(3, 0L);

        return size;
    }

    /**
     * Mirrors the choices writeFrame makes: the value of field 1, the optional file name and the
     * optional positive line number. A varint 0 takes 1 byte, so field 1 of a non-native frame
     * always costs 2 bytes.
     */
    private static int sizeFrame(StackTraceElement frame, boolean crashed) {
        int size = 0;

        if (frame.isNativeMethod()) {
            size += CodedOutputStream.computeUInt64Size(1, Math.max(frame.getLineNumber(), 0));
        } else {
            size += CodedOutputStream.computeUInt64Size(1, 0L);
        }

        size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(frame.getClassName() + "." + frame.getMethodName()));
        if (frame.getFileName() != null) {
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(frame.getFileName()));
        }
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
            size += CodedOutputStream.computeUInt64Size(4, frame.getLineNumber());
        }
        size += CodedOutputStream.computeUInt32Size(5, crashed ? 2 : 0);

        return size;
    }

    /**
     * Sums the thread name, the importance and one framed entry per stack frame; frames is walked
     * without any cap.
     */
    private static int sizeThread(Thread thread, StackTraceElement[] frames, int importance, boolean crashed) {
        int size = 0;

        size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(thread.getName()));
        size += CodedOutputStream.computeUInt32Size(2, importance);
        for (StackTraceElement frame : frames) {
            final int frameSize = sizeFrame(frame, crashed);
            size += CodedOutputStream.computeTagSize(3) + CodedOutputStream.computeUInt32SizeNoTag(frameSize) + frameSize;
        }

        return size;
    }

    /**
     * Returns null for null rather than converting it, so callers can test the ByteString for null
     * to decide whether to write a field.
     */
    private static ByteString wrapNullable(String id) {
        return id == null ? null : ByteString.copyFromUtf8(id);
    }
}
