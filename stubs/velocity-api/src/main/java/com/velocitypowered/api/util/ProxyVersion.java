package com.velocitypowered.api.util;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public final class ProxyVersion {
    private final String name;
    private final String version;

    public ProxyVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
