package net.brareria.proxy.libs.websocket.enums;

/**
 * The side that is involved in a websocket connection. One websocket server accepts multiple incoming websocket clients.
 * <p>
 * Client and server are able to send and receive messages independent of each other. Once a connection is established they are considered to be equal ( follow the specification )
 */
public enum Role {

	/**
	 * Clientside
	 */
	CLIENT,
	/**
	 * Serverside
	 */
	SERVER
}
