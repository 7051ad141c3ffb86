package net.brareria.proxy.libs.websocket.interfaces;

import javax.net.ssl.SSLEngine;

/**
 * A channel that exposes its SSL engine.
 */
public interface ISSLChannel {

	/**
	 * Lets callers reach the engine, for example to read its SSL session.
	 */
	SSLEngine getSSLEngine();
}
