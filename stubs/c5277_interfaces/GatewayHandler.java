// Stand-in for the platform's API: what a gateway tells of the devices it finds.
package c5277_interfaces;

import c5277_interfaces.interfaces.Interface;

public interface GatewayHandler {
	void deviceFound(Interface _iface, int _addr, byte[] _ident);
}
