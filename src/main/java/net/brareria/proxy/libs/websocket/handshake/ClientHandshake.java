package net.brareria.proxy.libs.websocket.handshake;

/**
 * The interface for representing a Client Handshake
 */
public interface ClientHandshake extends Handshakedata {

	/**
	 * Getter for the resource descriptor
	 * 
	 * @return Resource_Descriptor
	 */
	public String getResourceDescriptor();
}
