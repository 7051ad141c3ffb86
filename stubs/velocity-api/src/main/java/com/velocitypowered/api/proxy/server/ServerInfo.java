package com.velocitypowered.api.proxy.server;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) { this.name = name; }

    public String getName() { return name; }
}
