/*
 * Turns a throwable's stack trace into the frames ThrowableSnapshot stores.
 */
package unnamed;

interface StackTraceFilter {
    StackTraceElement[] filter(StackTraceElement[] elements);
}
