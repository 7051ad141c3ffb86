/*
 * A control frame whose opcode is fixed to PING at construction.
 */
package net.brareria.proxy.libs.websocket.framing;

import net.brareria.proxy.libs.websocket.enums.Opcode;

public class PingFrame extends ControlFrame {

	public PingFrame() {
		super( Opcode.PING );
	}
}
