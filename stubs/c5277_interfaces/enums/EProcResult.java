// Stand-in for the platform's API: the result of an exchange.
package c5277_interfaces.enums;

public enum EProcResult {OK, PARTIAL, TIMEOUT, INVALID_DATA, UNSUPPORTED, FAULT}
