package com.velocitypowered.api.network;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public enum ProtocolVersion {
    UNKNOWN, MINECRAFT_1_8, MINECRAFT_1_19, MINECRAFT_1_19_1, MINECRAFT_1_21;

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
