// Stand-in for the device: the DIPEX I2C host adapter at its address, with the DBus devices behind it.
package standin;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.cip.dipex.host.functions.HostFunct;

public class DipexHost extends Interface {
	private final int addr;
	public HashMap<Integer, String> devices = new HashMap<Integer, String>();
	public LinkedList<byte[]> queue = new LinkedList<byte[]>();
	public ArrayList<byte[]> sent = new ArrayList<byte[]>();
	public byte[] uart;
	
	public DipexHost(int _addr) {
		super(EInterfaceType.I2C, null);
		addr = _addr;
	}
	
	@Override
	public EProcResult connect(HashMap<Integer, String> _params) {
		return Integer.toString(addr).equals(_params.get(EParamType.BUS_ADDR.getId())) ? EProcResult.OK : EProcResult.TIMEOUT;
	}
	
	@Override
	public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, boolean _silentMode) {
		if(null == _reqvPacket) {
			// A read of _expectedSize bytes: status, length and the oldest waiting frame, which
			// leaves the queue.
			byte[] frame = queue.poll();
			return new Packet(Arrays.copyOf((null == frame) ? new byte[] {0x03, 0} : join(new byte[] {0x00, (byte)frame.length}, frame), _expectedSize));
		}
		byte[] data = _reqvPacket.getData();
		byte[] body = Arrays.copyOfRange(data, 1, data.length);
		switch(data[0] & 0x00FF) {
			case HostFunct.SET_UART:
				// A divisor of 0 can't be set.
				if( (2 <= body.length) && (0 == body[0]) && (0 == body[1]) )
					return new Packet(new byte[] {0x01});
				uart = body;
				break;
			case HostFunct.GET_DATA:
				return new Packet(queue.isEmpty() ? new byte[] {0x03, 0} : new byte[] {0x00, (byte)queue.peek().length});
			case HostFunct.SEND_DATA:
				sent.add(body);
				// Each device that an IDENT request is for, by its address or 0xFF, answers with
				// its ident.
				for(int device : devices.keySet()) {
					if( (0x01 == body[2]) && ( (device == (body[0] & 0x00FF)) || (0xFF == (body[0] & 0x00FF)) ) )
						queue.add(join(new byte[] {(byte)device, body[1], (byte)0x81, (byte)devices.get(device).length()}, devices.get(device).getBytes()));
				}
				break;
			default:
				return new Packet(EProcResult.UNSUPPORTED);
		}
		return new Packet(new byte[] {0x00});
	}
	
	private static byte[] join(byte[] _head, byte[] _tail) {
		byte[] data = Arrays.copyOf(_head, _head.length + _tail.length);
		System.arraycopy(_tail, 0, data, _head.length, _tail.length);
		return data;
	}
}
