package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface ConsoleCommandSource extends CommandSource {
}
