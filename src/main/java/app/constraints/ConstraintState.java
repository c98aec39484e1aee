/*
 * Forms a closed set of constraint outcomes, because the private constructor lets only the nested
 * classes extend it. Unconstrained is one shared instance. ConstraintsNotMet carries an int reason
 * and compares equal by that reason alone.
 */
package app.constraints;

public abstract class ConstraintState {
    private ConstraintState() {}

    public static final class Unconstrained extends ConstraintState {
        public static final Unconstrained INSTANCE = new Unconstrained();

        private Unconstrained() {
            super();
        }
    }

    public static final class ConstraintsNotMet extends ConstraintState {
        private final int reason;

        public ConstraintsNotMet(int reason) {
            super();
            this.reason = reason;
        }

        public final int getReason() {
            return reason;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConstraintsNotMet)) return false;
            ConstraintsNotMet that = (ConstraintsNotMet) o;
            return reason == that.reason;
        }

        @Override
        public int hashCode() {
            // Returning the reason keeps equal objects with equal hashes.
            return reason;
        }

        @Override
        public String toString() {
            return "ConstraintsNotMet(reason=" + reason + ')';
        }
    }
}
