package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public final class LoginEvent implements ResultedEvent<ResultedEvent.ComponentResult> {
    private final Player player;
    private volatile ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override public ComponentResult getResult() { return result; }

    @Override public void setResult(ComponentResult result) { this.result = result; }
}
