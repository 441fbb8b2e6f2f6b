// Stand-in for the platform's API: the params of gateways and interfaces, keyed by id.
package c5277_interfaces.enums;

public enum EParamType {
	BUS_TYPE, BUS_ADDR, SERIAL_BAUDRATE, SERIAL_DATABIT_QNT, SERIAL_STOPBIT_QNT, SERIAL_PARITY;
	
	public int getId() {
		return ordinal();
	}
}
