package net.brareria.proxy.libs.websocket.protocols;

/**
 * A subprotocol offer; acceptProvidedProtocol says whether a requested name matches it.
 */
public interface IProtocol {
	/** @return get the used subprotocol */
	public String getProvidedProtocol();
	
	public IProtocol copyInstance(); 
	
	public String toString();
	
	/** @param inputProtocol - the requested subprotocol
	 * @return true if matching subprotocol found */
	public boolean acceptProvidedProtocol( String inputProtocol );
	
}
