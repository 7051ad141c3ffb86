package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface CommandSource extends Audience {
}
