package com.velocitypowered.api.event;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface EventTask {
    /** Whether the proxy must run it off the event thread. */
    boolean requiresAsync();

    void execute(Runnable done);

    static EventTask async(Runnable task) {
        return new EventTask() {
            @Override public boolean requiresAsync() { return true; }
            @Override public void execute(Runnable done) {
                try {
                    task.run();
                } finally {
                    done.run();
                }
            }
        };
    }
}
