// Stand-in for the DIPEX library: a DBus function, its code and its body.
package ru.p5277.cip.dipex.bus.functions;

public class DBusFunct {
	private final Code code;
	private final byte[] body;
	
	public DBusFunct(int _code, byte[] _body) {
		code = new Code(_code);
		body = _body;
	}
	
	public Code getCode() {
		return code;
	}
	
	public byte[] getBody() {
		return body;
	}
	
	public static class Code {
		private final int value;
		
		Code(int _value) {
			value = _value;
		}
		
		public int getValue() {
			return value;
		}
		
		// A response carries the request's code with bit 0x80 set.
		public boolean isResponse() {
			return 0 != (value & 0x80);
		}
	}
}
