/*
 * Copies a throwable's class name, localized message and filtered stack trace, recursing through
 * getCause so the whole cause chain becomes nested snapshots that share one filter.
 */
package unnamed;

class ThrowableSnapshot {
    public final ThrowableSnapshot cause;
    public final String type;
    public final String message;
    public final StackTraceElement[] stackTrace;

    public ThrowableSnapshot(Throwable throwable, StackTraceFilter filter) {
        message = throwable.getLocalizedMessage();
        type = throwable.getClass().getName();
        stackTrace = filter.filter(throwable.getStackTrace());
        Throwable t = throwable.getCause();
        cause = t != null ? new ThrowableSnapshot(t, filter) : null;
    }
}
