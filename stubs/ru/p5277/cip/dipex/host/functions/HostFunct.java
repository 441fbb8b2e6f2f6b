// Stand-in for the DIPEX library: a function of the I2C host adapter, its code byte and its body.
package ru.p5277.cip.dipex.host.functions;

public class HostFunct {
	public static final int SET_UART  = 0xF1;
	public static final int GET_DATA  = 0xF2;
	public static final int SEND_DATA = 0xF3;
	
	private final int code;
	private final byte[] body;
	
	public HostFunct(int _code, byte[] _body) {
		code = _code;
		body = _body;
	}
	
	public int getCode() {
		return code;
	}
	
	public byte[] getBody() {
		return body;
	}
}
