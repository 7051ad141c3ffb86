package com.velocitypowered.api.command;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
