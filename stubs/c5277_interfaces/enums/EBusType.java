// Stand-in for the platform's API: the line behind a gateway.
package c5277_interfaces.enums;

public enum EBusType {DBus, RS485}
