// Stand-in for the platform's API: a thread that polls an interface and keeps the replies until
// they are asked for by sequence number.
package c5277_interfaces.listeners;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.Iterator;
import java.util.LinkedList;

// Its fields stay private and it has no log method: either would hide the gateway's in a driver's
// anonymous receiver.
public abstract class InterfaceReceiver {
	private final LogHandler logHandler;
	private final LinkedList<Packet> packets = new LinkedList<Packet>();
	private volatile boolean enabled = true;
	
	public InterfaceReceiver(LogHandler _log, Interface _iface) {
		logHandler = _log;
		Thread thread = new Thread(this::poll);
		thread.setDaemon(true);
		thread.start();
	}
	
	private void poll() {
		while(enabled) {
			try {
				Packet packet = receive(0);
				if( (EProcResult.OK == packet.getResult()) || (EProcResult.PARTIAL == packet.getResult()) ) {
					packet = gotPacket(packet);
					if(null != packet) {
						synchronized(packets) {
							packets.add(packet);
							packets.notifyAll();
						}
					}
				}else {
					Thread.sleep(10);
				}
			}catch(Exception ex) {
				logHandler.log(ELogType.ERR, ex);
			}
		}
	}
	
	public Packet getPacket(int _seqNum, long _timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + _timeout;
		synchronized(packets) {
			while(true) {
				for(Iterator<Packet> iterator = packets.iterator(); iterator.hasNext();) {
					Packet packet = iterator.next();
					if(_seqNum == packet.getSeqNum()) {
						iterator.remove();
						return packet;
					}
				}
				long left = end - System.currentTimeMillis();
				if(0 >= left)
					return null;
				packets.wait(left);
			}
		}
	}
	
	public void disable() {
		enabled = false;
	}
	
	public abstract Packet gotPacket(Packet _packet);
	
	public abstract Packet receive(int _expectedSize);
}
