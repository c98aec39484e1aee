/*
 * Declares the sending side of a channel: send takes a Continuation, so it suspends, while trySend
 * returns at once. close takes an optional cause, and invokeOnClose registers a handler that
 * receives a Throwable.
 */
package app.channels;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface SendChannel<E> {

    public static final class DefaultImpls {
        // Applies the default argument of close(); bit 0 of the mask means the cause was left out.
        public static boolean close$default(SendChannel sendChannel, Throwable cause, int mask, Object handle) {
            // A non-null handle marks a super call, which this helper rejects, so only the null
            // case reaches close.
            if (handle == null) {
                if ((mask & 1) != 0) {
                    cause = null;
                }
                return sendChannel.close(cause);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
        }
    }

    boolean close(Throwable cause);

    void invokeOnClose(Function1<? super Throwable, Unit> handler);

    boolean isClosedForSend();

    Object send(E element, Continuation<? super Unit> continuation);

    Object trySend(E element);
}
