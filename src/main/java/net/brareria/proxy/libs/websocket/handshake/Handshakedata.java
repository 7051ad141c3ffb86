package net.brareria.proxy.libs.websocket.handshake;

import java.util.Iterator;

/**
 * The interface for representing a Handshake.
 *
 */
public interface Handshakedata {

	/**
	 * Iterates all HTTP fields set for this handshake.
	 * 
	 * @return the http fields
	 */
	public Iterator<String> iterateHttpFields();

	/**
	 * Getter for the content of a handshake.
	 * 
	 * @return Content of the handshake.
	 */
	public byte[] getContent();

	/**
	 * Getter for a handshake field to descriptor.
	 * 
	 * @param name Field descriptor like "Host"
	 * @return descriptor of a http-field
	 */
	public String getFieldValue( String name );

	/**
	 * Check if a given HTTP-Field exists
	 * 
	 * @param name The HTTP-field
	 * @return Whether the HTTP field is set
	 */
	public boolean hasFieldValue(String name);
}
