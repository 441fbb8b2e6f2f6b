// Stand-in for the platform's API: the kind of a log entry.
package c5277_interfaces.enums;

public enum ELogType {ERR, INF}
