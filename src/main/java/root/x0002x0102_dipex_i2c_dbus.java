/*
 * Acts as a bus gateway over a parent interface. init connects the parent at a fixed bus address
 * and, for the DBus bus type, sends a UART setup request. getNextIface hands out child interfaces:
 * each wraps a request in a host send-data packet and gets the reply in one of two ways. Without a
 * receiver it polls get-data itself; with one, it waits for the receiver to hand back the matching
 * packet. The child's communicate and the receiver's receive share receiverLock, so their
 * multi-step host exchanges never interleave. busType, set in init, decides which path connect,
 * receiverInit and init itself take.
 */
package root;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EBusType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.ESerialParity;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;

import ru.p5277.cip.dipex.bus.DBusGateway;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;
import ru.p5277.cip.dipex.host.HostPacket;
import ru.p5277.cip.dipex.host.functions.HostFunctGetData;
import ru.p5277.cip.dipex.host.functions.HostFunctSendData;
import ru.p5277.cip.dipex.host.functions.HostFunctSetUart;

//#uid x0002.x0102
public class x0002x0102_dipex_i2c_dbus extends DBusGateway {
	
	/**
	 * Passed as the first argument to HostFunctSetUart, only on the RS485 path of the child's
	 * connect.
	 */
	private static final int UART_FACTOR = 1000000;
	
	/**
	 * Status code expected in the first byte of every host reply; any other value counts as
	 * failure or as no data.
	 */
	private static final int RESP_OK             = 0x00; 
	private static final int RESP_EMPTY_QUEUE    = 0x03; 
	
	/**
	 * Default timeout in milliseconds. It is added to 400 ms in the polling loop (600 ms in total)
	 * and to 300 ms when waiting on the receiver (500 ms).
	 */
	private static final long TIMEOUT = 200;
	
	//---------------------------------------------------------------------------------------------------------------
	private EBusType busType = EBusType.DBus;
	//---------------------------------------------------------------------------------------------------------------
	
	public x0002x0102_dipex_i2c_dbus(LogHandler _log, long _timeDelta) {
		super(_log, _timeDelta);
		version = "0.1.3";
	}
	
	@Override
	public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer, String> _params) {
		EProcResult result = super.init(_parentInstance, _handler, _iface, _params);
		
		if(null != _params) {
			try {
				// If _params has no BUS_TYPE entry, valueOf(null) throws NullPointerException. The
				// exception is logged and busType keeps its current value, which starts as DBus.
				busType = EBusType.valueOf(_params.get(EParamType.BUS_TYPE.getId()));
			}catch(Exception ex) {
				log(ELogType.ERR, ex);
			}
		}
		
		HashMap<Integer, String> params_ = new HashMap<Integer, String>();
		params_.put(EParamType.BUS_ADDR.getId(), "108");
		
		result = _iface.connect(params_);
		
		if(EProcResult.OK == result) {
			if(EBusType.DBus == busType) {
				try {
					HostPacket reqvPacket = new HostPacket(new HostFunctSetUart());
					
					// Only a reply that arrives (result OK) with a status byte other than RESP_OK
					// turns the result into INVALID_DATA.
					Packet respPacket = iface.communicate(reqvPacket, 1, true);
					
					if( (EProcResult.OK == respPacket.getResult()) && (RESP_OK != (respPacket.getData()[0] & 0x00FF)) )
						result = EProcResult.INVALID_DATA;		
				}catch(Exception ex) {
					log(ELogType.ERR, ex);
				}
			}else if(null != receiver) {
				log(ELogType.INF, "receiver disabled");
				receiver.disable();
				receiver = null;
			}
			
			// These params are stored, and enabled is set, only after the parent connects
			// successfully. The child's RS485 connect reads its serial settings from them.
			params = _params;
			enabled.set(true);
		}
		
		return result;
	}
	
	public Interface getNextIface(Integer _parentIfaceNum, EInterfaceType _eit, Integer _ifaceNum, HashMap<Integer, String> _params) {		
		// Of the arguments, only _params is used. Each call builds a new child, and the child uses
		// the gateway's current receiver and busType.
		Interface next_iface = new Interface(EInterfaceType.DBUS, _params) {

			@Override
			public EProcResult connect(HashMap<Integer, String> l_params) {
				// This stays UNSUPPORTED for any bus type other than RS485 or DBus.
				EProcResult result = EProcResult.UNSUPPORTED;
				
				try {
					if(EBusType.RS485 == busType) {
						//####set baudrate
						
						int baudrate   = Integer.parseInt(params.get(EParamType.SERIAL_BAUDRATE.getId()));
						// A missing or non-numeric setting throws here; the catch below logs it
						// and returns FAULT.
						int databits   = Integer.parseInt(params.get(EParamType.SERIAL_DATABIT_QNT.getId()));
						int stopbits   = Integer.parseInt(params.get(EParamType.SERIAL_STOPBIT_QNT.getId()));
						ESerialParity parity = ESerialParity.valueOf(params.get(EParamType.SERIAL_PARITY.getId()));
						
						HostPacket reqv_bp = new HostPacket(new HostFunctSetUart(UART_FACTOR, baudrate, databits, stopbits, parity));
					
						Packet resp_bp = iface.communicate(reqv_bp, 1, false);
						
						// A transport failure or a non-OK status byte returns UNSUPPORTED right
						// away and skips the catch.
						if( (EProcResult.OK != resp_bp.getResult()) || (RESP_OK != (resp_bp.getData()[0] & 0x00FF)) )
							return EProcResult.UNSUPPORTED;
						
						result = EProcResult.OK;
					}else if(EBusType.DBus == busType) {
						result = EProcResult.OK;
					}	
				}catch(Exception ex) {
					log(ELogType.ERR, ex);
					result = EProcResult.FAULT;
				}	
				
				return result;
			}
			
			@Override
			public Packet communicate(Packet _reqvPacket, int _expectedSize, boolean _silentMode) {
				return communicate(_reqvPacket, _expectedSize, TIMEOUT, _silentMode);
			}

			// synchronized only covers this child instance. Access to the host that other children
			// and the receiver share is guarded by receiverLock.
			public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
				Packet respPacket = new Packet(EProcResult.INVALID_DATA);
				
				try {
					Packet hostRespPacket = null;
					
					// A null request, or one with no data, sends nothing and counts the send as
					// OK, so the call acts as a pure read.
					if( (null != _reqvPacket) && (null != _reqvPacket.getData()) ) {
						
						if(!_silentMode) {
							log(ELogType.INF, "COMMUNICATE SEND", _reqvPacket.toString());
						}
						
						HostPacket reqvPacket = new HostPacket(new HostFunctSendData(_reqvPacket.getData()));
						
						if(null != receiver) {
							synchronized(receiverLock) {
								// The flag is taken with compareAndSet, inside the monitor. This
								// keeps the send from landing between the receiver's get-data
								// status read and its payload read.
								while(!receiverLock.compareAndSet(false, true))
									receiverLock.wait(100);
								
								hostRespPacket = iface.communicate(reqvPacket, 1, false);
								
								receiverLock.set(false);
								receiverLock.notifyAll();
							} 
						}else {	
							hostRespPacket = iface.communicate(reqvPacket, 1, false);
						}
						
						// If the send is not confirmed, respPacket stays INVALID_DATA and no reply
						// is read.
						if( (EProcResult.OK == hostRespPacket.getResult()) && (RESP_OK == (hostRespPacket.getData()[0] & 0x00FF)) ) {
							respPacket.setResult(EProcResult.OK);
						}
					}else {
						respPacket.setResult(EProcResult.OK);							
						if(!_silentMode) {
							log(ELogType.INF, "COMMUNICATE SEND", "SKIP");
						}
					}
					if(EProcResult.OK == respPacket.getResult()) {
						// An expected size of -1 means no reply is wanted, and the OK send result
						// is returned as is.
						if(-1 != _expectedSize) {
							// Reset first, so that a deadline reached with no data returns
							// INVALID_DATA.
							respPacket.setResult(EProcResult.INVALID_DATA);
							
							if(null == receiver) {
								log(ELogType.INF, "COMMUNICATE", "NO LISTENER MODE");	
								
								HostPacket reqvPacket = new HostPacket(new HostFunctGetData());
								
								long timestamp = System.currentTimeMillis();
								// Each get-data poll asks for 2 bytes, a status and a length, and
								// sleeps 10 ms between tries.
								while(System.currentTimeMillis() - timestamp < 400 + _timeout) {
									hostRespPacket = iface.communicate(reqvPacket, 2, true);
									
									// Only RESP_OK means data ready, as in the receiver's receive().
									if( (EProcResult.OK == hostRespPacket.getResult()) && (RESP_OK == (hostRespPacket.getData()[0] & 0x00FF)) ) {
										// A null request reads the 2 header bytes plus the
										// announced length. For example, a length byte of 5 reads
										// 7 bytes, and bytes 2 to 6 become the 5-byte payload.
										hostRespPacket = iface.communicate(null, 2 + (hostRespPacket.getData()[1] & 0x00FF), true);
										
										if(EProcResult.OK == hostRespPacket.getResult()) {	
											byte[] tmp = new byte[hostRespPacket.getLength() - 2];
											
											System.arraycopy(hostRespPacket.getData(), 2, tmp, 0, tmp.length);
											
											respPacket = new Packet(tmp); 
											
											// One complete read ends the loop either way: OK when
											// the payload size matches, PARTIAL otherwise.
											if(_expectedSize == respPacket.getLength()) {
												respPacket.setResult(EProcResult.OK);
												break;
											}else {
												respPacket.setResult(EProcResult.PARTIAL);
												break;
											}
										}else {
											respPacket.setResult(EProcResult.INVALID_DATA);
											break;
										}
									}
									Thread.sleep(10);
								}
							}else {
								// Waits for the packet matching the request's sequence number, or
								// 0 when there is no request.
								respPacket = receiver.getPacket((null == _reqvPacket) ? 0 : _reqvPacket.getSeqNum(), 300 + _timeout);
								
								if(null != respPacket) { 							
									if(EProcResult.PARTIAL == respPacket.getResult()) {
										// PARTIAL becomes OK when the function body length equals
										// _expectedSize, or when there is no body and 0 was
										// expected. For example, expected 4 with a 4-byte body
										// gives OK, while expected 4 with a 3-byte body stays
										// PARTIAL and is logged.
										if( ( (0 == _expectedSize) && (null == ((DBusPacket)respPacket).getFunction().getBody()) ) || ( (null != ((DBusPacket)respPacket).getFunction().getBody()) && (_expectedSize == ((DBusPacket)respPacket).getFunction().getBody().length) ) ) {
											respPacket.setResult(EProcResult.OK);
										}else {
											if(null != ((DBusPacket)respPacket).getFunction().getBody()) {
												log(ELogType.INF, "COMMUNICATE PARTIAL INFO", "expected:" + Integer.toString(_expectedSize) + ", got:" + ((DBusPacket)respPacket).getFunction().getBody().length);
											}else {
												log(ELogType.INF, "COMMUNICATE PARTIAL INFO", "absent function body");
											}
										}
									}
								}else {
									// A null from the receiver becomes an INVALID_DATA DBusPacket,
									// so the caller always gets a packet.
									respPacket = new DBusPacket(EProcResult.INVALID_DATA);
								}
							}
								
							if(!_silentMode) {
								log(ELogType.INF, "COMMUNICATE RECV", respPacket.toString());
							}							
						}else {
							if(!_silentMode) {
								log(ELogType.INF, "COMMUNICATE RECV", "SKIP");
							}
						}
					}			
				}catch(Exception ex) {
					log(ELogType.ERR, toString(), ex);
					// The packet keeps whatever data it already held, and its result is marked
					// FAULT.
					respPacket.setResult(EProcResult.FAULT);
				}
				
				return respPacket;
			}
			
			public EProcResult disconnect() {
				return EProcResult.OK;
			}
			
			@Override
			public String toString() {
				return "!parent iface:" + iface;
			}
		};
		
		// With a receiver present, it becomes the child's handler.
		if(null != receiver)
			next_iface.setHandler(receiver);

		return next_iface;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	//customized receivers 
	
	public void receiverInit() {
		// Only the DBus bus type builds a receiver; for other bus types this method does nothing.
		if(EBusType.DBus == busType) {
			// The old receiver is stopped before a new one replaces it, so only one receiver reads
			// from the host.
			if(null != receiver) {
				log(ELogType.INF, "receiver disabled");		
				receiver.disable();
				receiver = null;
			}
						
			log(ELogType.INF, "receiver enabled");	
			receiver = new InterfaceReceiver(this, iface) {
				
				public Packet gotPacket(Packet _packet) {
					try {
						// Each incoming packet is executed through a new child interface. Any
						// reply is prefixed with 0xF3 and sent to the parent.
						DBusPacket sendPacket = dbus.exec(getNextIface(0, EInterfaceType.DBUS, 0, new HashMap<Integer, String>()), (DBusPacket)_packet, handler);
						
						if(null != sendPacket) {
							byte[] data1 = sendPacket.getData();
							byte[] data2 = new byte[data1.length + 1];
				
							data2[0] = (byte)0xF3; //SEND_DATA						
							System.arraycopy(data1, 0, data2, 1, data1.length);
							
							Packet reqvBp = new Packet(data2, data2.length);
							iface.communicate(reqvBp, 1, false);
						}
						
						// Incoming requests are consumed here (null). Responses are passed back so
						// that a waiting communicate can pick them up by sequence number.
						if(!((DBusPacket)_packet).getFunction().getCode().isResponse()) { //if request
							return null;
						}else {
							return _packet;
						}
					}catch(Exception ex) {
						log(ELogType.ERR, toString(), ex);
					}
					
					return null;
				}

				public Packet receive(int _expectedSize) {
					// The result stays TIMEOUT when the status byte is not RESP_OK, which means no
					// data is waiting.
					DBusPacket respPacket = new DBusPacket(EProcResult.TIMEOUT);
					
					synchronized(receiverLock) {
						while(!receiverLock.compareAndSet(false, true)) {
							try {
								receiverLock.wait(100);
							}catch(Exception e) {
								//do nothing
							}
						} 
						
						try {
							HostPacket reqvPacket = new HostPacket(new HostFunctGetData());
							
							Packet hostRespPacket = iface.communicate(reqvPacket, 2, true);
							
							if( (EProcResult.OK == hostRespPacket.getResult()) && (RESP_OK == (hostRespPacket.getData()[0] & 0x00FF)) ) {
								hostRespPacket = iface.communicate(null, 2 + (hostRespPacket.getData()[1] & 0x00FF), true);
								
								if(EProcResult.OK == hostRespPacket.getResult()) {	
									// The packet is built from offset 2, skipping the status and
									// length bytes.
									respPacket = new DBusPacket(hostRespPacket.getData(), 2);
									
									// The payload length is the total minus the 2 header bytes.
									if(_expectedSize == hostRespPacket.getLength() - 2)
										respPacket.setResult(EProcResult.OK);
									else
										respPacket.setResult(EProcResult.PARTIAL);
								}else {
									respPacket.setResult(EProcResult.INVALID_DATA);
								}
							}
						}catch(Exception ex) {
							log(ELogType.ERR, ex);
							respPacket.setResult(EProcResult.FAULT);
						}	
							
						// Because the catch comes before this line, the flag is released even
						// after an exception.
						receiverLock.set(false);
						receiverLock.notifyAll();
					}
					
					return respPacket;
				}					
			};

			//----------------------------------------------------
							
			DBusPacket packet = new DBusPacket(0xFF, new DBusFunctIdent()); //broadcast address
			
			// Once the receiver is in place, an ident request to address 0xFF is framed with the
			// same 0xF3 prefix as in gotPacket. Any answers then come in through the new receiver.
			byte[] data1 = packet.getData();
			byte[] data2 = new byte[data1.length + 1];
	
			data2[0] = (byte)0xF3; //SEND_DATA						
			System.arraycopy(data1, 0, data2, 1, data1.length);
			
			Packet reqvBp = new Packet(data2, data2.length);
			iface.communicate(reqvBp, 1, false);
		}
	}
	
	@Override
	public void disable() {
		// The receiver is stopped after the base disable and cleared, so later child interfaces
		// fall back to polling.
		super.disable();
		
		if(null != receiver) {
			receiver.disable();
			receiver = null;
		}
	}
}
