/*
 * Drives the gateway against a DipexHost at I2C address 108 with devices 1 and 2 behind it, and
 * checks each result code. Every test calls init first, because init fills the host's devices and
 * also hands the gateway its params. getNextIface then gives the DBus child, whose connect and
 * communicate go through the host. Tests that call receiverInit start a polling thread, so they
 * sleep to let it run. They lock the host, the same lock its communicate takes, before touching
 * its queue or sent list.
 */
package root;

import static org.junit.Assert.*;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;
import standin.DipexHost;
import standin.Main;

public class x0002x0102_dipex_i2c_dbusTest {
	private final ArrayList<ELogType> logged = new ArrayList<ELogType>();
	private final ConcurrentHashMap<Integer, String> found = new ConcurrentHashMap<Integer, String>();
	/**
	 * Keeps only the type of each log entry, which is enough for the ERR check in the first test.
	 */
	private final x0002x0102_dipex_i2c_dbus gateway = new x0002x0102_dipex_i2c_dbus((_type, _args) -> logged.add(_type), 0);
	/**
	 * Not final: the first test swaps in a host at 109 to see init fail.
	 */
	private DipexHost host = new DipexHost(108);
	
	// The platform's part: the adapter with two devices, then init with params given as NAME=VALUE.
	private EProcResult init(String... _params) {
		host.devices.put(1, "RELAY");
		host.devices.put(2, "METER-7");
		// Reuses one gateway on each call, so connectSetsRs485Uart expects a later init to change
		// what an already made child connects with.
		return gateway.init(new Instance(), (_iface, _addr, _ident) -> found.put(_addr, new String(_ident)), host, Main.params(_params));
	}
	
	private Interface child() {
		return gateway.getNextIface(0, EInterfaceType.DBUS, 0, new HashMap<Integer, String>());
	}
	
	@Test
	public void initConnectsAndRestoresDbusUart() {
		assertEquals(EProcResult.OK, init());
		// An empty SET_UART body is what DipexHost stores when its UART is put back to the DBus
		// line settings.
		assertArrayEquals(new byte[0], host.uart);
		assertTrue(logged.contains(ELogType.ERR));
		host = new DipexHost(109);
		// Address 109 doesn't answer connect, so no SET_UART reaches the host and uart stays null.
		assertEquals(EProcResult.TIMEOUT, init());
		assertNull(host.uart);
	}
	
	@Test
	public void connectSetsRs485Uart() {
		init("BUS_TYPE=RS485", "SERIAL_BAUDRATE=9600", "SERIAL_DATABIT_QNT=8", "SERIAL_STOPBIT_QNT=1", "SERIAL_PARITY=EVEN");
		Interface child = child();
		assertEquals(EProcResult.OK, child.connect(null));
		// 9600 baud gives divisor 104, sent as high byte 0 and low byte 104, then 8 data bits, 1
		// stop bit and EVEN as ordinal 2.
		assertArrayEquals(new byte[] {0, 104, 8, 1, 2}, host.uart);
		init("BUS_TYPE=RS485", "SERIAL_BAUDRATE=2000000", "SERIAL_DATABIT_QNT=8", "SERIAL_STOPBIT_QNT=1", "SERIAL_PARITY=EVEN");
		// Since factor / 9600 is 104, the factor is below 2000000, so this rate gives divisor 0,
		// which DipexHost refuses with status 0x01.
		assertEquals(EProcResult.UNSUPPORTED, child.connect(null));
		init("BUS_TYPE=RS485");
		assertEquals(EProcResult.FAULT, child.connect(null));
	}
	
	@Test
	public void communicatePollsAdapterWithoutReceiver() {
		init();
		// Without a receiver the expected size covers the whole frame: 4 header bytes plus the 5
		// of RELAY.
		Packet reply = child().communicate(new DBusPacket(1, new DBusFunctIdent()), 9, false);
		assertEquals(EProcResult.OK, reply.getResult());
		assertEquals("RELAY", new String(reply.getData(), 4, 5));
		// METER-7 makes an 11-byte frame, more than the 9 bytes asked for.
		assertEquals(EProcResult.PARTIAL, child().communicate(new DBusPacket(2, new DBusFunctIdent()), 9, false).getResult());
		// No device answers address 3, so the host reports status 0x03 with nothing waiting.
		assertEquals(EProcResult.INVALID_DATA, child().communicate(new DBusPacket(3, new DBusFunctIdent()), 9, false).getResult());
	}
	
	@Test
	public void communicateMatchesReplyBySeqNumWithReceiver() {
		init();
		gateway.receiverInit();
		DBusPacket request = new DBusPacket(2, new DBusFunctIdent());
		// With a receiver the size 7 is the ident alone, the length of METER-7.
		Packet reply = child().communicate(request, 7, false);
		assertEquals(EProcResult.OK, reply.getResult());
		assertEquals(request.getSeqNum(), reply.getSeqNum());
		assertEquals("METER-7", new String(((DBusPacket)reply).getFunction().getBody()));
		assertEquals(EProcResult.INVALID_DATA, child().communicate(new DBusPacket(3, new DBusFunctIdent()), 7, false).getResult());
		// A null request sends nothing and waits for unsolicited data.
		synchronized(host) {
			// Address 1, sequence 0, code 0x82 and no body.
			host.queue.add(new byte[] {1, 0, (byte)0x82, 0});
		}
		assertEquals(EProcResult.OK, child().communicate(null, 0, false).getResult());
	}
	
	@Test
	public void receiverFindsDevicesAndAnswersIdent() throws Exception {
		init();
		gateway.receiverInit();
		// Gives the receiver time to poll both IDENT replies.
		Thread.sleep(200);
		assertEquals("RELAY", found.get(1));
		assertEquals("METER-7", found.get(2));
		synchronized(host) {
			// An IDENT request from device 2 with sequence 0x40, which DBus.exec answers with code
			// 0x81 and the same sequence number.
			host.queue.add(new byte[] {2, 0x40, 0x01, 0});
		}
		Thread.sleep(200);
		synchronized(host) {
			assertArrayEquals(new byte[] {2, 0x40, (byte)0x81, 0}, host.sent.get(host.sent.size() - 1));
		}
	}
	
	@Test
	public void disableStopsReceiver() throws Exception {
		init();
		gateway.receiverInit();
		Thread.sleep(200);
		gateway.disable();
		// Lets the poll loop see the cleared flag before the frame is queued.
		Thread.sleep(100);
		synchronized(host) {
			host.queue.add(new byte[] {1, 0x41, 0x01, 0});
		}
		Thread.sleep(200);
		synchronized(host) {
			// The frame is still queued, so nothing polled the host after disable.
			assertEquals(1, host.queue.size());
		}
	}
}
