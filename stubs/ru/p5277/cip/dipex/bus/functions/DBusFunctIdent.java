// Stand-in for the DIPEX library: the DBus IDENT request, which a device answers with its ident.
package ru.p5277.cip.dipex.bus.functions;

public class DBusFunctIdent extends DBusFunct {
	public static final int CODE = 0x01;
	
	public DBusFunctIdent() {
		super(CODE, null);
	}
}
