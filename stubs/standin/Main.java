// Stand-in for the platform that loads the driver: starts it once on a DipexHost with two devices.
package standin;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

import root.x0002x0102_dipex_i2c_dbus;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;

public class Main {
	// Gateway params given as NAME=VALUE, with NAME from EParamType.
	public static HashMap<Integer, String> params(String... _args) {
		HashMap<Integer, String> params = new HashMap<Integer, String>();
		for(String arg : _args) {
			String[] pair = arg.split("=", 2);
			params.put(EParamType.valueOf(pair[0]).getId(), pair[1]);
		}
		return params;
	}
	
	public static void main(String[] _args) throws Exception {
		HashMap<Integer, String> params = params(_args);
		DipexHost host = new DipexHost(108);
		host.devices.put(1, "RELAY-1");
		host.devices.put(2, "METER-22");
		x0002x0102_dipex_i2c_dbus gateway = new x0002x0102_dipex_i2c_dbus((_type, _values) -> System.out.println(_type + " " + Arrays.toString(_values)), 0);
		System.out.println("init: " + gateway.init(new Instance(), (_iface, _addr, _ident) -> System.out.println("found: device " + _addr + ", ident " + new String(_ident)), host, params));
		gateway.receiverInit();
		Thread.sleep(200);
		Interface child = gateway.getNextIface(0, EInterfaceType.DBUS, 0, new HashMap<Integer, String>());
		System.out.println("connect: " + child.connect(params));
		// Without a receiver the driver measures the whole frame, 4 bytes more than the ident.
		int frameSize = "RS485".equals(params.get(EParamType.BUS_TYPE.getId())) ? 4 : 0;
		for(int addr : host.devices.keySet())
			System.out.println("device " + addr + ": " + child.communicate(new DBusPacket(addr, new DBusFunctIdent()), frameSize + host.devices.get(addr).length(), true));
		gateway.disable();
	}
}
