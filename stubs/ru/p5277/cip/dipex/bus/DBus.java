// Stand-in for the DIPEX library: handles the DBus frames that arrive unasked.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.interfaces.Interface;

import ru.p5277.cip.dipex.bus.functions.DBusFunct;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;

public class DBus {
	// An IDENT response reports the device to the handler; an IDENT request from a device is
	// answered with an empty IDENT response of the same sequence number. Nothing else is answered.
	public DBusPacket exec(Interface _iface, DBusPacket _packet, GatewayHandler _handler) {
		DBusFunct function = _packet.getFunction();
		if(DBusFunctIdent.CODE == (function.getCode().getValue() & 0x7F)) {
			if(function.getCode().isResponse()) {
				_handler.deviceFound(_iface, _packet.getAddr(), function.getBody());
			}else {
				return new DBusPacket(DBusPacket.frame(_packet.getAddr(), _packet.getSeqNum(), new DBusFunct(0x80 | DBusFunctIdent.CODE, null)), 0);
			}
		}
		return null;
	}
}
