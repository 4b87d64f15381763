package unnamed;

import android.app.ActivityManager;
import android.os.Build;

import com.crashlytics.android.core.CodedOutputStream;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.IdManager;

import java.util.List;
import java.util.Map;

/**
 * ProtobufReportWriter includes writers for serializing crash report protobuf messages.
 */
class ProtobufReportWriter {
    /**
     * Shared values: zeroValue fills both string entries of the fixed default block in
     * writeExecutionThreads, and unityValue is written with any non-null Unity version.
     */
    private final static ProtoString zeroValue = ProtoString.fromString("0");
    private final static ProtoString unityValue = ProtoString.fromString("Unity");

    /**
     * Unlike the other public writers, this one writes its three entries straight to cos with no
     * enclosing size.
     */
    public static void writeUserInfo(CodedOutputStream cos, String name, String email, long favoriteNumber) throws Exception {
        cos.a(1, ProtoString.fromString(email));
        cos.a(2, ProtoString.fromString(name));
        cos.a(3, favoriteNumber);
    }

    /**
     * Every writer here follows one pattern. It builds the ProtoString values once, gets the
     * payload size from the matching size method and hands it to the stream, then writes the
     * entries. The size method must count exactly these entries, with the same numbers and the
     * same null checks.
     */
    public static void writeSessionApp(CodedOutputStream cos, String buildVersion, String displayVersion,
                                       String instanceIdentifier, String organizationId, String packageName,
                                       int deliveryMechanism, String unityVersion) throws Exception {
        final ProtoString buildVersionString = ProtoString.fromString(buildVersion);
        final ProtoString displayVersionString = ProtoString.fromString(displayVersion);
        final ProtoString instanceIdentifierString = ProtoString.fromString(instanceIdentifier);
        final ProtoString organizationIdString = ProtoString.fromString(organizationId);
        final ProtoString packageNameString = ProtoString.fromString(packageName);
        // unityVersion is optional. When it is null, both entry 8 (the constant "Unity") and entry
        // 9 are left out, here and in sizeSessionApp.
        final ProtoString unityVersionString = unityVersion != null ? ProtoString.fromString(unityVersion) : null;

        // Arguments are positional and sizeSessionApp names them differently.
        // instanceIdentifierString arrives as its buildVersion and organizationIdString as its
        // source, which still match entries 2 and 3 below.
        final int payloadSize = sizeSessionApp(buildVersionString, displayVersionString,
                instanceIdentifierString, organizationIdString, packageNameString,
                deliveryMechanism, unityVersionString);

        cos.g(7, 2);
        cos.k(payloadSize);

        cos.a(1, buildVersionString);
        cos.a(2, instanceIdentifierString);
        cos.a(3, organizationIdString);

        // displayVersion sits in its own nested block under number 5. Its inner size is computed
        // separately and also counted, with its overhead, in payloadSize.
        final int identifierSize = sizeIdentifier(displayVersionString);
        cos.g(5, 2);
        cos.k(identifierSize);
        cos.a(1, displayVersionString);

        cos.a(6, packageNameString);
        if (unityVersionString != null) {
            cos.a(8, unityValue);
            cos.a(9, unityVersionString);
        }
        cos.b(10, deliveryMechanism);
    }

    /**
     * Reads the release and codename from android.os.Build. The constant 3 in entry 1 is counted
     * the same way by sizeOsInfo.
     */
    public static void writeOsInfo(CodedOutputStream cos, boolean isJail) throws Exception {
        final ProtoString version = ProtoString.fromString(Build.VERSION.RELEASE);
        final ProtoString codeName = ProtoString.fromString(Build.VERSION.CODENAME);

        final int size = sizeOsInfo(version, codeName, isJail);

        cos.g(8, 2);
        cos.k(size);

        cos.b(1, 3);
        cos.a(2, version);
        cos.a(3, codeName);
        cos.a(4, isJail);
    }

    public static void writeDeviceInfo(CodedOutputStream cos, String hardwareModel, int hardwareCoreCount,
                                       String buildId, int cpuCapabilities, long ramSize, long diskSpace,
                                       boolean isJail, Map<IdManager.DeviceIdentifierType, String> ids, int simulator,
                                       String manufacturer, String buildVersion) throws Exception {
        final ProtoString hardwareModelString = ProtoString.fromString(hardwareModel);
        // These three may be null. wrapNullable keeps null instead of wrapping it, so the size
        // method can test and skip them.
        final ProtoString buildIdString = wrapNullable(buildId);
        final ProtoString manufacturerString = wrapNullable(manufacturer);
        final ProtoString buildVersionString = wrapNullable(buildVersion);

        // manufacturerString reaches sizeDeviceInfo's buildVersion parameter and
        // buildVersionString its manufacturer parameter. This keeps each one counted under the
        // number it is written with: 13 and 14.
        final int size = sizeDeviceInfo(hardwareCoreCount, hardwareModelString, buildIdString, cpuCapabilities,
                ramSize, diskSpace, isJail, ids, simulator, manufacturerString, buildVersionString);

        cos.g(9, 2);
        cos.k(size);

        cos.a(1, hardwareModelString);
        cos.b(3, hardwareCoreCount);
        if (buildIdString != null) {
            cos.a(4, buildIdString);
        }
        cos.a(5, cpuCapabilities);
        cos.a(6, ramSize);
        cos.a(7, diskSpace);
        cos.a(10, isJail);

        // There is one nested block per identifier, each sized on its own. sizeDeviceInfo walks
        // ids the same way, so the map must not change between the two passes.
        for (Map.Entry<IdManager.DeviceIdentifierType, String> entry : ids.entrySet()) {
            final int innerSize = sizeDeviceIdentifier(entry.getKey(), entry.getValue());

            cos.g(11, 2);
            cos.k(innerSize);

            cos.b(1, entry.getKey().protobufIndex);
            cos.a(2, ProtoString.fromString(entry.getValue()));
        }
        cos.a(12, simulator);
        if (manufacturerString != null) {
            cos.a(13, manufacturerString);
        }
        if (buildVersionString != null) {
            cos.a(14, buildVersionString);
        }
    }

    /**
     * A null email becomes an empty string and is always written. id and name are written only
     * when non-null, and the size is built inline under the same conditions.
     */
    public static void writeSessionUser(CodedOutputStream cos, String email, String id, String name)
            throws Exception {
        final ProtoString emailString = ProtoString.fromString(email != null ? email : "");
        final ProtoString idString = wrapNullable(id);
        final ProtoString nameString = wrapNullable(name);

        int size = 0;
        size += CodedOutputStream.b(1, emailString);
        if (id != null) {
            size += CodedOutputStream.b(2, idString);
        }
        if (name != null) {
            size += CodedOutputStream.b(3, nameString);
        }

        cos.g(6, 2);
        cos.k(size);

        cos.a(1, emailString);
        if (id != null) {
            cos.a(2, idString);
        }
        if (name != null) {
            cos.a(3, nameString);
        }
    }

    /**
     * Writes one event block. The log is taken from eventLogSource before sizing, so one captured
     * value feeds both the size and the body.
     */
    public static void writeEvent(CodedOutputStream cos, long timestamp, String crashType,
                                  ThrowableSnapshot exception, Thread exceptedThread,
                                  StackTraceElement[] exceptedTrace, Thread[] threads,
                                  List<StackTraceElement[]> otherTraces, Map<String, String> metadata,
                                  EventLogSource eventLogSource, ActivityManager.RunningAppProcessInfo appProcessInfo,
                                  int orientation, String appInstanceIdentifier, String identifier,
                                  Float batteryLevel, int batteryVelocity, boolean proximityEnabled,
                                  long ramSize, long diskSize) throws Exception {
        // frameCount limits how deep the cause chain is written in writeException, not the number
        // of frames. Example: with 10 chained throwables, levels 1 to 8 are written in full and
        // the last two appear only as a count of 2.
        final int frameCount = 8;
        final ProtoString appInstanceIdentifierString = ProtoString.fromString(appInstanceIdentifier);
        // Hyphens are removed before encoding, e.g. "ab-12-cd" becomes "ab12cd". The stripped
        // value is used for both size and write.
        final ProtoString identifierString = identifier == null
                ? null
                : ProtoString.fromString(identifier.replace("-", ""));

        final ProtoString eventLog = eventLogSource.getLogData();
        if (eventLog == null) {
            Fabric.getLogger().d("CrashlyticsCore", "No log data to include with this event.");
        }
        // The log is cleared before anything is written, and also when it held no data.
        eventLogSource.clearLog();

        // Every value that shapes the body is passed here too. A parameter added to
        // writeAppExecution or writeDeviceState needs the same change on the size path.
        final int size = sizeEvent(timestamp, crashType, exception, exceptedThread, exceptedTrace, threads,
                otherTraces, frameCount, metadata, appProcessInfo, orientation, appInstanceIdentifierString,
                identifierString, batteryLevel, batteryVelocity, proximityEnabled, ramSize, diskSize, eventLog);

        cos.g(10, 2);
        cos.k(size);

        cos.a(1, timestamp);
        cos.a(2, ProtoString.fromString(crashType));
        // orientation is written twice: inside the app-execution block and again inside the
        // device-state block.
        writeAppExecution(cos, exception, exceptedThread, exceptedTrace, threads, otherTraces, frameCount,
                appInstanceIdentifierString, identifierString, metadata, appProcessInfo, orientation);
        writeDeviceState(cos, batteryLevel, batteryVelocity, proximityEnabled, orientation, ramSize, diskSize);
        writeOptionalEntry(cos, eventLog);
    }

    private static void writeAppExecution(CodedOutputStream cos, ThrowableSnapshot exception,
                                          Thread exceptedThread, StackTraceElement[] exceptedTrace,
                                          Thread[] threads, List<StackTraceElement[]> otherTraces,
                                          int frameCount, ProtoString appInstanceIdentifier,
                                          ProtoString identifier, Map<String, String> metadata,
                                          ActivityManager.RunningAppProcessInfo appProcessInfo,
                                          int orientation) throws Exception {
        final int appExecutionSize = sizeAppExecution(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier, metadata, appProcessInfo, orientation);

        cos.g(3, 2);
        cos.k(appExecutionSize);

        writeExecutionThreads(cos, exception, exceptedThread, exceptedTrace, threads, otherTraces, frameCount,
                appInstanceIdentifier, identifier);
        // A null or empty map writes no attributes. sizeAppExecution reaches the same total
        // because its loop adds nothing for an empty map.
        if (metadata != null && !metadata.isEmpty()) {
            writeCustomAttributes(cos, metadata);
        }
        if (appProcessInfo != null) {
            // Written only when process info is present. The value is true for any importance
            // other than 100, and sizeAppExecution applies the same test in negated form.
            cos.a(3, appProcessInfo.importance != 100);
        }
        cos.a(4, orientation);
    }

    private static void writeExecutionThreads(CodedOutputStream cos, ThrowableSnapshot exception,
                                              Thread exceptedThread, StackTraceElement[] exceptedTrace,
                                              Thread[] threads, List<StackTraceElement[]> otherTraces,
                                              int frameCount, ProtoString appInstanceIdentifier,
                                              ProtoString identifier) throws Exception {
        final int executionThreadSize = sizeExecutionThreads(exception, exceptedThread, exceptedTrace, threads,
                otherTraces, frameCount, appInstanceIdentifier, identifier);

        cos.g(1, 2);
        cos.k(executionThreadSize);

        // The excepted thread goes first, with importance 4 and every frame flagged. The remaining
        // threads follow with importance 0.
        writeThread(cos, exceptedThread, exceptedTrace, 4, true);
        // threads and otherTraces are paired by index. otherTraces must hold at least
        // threads.length entries, each the trace of the thread at that index.
        for (int i = 0, end = threads.length; i < end; i++) {
            writeThread(cos, threads[i], otherTraces.get(i), 0, false);
        }

        // The top exception starts at nesting level 1, and nested causes are bounded by
        // frameCount.
        writeException(cos, exception, 1, frameCount, 2);

        // A fixed block of two "0" strings and a zero number. sizeDefaultInfo must keep counting
        // exactly these three values.
        cos.g(3, 2);
        cos.k(sizeDefaultInfo());
        cos.a(1, zeroValue);
        cos.a(2, zeroValue);
        cos.a(3, 0L);

        cos.g(4, 2);
        // identifier is optional and skipped when null, as in sizeSessionUser.
        cos.k(sizeSessionUser(appInstanceIdentifier, identifier));
        cos.a(1, 0L);
        cos.a(2, 0L);
        cos.a(3, appInstanceIdentifier);
        if (identifier != null) {
            cos.a(4, identifier);
        }
    }

    private static void writeCustomAttributes(CodedOutputStream cos, Map<String, String> metadata) throws Exception {
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            final int size = sizeCustomAttribute(entry.getKey(), entry.getValue());

            cos.g(2, 2);
            cos.k(size);

            cos.a(1, ProtoString.fromString(entry.getKey()));
            cos.a(2, ProtoString.fromString(entry.getValue() != null ? entry.getValue() : ""));
        }
    }

    /**
     * level counts nesting from 1 for the top throwable. fieldNumber is 2 for the top exception
     * and 6 for each nested cause.
     */
    private static void writeException(CodedOutputStream cos, ThrowableSnapshot throwable, int level, int frameCount,
                                       int fieldNumber) throws Exception {
        final int size = sizeException(throwable, level, frameCount);

        cos.g(fieldNumber, 2);
        cos.k(size);

        cos.a(1, ProtoString.fromString(throwable.type));
        if (throwable.message != null) {
            cos.a(3, ProtoString.fromString(throwable.message));
        }
        final StackTraceElement[] frames = throwable.stackTrace;
        for (StackTraceElement element : frames) {
            // Every frame of the snapshot's already filtered trace is written with crashed set.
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
                cos.a(7, count);
            } else {
                writeException(cos, cause, level + 1, frameCount, 6);
            }
        }
    }

    /**
     * skippedFrames is passed to writeFrame as its crashed flag, so it marks every frame of this
     * thread alike.
     */
    private static void writeThread(CodedOutputStream cos, Thread thread, StackTraceElement[] frames,
                                    int importance, boolean skippedFrames) throws Exception {
        final int size = sizeThread(thread, frames, importance, skippedFrames);

        cos.g(1, 2);
        cos.k(size);

        cos.a(1, ProtoString.fromString(thread.getName()));
        cos.a(2, importance);

        for (StackTraceElement frame : frames) {
            writeFrame(cos, 3, frame, skippedFrames);
        }
    }

    private static void writeFrame(CodedOutputStream cos, int fieldNumber, StackTraceElement frame,
                                   boolean crashed) throws Exception {
        final int size = sizeFrame(frame, crashed);

        cos.g(fieldNumber, 2);
        cos.k(size);

        // Native frames put their line number, clamped at 0, in entry 1. Other frames put 0 there
        // and write a positive line number in entry 4 instead.
        if (frame.isNativeMethod()) {
            cos.a(1, (long) Math.max(frame.getLineNumber(), 0));
        } else {
            cos.a(1, 0L);
        }

        // Class and method names are joined with a dot, e.g. "java.lang.Thread.run".
        cos.a(2, ProtoString.fromString(frame.getClassName() + "." + frame.getMethodName()));
        // File name and line number are optional and skipped when absent, as in sizeFrame.
        if (frame.getFileName() != null) {
            cos.a(3, ProtoString.fromString(frame.getFileName()));
        }
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
            cos.a(4, (long) frame.getLineNumber());
        }
        cos.a(5, crashed ? 4 : 0);
    }

    private static void writeDeviceState(CodedOutputStream cos, Float batteryLevel, int batteryVelocity,
                                         boolean proximityEnabled, int orientation, long ramUsed, long diskUsed)
            throws Exception {
        final int size = sizeDeviceState(batteryLevel, batteryVelocity, proximityEnabled, orientation, ramUsed, diskUsed);

        cos.g(5, 2);
        cos.k(size);

        // Battery level is optional, and a null level leaves out entry 1 here and in
        // sizeDeviceState. Every other entry is always written.
        if (batteryLevel != null) {
            cos.a(1, batteryLevel);
        }

        cos.c(2, batteryVelocity);
        cos.a(3, proximityEnabled);
        cos.a(4, orientation);
        cos.a(5, ramUsed);
        cos.a(6, diskUsed);
    }

    /**
     * Writes nothing at all for a null log, and sizeEvent likewise adds nothing for it.
     */
    private static void writeOptionalEntry(CodedOutputStream cos, ProtoString log) throws Exception {
        if (log != null) {
            final int size = sizeOptionalEntry(log);

            cos.g(6, 2);
            cos.k(size);

            cos.a(1, log);
        }
    }

    /**
     * Each size method mirrors one writer: same entries, same numbers, same optional checks. Any
     * entry changed on one side must change on the other.
     */
    private static int sizeSessionApp(ProtoString version, ProtoString shortVersion, ProtoString buildVersion,
                                      ProtoString source, ProtoString packageName,
                                      int mechanism, ProtoString unity) {
        int size = 0;

        size += CodedOutputStream.b(1, version);
        size += CodedOutputStream.b(2, buildVersion);
        size += CodedOutputStream.b(3, source);

        final int identifierSize = sizeIdentifier(shortVersion);
        size += CodedOutputStream.j(5) + CodedOutputStream.l(identifierSize) + identifierSize;

        size += CodedOutputStream.b(6, packageName);

        if (unity != null) {
            size += CodedOutputStream.b(8, unityValue);
            size += CodedOutputStream.b(9, unity);
        }

        size += CodedOutputStream.e(10, mechanism);

        return size;
    }

    private static int sizeIdentifier(ProtoString source) {
        int size = 0;

        size += CodedOutputStream.b(1, source);

        return size;
    }

    private static int sizeOsInfo(ProtoString version, ProtoString codeName, boolean isJail) {
        int size = 0;

        size += CodedOutputStream.e(1, 3);
        size += CodedOutputStream.b(2, version);
        size += CodedOutputStream.b(3, codeName);
        size += CodedOutputStream.b(4, isJail);

        return size;
    }

    private static int sizeDeviceIdentifier(IdManager.DeviceIdentifierType type, String value) {
        int size = 0;

        size += CodedOutputStream.e(1, type.protobufIndex);
        size += CodedOutputStream.b(2, ProtoString.fromString(value));

        return size;
    }

    /**
     * Parameter names do not match what writeDeviceInfo passes. buildId receives cpuCapabilities,
     * buildVersion the manufacturer and manufacturer the build version.
     */
    private static int sizeDeviceInfo(int coreCount, ProtoString model, ProtoString id, int buildId,
                                      long ramSize, long diskSpace, boolean isJail,
                                      Map<IdManager.DeviceIdentifierType, String> ids, int simulator,
                                      ProtoString buildVersion, ProtoString manufacturer) {
        int size = 0;

        size += CodedOutputStream.b(1, model);
        size += CodedOutputStream.e(3, coreCount);
        size += id == null ? 0 : CodedOutputStream.b(4, id);
        size += CodedOutputStream.d(5, buildId);
        size += CodedOutputStream.b(6, ramSize);
        size += CodedOutputStream.b(7, diskSpace);
        size += CodedOutputStream.b(10, isJail);

        if (ids != null) {
            for (Map.Entry<IdManager.DeviceIdentifierType, String> entry : ids.entrySet()) {
                final int innerSize = sizeDeviceIdentifier(entry.getKey(), entry.getValue());

                size += CodedOutputStream.j(11) + CodedOutputStream.l(innerSize) + innerSize;
            }
        }

        size += CodedOutputStream.d(12, simulator);
        size += buildVersion == null ? 0 : CodedOutputStream.b(13, buildVersion);
        size += manufacturer == null ? 0 : CodedOutputStream.b(14, manufacturer);

        return size;
    }

    /**
     * Sizes the block at the end of writeExecutionThreads: two zero numbers, the app instance
     * identifier and the optional identifier.
     */
    private static int sizeSessionUser(ProtoString appInstanceIdentifier, ProtoString identifier) {
        int size = 0;

        size += CodedOutputStream.b(1, 0L);
        size += CodedOutputStream.b(2, 0L);
        size += CodedOutputStream.b(3, appInstanceIdentifier);
        if (identifier != null) {
            size += CodedOutputStream.b(4, identifier);
        }

        return size;
    }

    /**
     * sessionId receives writeEvent's crashType and is encoded the same way, so its size matches
     * the written string.
     */
    private static int sizeEvent(long timestamp, String sessionId, ThrowableSnapshot exception,
                                 Thread exceptedThread, StackTraceElement[] exceptedTrace, Thread[] threads,
                                 List<StackTraceElement[]> otherTraces, int frameCount,
                                 Map<String, String> metadata, ActivityManager.RunningAppProcessInfo appProcessInfo,
                                 int orientation, ProtoString appInstanceIdentifier, ProtoString identifier,
                                 Float batteryLevel, int batteryVelocity, boolean proximityEnabled,
                                 long ramSize, long diskSize, ProtoString eventLog) {
        int size = 0;

        size += CodedOutputStream.b(1, timestamp);
        size += CodedOutputStream.b(2, ProtoString.fromString(sessionId));

        final int appExecutionSize = sizeAppExecution(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier, metadata, appProcessInfo, orientation);
        size += CodedOutputStream.j(3) + CodedOutputStream.l(appExecutionSize) + appExecutionSize;

        final int deviceStateSize = sizeDeviceState(batteryLevel, batteryVelocity, proximityEnabled, orientation,
                ramSize, diskSize);
        size += CodedOutputStream.j(5) + CodedOutputStream.l(deviceStateSize) + deviceStateSize;

        if (eventLog != null) {
            final int size1 = sizeOptionalEntry(eventLog);
            size += CodedOutputStream.j(6) + CodedOutputStream.l(size1) + size1;
        }

        return size;
    }

    private static int sizeAppExecution(ThrowableSnapshot exception, Thread exceptedThread,
                                        StackTraceElement[] exceptedTrace, Thread[] threads,
                                        List<StackTraceElement[]> otherTraces, int frameCount,
                                        ProtoString appInstanceIdentifier, ProtoString identifier,
                                        Map<String, String> metadata,
                                        ActivityManager.RunningAppProcessInfo appProcessInfo,
                                        int orientation) {
        int size = 0;

        final int executionSize = sizeExecutionThreads(exception, exceptedThread, exceptedTrace, threads, otherTraces,
                frameCount, appInstanceIdentifier, identifier);
        size += CodedOutputStream.j(1) + CodedOutputStream.l(executionSize) + executionSize;
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                final int innerSize = sizeCustomAttribute(entry.getKey(), entry.getValue());
                size += CodedOutputStream.j(2) + CodedOutputStream.l(innerSize) + innerSize;
            }
        }

        if (appProcessInfo != null) {
            size += CodedOutputStream.b(3, !(appProcessInfo.importance == 100));
        }
        size += CodedOutputStream.d(4, orientation);

        return size;
    }

    private static int sizeExecutionThreads(ThrowableSnapshot exception, Thread exceptedThread,
                                            StackTraceElement[] exceptedTrace, Thread[] threads,
                                            List<StackTraceElement[]> otherTraces, int frameCount,
                                            ProtoString appInstanceIdentifier, ProtoString identifier) {
        int size = 0;

        final int threadSize = sizeThread(exceptedThread, exceptedTrace, 4, true);
        size += CodedOutputStream.j(1) + CodedOutputStream.l(threadSize) + threadSize;
        for (int i = 0, end = threads.length; i < end; i++) {
            final int threadSize1 = sizeThread(threads[i], otherTraces.get(i), 0, false);
            size += CodedOutputStream.j(1) + CodedOutputStream.l(threadSize1) + threadSize1;
        }

        final int exceptionSize = sizeException(exception, 1, frameCount);
        size += CodedOutputStream.j(2) + CodedOutputStream.l(exceptionSize) + exceptionSize;

        final int signalSize = sizeDefaultInfo();
        size += CodedOutputStream.j(3) + CodedOutputStream.l(signalSize) + signalSize;

        final int userSize = sizeSessionUser(appInstanceIdentifier, identifier);
        size += CodedOutputStream.j(3) + CodedOutputStream.l(userSize) + userSize;

        return size;
    }

    private static int sizeCustomAttribute(String key, String value) {
        int size = 0;

        size += CodedOutputStream.b(1, ProtoString.fromString(key));
        size += CodedOutputStream.b(2, ProtoString.fromString(value != null ? value : ""));

        return size;
    }

    private static int sizeDeviceState(Float batteryLevel, int batteryVelocity, boolean proximityEnabled, int orientation,
                                       long ramUsed, long diskUsed) {
        int size = 0;

        if (batteryLevel != null) {
            size += CodedOutputStream.b(1, batteryLevel);
        }

        size += CodedOutputStream.f(2, batteryVelocity);
        size += CodedOutputStream.b(3, proximityEnabled);
        size += CodedOutputStream.d(4, orientation);
        size += CodedOutputStream.b(5, ramUsed);
        size += CodedOutputStream.b(6, diskUsed);

        return size;
    }

    private static int sizeOptionalEntry(ProtoString log) {
        int size = 0;

        size += CodedOutputStream.b(1, log);

        return size;
    }

    /**
     * Follows writeException: causes up to level frameCount are sized in full, and any deeper ones
     * add a single count.
     */
    private static int sizeException(ThrowableSnapshot throwable, int level, int frameCount) {
        int size = 0;

        size += CodedOutputStream.b(1, ProtoString.fromString(throwable.type));
        if (throwable.message != null) {
            size += CodedOutputStream.b(3, ProtoString.fromString(throwable.message));
        }
        final StackTraceElement[] frames = throwable.stackTrace;
        for (StackTraceElement element : frames) {
            final int frameSize = sizeFrame(element, true);
            size += CodedOutputStream.j(4) + CodedOutputStream.l(frameSize) + frameSize;
        }
        ThrowableSnapshot cause = throwable.cause;
        if (cause != null) {
            if (level >= frameCount) {
                int count = 0;
                while (cause != null) {
                    cause = cause.cause;
                    count++;
                }
                size += CodedOutputStream.d(7, count);
            } else {
                final int causeSize = sizeException(cause, level + 1, frameCount);
                size += CodedOutputStream.j(6) + CodedOutputStream.l(causeSize) + causeSize;
            }
        }

        return size;
    }

    private static int sizeDefaultInfo() {
        int size = 0;

        size += CodedOutputStream.b(1, zeroValue);
        size += CodedOutputStream.b(2, zeroValue);
        size += CodedOutputStream.b(3, 0L);

        return size;
    }

    private static int sizeFrame(StackTraceElement frame, boolean crashed) {
        int size = 0;

        if (frame.isNativeMethod()) {
            size += CodedOutputStream.b(1, (long) Math.max(frame.getLineNumber(), 0));
        } else {
            size += CodedOutputStream.b(1, 0L);
        }

        size += CodedOutputStream.b(2, ProtoString.fromString(frame.getClassName() + "." + frame.getMethodName()));
        if (frame.getFileName() != null) {
            size += CodedOutputStream.b(3, ProtoString.fromString(frame.getFileName()));
        }
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0) {
            size += CodedOutputStream.b(4, (long) frame.getLineNumber());
        }
        size += CodedOutputStream.d(5, crashed ? 2 : 0);

        return size;
    }

    private static int sizeThread(Thread thread, StackTraceElement[] frames, int importance, boolean skippedFrames) {
        int size = 0;

        size += CodedOutputStream.b(1, ProtoString.fromString(thread.getName()));
        size += CodedOutputStream.d(2, importance);
        for (StackTraceElement frame : frames) {
            final int frameSize = sizeFrame(frame, skippedFrames);
            size += CodedOutputStream.j(3) + CodedOutputStream.l(frameSize) + frameSize;
        }

        return size;
    }

    /**
     * Returns null for null input, so callers can test the result to decide whether an entry is
     * written.
     */
    private static ProtoString wrapNullable(String id) {
        return id == null ? null : ProtoString.fromString(id);
    }
}
