// Stand-in for the platform's API: the parity of a serial line.
package c5277_interfaces.enums;

public enum ESerialParity {NONE, ODD, EVEN}
