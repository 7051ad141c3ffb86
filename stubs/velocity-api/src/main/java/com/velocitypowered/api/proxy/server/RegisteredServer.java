package com.velocitypowered.api.proxy.server;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import com.velocitypowered.api.proxy.Player;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    CompletableFuture<ServerPing> ping();
}
