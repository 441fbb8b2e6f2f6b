// Stand-in for the DIPEX library: asks the host adapter for the status and length of its oldest waiting frame.
package ru.p5277.cip.dipex.host.functions;

public class HostFunctGetData extends HostFunct {
	public HostFunctGetData() {
		super(GET_DATA, new byte[0]);
	}
}
