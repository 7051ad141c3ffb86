package com.velocitypowered.api.proxy.config;

import net.kyori.adventure.text.Component;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface ProxyConfig {
    boolean isOnlineMode();

    int getShowMaxPlayers();

    Component getMotd();
}
