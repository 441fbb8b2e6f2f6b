// Stand-in for the DIPEX library: the base of a gateway driver, its state and its log.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DBusGateway implements LogHandler {
	private final LogHandler logHandler;
	protected String version;
	protected GatewayHandler handler;
	protected Interface iface;
	protected InterfaceReceiver receiver;
	protected HashMap<Integer, String> params;
	protected AtomicBoolean enabled = new AtomicBoolean(false);
	protected AtomicBoolean receiverLock = new AtomicBoolean(false);
	protected DBus dbus = new DBus();
	
	public DBusGateway(LogHandler _log, long _timeDelta) {
		logHandler = _log;
	}
	
	public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer, String> _params) {
		handler = _handler;
		iface = _iface;
		return EProcResult.OK;
	}
	
	@Override
	public void log(ELogType _type, Object... _args) {
		logHandler.log(_type, _args);
	}
	
	public void disable() {
		enabled.set(false);
	}
}
