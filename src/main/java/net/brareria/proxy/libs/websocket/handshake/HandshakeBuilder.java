package net.brareria.proxy.libs.websocket.handshake;

/**
 * The interface for building a Handshake
 *
 */
public interface HandshakeBuilder extends Handshakedata {

	/**
	 * Sets the content of a Handshake.
	 * 
	 * @param content Bytes representing the content of the handshake.
	 */
	public void setContent( byte[] content );

	/**
	 * Sets a field to value.
	 */
	public void put( String name, String value );
}
