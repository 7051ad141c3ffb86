package net.brareria.proxy.libs.websocket.framing;

import net.brareria.proxy.libs.websocket.enums.Opcode;

/**
 * Class to represent a frame
 */
public class ContinuousFrame extends DataFrame {

	/**
	 * CONTINUOUS marks a frame that carries the rest of a fragmented message.
	 */
	public ContinuousFrame() {
		super( Opcode.CONTINUOUS );
	}
}
