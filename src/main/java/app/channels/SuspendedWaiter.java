package app.channels;

import m3.c2_2;

final class SuspendedWaiter {
    public final c2_2 waiter;

    public SuspendedWaiter(c2_2 waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
