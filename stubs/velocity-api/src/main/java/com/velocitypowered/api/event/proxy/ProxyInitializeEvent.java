package com.velocitypowered.api.event.proxy;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public final class ProxyInitializeEvent {
}
