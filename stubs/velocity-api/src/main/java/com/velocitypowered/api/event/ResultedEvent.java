package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    /** Allowed, or denied with a reason. */
    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() { return ALLOWED; }

        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }

        @Override public boolean isAllowed() { return reason == null; }

        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
