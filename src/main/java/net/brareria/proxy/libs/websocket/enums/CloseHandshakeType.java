/*
 * Enumerates three kinds of closing handshake: none, one-way and two-way.
 */
package net.brareria.proxy.libs.websocket.enums;

public enum CloseHandshakeType {
	NONE, ONEWAY, TWOWAY
}
