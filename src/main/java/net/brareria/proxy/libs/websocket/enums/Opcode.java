package net.brareria.proxy.libs.websocket.enums;

/**
 * The opcodes signal the meaning of a Packet.
 */
public enum Opcode {
	/**
	 * Continuous packet
	 */
	CONTINUOUS,

	/**
	 * Text packet
	 */
	TEXT,

	/**
	 * Binary packet
	 */
	BINARY,

	/**
	 * Ping control packet
	 */
	PING,

	/**
	 * Pong control packet
	 */
	PONG,

	/**
	 * Closing control packet
	 */
	CLOSING
}
