/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dlock;

public class DLock {
}
