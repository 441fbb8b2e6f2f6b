// Stand-in for the platform's API: a link that a driver connects and exchanges packets over.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;

// Its fields stay private: a visible one would hide the gateway's of the same name in a driver's
// anonymous interface.
public abstract class Interface {
	private InterfaceReceiver handler;
	
	public Interface(EInterfaceType _type, HashMap<Integer, String> _params) {
	}
	
	public abstract EProcResult connect(HashMap<Integer, String> _params);
	
	// A null request only reads _expectedSize bytes.
	public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, boolean _silentMode);
	
	public void setHandler(InterfaceReceiver _receiver) {
		handler = _receiver;
	}
}
