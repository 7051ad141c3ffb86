package net.brareria.proxy.libs.websocket.enums;

/**
 * Result of checking a handshake against a draft; only two outcomes.
 */
public enum HandshakeState {
	/**
	 * Handshake matched this Draft successfully
	 */
	MATCHED,
	/**
	 * Handshake does not match this Draft
	 */
	NOT_MATCHED
}
