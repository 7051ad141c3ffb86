package net.brareria.proxy.libs.websocket.enums;

/**
 * Representation of the handshake states during a WebSocket Server / Client connection
 */
public enum ReadyState {

	/**
	 * The connection has not been established yet.
	 */
	NOT_YET_CONNECTED,

	/**
	 * The connection is open and ready for writing and reading. 
	 * <p>
	 * The handshake was successful.
	 */
	OPEN,

	/**
	 * The connection is being closed.
	 */
	CLOSING,

	/**
	 * The connection was closed or is denied.
	 */
	CLOSED
}
