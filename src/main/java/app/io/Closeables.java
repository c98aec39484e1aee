/*
 * Closes a resource while coordinating with an exception that may already be in flight. With no
 * pending exception, a close failure propagates; otherwise the failure is attached to the pending
 * exception as suppressed.
 */
package app.io;

import java.io.Closeable;

import kotlin.ExceptionsKt;

public final class Closeables {
    public static final void closeSuppressed(Closeable closeable, Throwable exception) {
        try {
            if (closeable != null) {
                if (exception == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable e) {
                        ExceptionsKt.addSuppressed(exception, e);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked close failures leave without a throws clause; sneakyThrow never actually
            // returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
