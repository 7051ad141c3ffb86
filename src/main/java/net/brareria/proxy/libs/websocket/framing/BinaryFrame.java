/*
 * A data frame whose opcode is fixed to BINARY by its constructor.
 */
package net.brareria.proxy.libs.websocket.framing;

import net.brareria.proxy.libs.websocket.enums.Opcode;

public class BinaryFrame extends DataFrame {

	public BinaryFrame() {
		super( Opcode.BINARY );
	}
}
