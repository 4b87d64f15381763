/*
 * Checks that ThrowableSnapshot records a throwable's class name, message and filtered stack
 * trace, then does the same for its cause, ending with a null cause.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ThrowableSnapshotTest {
    @Test
    public void copiesTheCauseChainThroughTheFilter() {
        final Throwable root = new IOException("disk");
        final Throwable top = new IllegalStateException("wrapped", root);
        // Keeps only the first frame, so each level should hold exactly its own first frame, which
        // shows the filter is applied to the cause too.
        final StackTraceFilter firstFrameOnly = elements -> Arrays.copyOf(elements, 1);

        final ThrowableSnapshot snapshot = new ThrowableSnapshot(top, firstFrameOnly);

        assertEquals(IllegalStateException.class.getName(), snapshot.type);
        assertEquals("wrapped", snapshot.message);
        assertArrayEquals(new StackTraceElement[]{top.getStackTrace()[0]}, snapshot.stackTrace);
        assertEquals(IOException.class.getName(), snapshot.cause.type);
        assertEquals("disk", snapshot.cause.message);
        assertArrayEquals(new StackTraceElement[]{root.getStackTrace()[0]}, snapshot.cause.stackTrace);
        assertNull(snapshot.cause.cause);
    }
}
