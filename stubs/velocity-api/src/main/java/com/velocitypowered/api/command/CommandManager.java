package com.velocitypowered.api.command;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
