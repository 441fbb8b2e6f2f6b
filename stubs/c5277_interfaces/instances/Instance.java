// Stand-in for the platform's API: the instance that loads a driver, only handed on.
package c5277_interfaces.instances;

public class Instance {
}
