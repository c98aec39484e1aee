package app.channels;

import e3.l_2;
import t2.q_2;
import w2.d_2;

public interface SendChannel<E> {

    public static final class DefaultImpls {
        // Applies the default argument of close(); bit 0 of the mask means the cause was left out.
        public static boolean close$default(SendChannel sendChannel, Throwable cause, int mask, Object handle) {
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

    void invokeOnClose(l_2<? super Throwable, q_2> handler);

    boolean isClosedForSend();

    Object send(E element, d_2<? super q_2> continuation);

    Object trySend(E element);
}
