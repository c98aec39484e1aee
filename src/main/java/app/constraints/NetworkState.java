/*
 * Immutable value holding a network's connected, validated, metered and not-roaming flags, with
 * equality and hashing over all four.
 */
package app.constraints;

public final class NetworkState {
    private final boolean isConnected;

    private final boolean isValidated;

    private final boolean isMetered;

    /**
     * Stored in the negative sense, so true means the network is not roaming.
     */
    private final boolean isNotRoaming;

    public NetworkState(boolean isConnected, boolean isValidated,
                        boolean isMetered, boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    public final boolean isConnected() {
        return isConnected;
    }

    public final boolean isMetered() {
        return isMetered;
    }

    public final boolean isNotRoaming() {
        return isNotRoaming;
    }

    public final boolean isValidated() {
        return isValidated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkState)) return false;
        NetworkState state = (NetworkState) o;
        return isConnected == state.isConnected
                && isValidated == state.isValidated
                && isMetered == state.isMetered
                && isNotRoaming == state.isNotRoaming;
    }

    @Override
    public int hashCode() {
        // Each flag counts as 0 or 1 and is folded in with multiplier 31. All four true gives
        // ((1*31+1)*31+1)*31+1 = 30784.
        int result = isConnected ? 1 : 0;
        result = result * 31 + (isValidated ? 1 : 0);
        result = result * 31 + (isMetered ? 1 : 0);
        result = result * 31 + (isNotRoaming ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NetworkState(isConnected=" + isConnected
                + ", isValidated=" + isValidated
                + ", isMetered=" + isMetered
                + ", isNotRoaming=" + isNotRoaming + ')';
    }
}
