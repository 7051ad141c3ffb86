package net.brareria.proxy.libs.websocket.exceptions;

/**
 * Unchecked, so methods using a connection that isn't open can throw it undeclared.
 */
public class WebsocketNotConnectedException extends RuntimeException {

	private static final long serialVersionUID = -785314021592982715L;

	/**
	 * Thrown when you use a invalid websocket connection.
	 */
	public WebsocketNotConnectedException() {}
}
