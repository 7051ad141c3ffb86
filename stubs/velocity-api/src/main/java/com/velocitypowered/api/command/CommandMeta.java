package com.velocitypowered.api.command;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface CommandMeta {
    String alias();

    interface Builder {
        CommandMeta build();
    }
}
