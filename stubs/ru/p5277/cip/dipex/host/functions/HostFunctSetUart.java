// Stand-in for the DIPEX library: sets the host adapter's UART.
package ru.p5277.cip.dipex.host.functions;

import c5277_interfaces.enums.ESerialParity;

public class HostFunctSetUart extends HostFunct {
	// An empty body puts the UART back to the DBus line settings.
	public HostFunctSetUart() {
		super(SET_UART, new byte[0]);
	}
	
	// The adapter divides its _factor by the divisor to get the baud rate.
	public HostFunctSetUart(int _factor, int _baudrate, int _databits, int _stopbits, ESerialParity _parity) {
		super(SET_UART, new byte[] {(byte)((_factor / _baudrate) >> 8), (byte)(_factor / _baudrate), (byte)_databits, (byte)_stopbits, (byte)_parity.ordinal()});
	}
}
