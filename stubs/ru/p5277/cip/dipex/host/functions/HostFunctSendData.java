// Stand-in for the DIPEX library: has the host adapter put a DBus frame on the line.
package ru.p5277.cip.dipex.host.functions;

public class HostFunctSendData extends HostFunct {
	public HostFunctSendData(byte[] _data) {
		super(SEND_DATA, _data);
	}
}
