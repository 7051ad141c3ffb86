package net.brareria.proxy.libs.websocket.handshake;

/**
 * Builder for a {@link ServerHandshake}
 */
public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {

	/**
	 * Setter for the http status code
	 * 
	 * @param status The status to be set
	 */
	public void setHttpStatus( short status );

	/**
	 * Setter for the http status message.
	 * 
	 * @param message The message of the status
	 */
	public void setHttpStatusMessage( String message );

}
