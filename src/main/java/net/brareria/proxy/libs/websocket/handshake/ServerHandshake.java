package net.brareria.proxy.libs.websocket.handshake;

/**
 * The interface for representing a Server Handshake.
 *
 */
public interface ServerHandshake extends Handshakedata {

	/**
	 * Getter for the http status code.
	 * 
	 * @return the http status code.
	 */
	public short getHttpStatus();

	/**
	 * Getter for the http status message.
	 * 
	 * @return the http status message.
	 */
	public String getHttpStatusMessage();
}
