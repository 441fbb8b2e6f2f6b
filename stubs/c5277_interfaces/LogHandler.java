// Stand-in for the platform's API: where a driver logs.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler {
	void log(ELogType _type, Object... _args);
}
