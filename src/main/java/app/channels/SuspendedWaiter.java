/*
 * Wraps a coroutine Waiter in an immutable holder whose toString shows the wrapped waiter.
 */
package app.channels;

import kotlinx.coroutines.Waiter;

final class SuspendedWaiter {
    public final Waiter waiter;

    public SuspendedWaiter(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
