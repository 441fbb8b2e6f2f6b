// Stand-in for the platform's API: the kind of an interface.
package c5277_interfaces.enums;

public enum EInterfaceType {DBUS, I2C}
