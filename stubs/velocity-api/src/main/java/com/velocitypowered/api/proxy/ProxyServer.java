package com.velocitypowered.api.proxy;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.ProxyVersion;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface ProxyServer {
    ProxyVersion getVersion();

    ProxyConfig getConfiguration();

    Collection<Player> getAllPlayers();

    Collection<RegisteredServer> getAllServers();

    Optional<Player> getPlayer(UUID uuid);

    CommandManager getCommandManager();
}
