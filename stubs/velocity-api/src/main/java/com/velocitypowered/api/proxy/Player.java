package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.UUID;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.network.ProtocolVersion;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface Player extends CommandSource {
    UUID getUniqueId();

    String getUsername();

    boolean hasPermission(String permission);

    InetSocketAddress getRemoteAddress();

    ProtocolVersion getProtocolVersion();
}
