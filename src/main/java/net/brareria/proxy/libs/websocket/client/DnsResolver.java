package net.brareria.proxy.libs.websocket.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/** Pluggable hostname resolution for a WebSocket client endpoint. */
public interface DnsResolver {

	/** @return the address resolved for the given URI */
	public InetAddress resolve( URI uri ) throws UnknownHostException;
}
