package unnamed;

import com.google.protobuf.ByteString;

/**
 * The log kept for the next event. ProtobufReportWriter.writeEvent takes its data and then clears
 * it.
 */
interface EventLogSource {
    /** Returns the log to include with the event, or null when there is none. */
    ByteString getLogData();

    void clearLog();
}
