// Stand-in for the DIPEX library: a DBus frame, made of addr, seqNum, code, length and length body bytes.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import java.util.Arrays;

import ru.p5277.cip.dipex.bus.functions.DBusFunct;

public class DBusPacket extends Packet {
	private static int lastSeqNum = 0;
	
	private int addr;
	private DBusFunct function;
	
	public DBusPacket(EProcResult _result) {
		super(_result);
	}
	
	// Parses the frame that starts at _offset; the packet's data is that frame alone.
	public DBusPacket(byte[] _data, int _offset) {
		super(Arrays.copyOfRange(_data, _offset, _offset + 4 + (_data[_offset + 3] & 0x00FF)));
		byte[] frame = getData();
		addr = frame[0] & 0x00FF;
		seqNum = frame[1] & 0x00FF;
		function = new DBusFunct(frame[2] & 0x00FF, (4 == frame.length) ? null : Arrays.copyOfRange(frame, 4, frame.length));
	}
	
	public DBusPacket(int _addr, DBusFunct _function) {
		this(frame(_addr, nextSeqNum(), _function), 0);
	}
	
	static byte[] frame(int _addr, int _seqNum, DBusFunct _function) {
		byte[] body = (null == _function.getBody()) ? new byte[0] : _function.getBody();
		byte[] frame = new byte[4 + body.length];
		frame[0] = (byte)_addr;
		frame[1] = (byte)_seqNum;
		frame[2] = (byte)_function.getCode().getValue();
		frame[3] = (byte)body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		return frame;
	}
	
	// Sequence numbers run from 1 to 255, then wrap.
	private static synchronized int nextSeqNum() {
		lastSeqNum = lastSeqNum % 255 + 1;
		return lastSeqNum;
	}
	
	public int getAddr() {
		return addr;
	}
	
	public DBusFunct getFunction() {
		return function;
	}
}
