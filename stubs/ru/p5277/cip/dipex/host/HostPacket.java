// Stand-in for the DIPEX library: a request to the host adapter, its function's code byte, then its body.
package ru.p5277.cip.dipex.host;

import c5277_interfaces.Packet;

import ru.p5277.cip.dipex.host.functions.HostFunct;

public class HostPacket extends Packet {
	public HostPacket(HostFunct _function) {
		super(frame(_function));
	}
	
	private static byte[] frame(HostFunct _function) {
		byte[] data = new byte[1 + _function.getBody().length];
		data[0] = (byte)_function.getCode();
		System.arraycopy(_function.getBody(), 0, data, 1, _function.getBody().length);
		return data;
	}
}
