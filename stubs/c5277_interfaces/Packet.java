// Stand-in for the platform's API: the bytes of an exchange with its result.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

import java.util.Arrays;

public class Packet {
	private byte[] data;
	private EProcResult result;
	protected int seqNum;
	
	public Packet(EProcResult _result) {
		result = _result;
	}
	
	public Packet(byte[] _data) {
		this(_data, _data.length);
	}
	
	public Packet(byte[] _data, int _length) {
		data = Arrays.copyOf(_data, _length);
		result = EProcResult.OK;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getLength() {
		return (null == data) ? 0 : data.length;
	}
	
	public int getSeqNum() {
		return seqNum;
	}
	
	public EProcResult getResult() {
		return result;
	}
	
	public void setResult(EProcResult _result) {
		result = _result;
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(result.name());
		for(int i = 0; i < getLength(); i++)
			text.append(String.format(" %02X", data[i]));
		return text.toString();
	}
}
