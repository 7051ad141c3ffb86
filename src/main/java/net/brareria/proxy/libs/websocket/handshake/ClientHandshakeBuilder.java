package net.brareria.proxy.libs.websocket.handshake;

/**
 * For the client side
 */
public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {

	/**
	 * Setter for the resource descriptor.
	 * 
	 * @param resourceDescriptor A resource descriptor represented as string like
	 *                           "/updates"
	 */
	public void setResourceDescriptor( String resourceDescriptor );
}
