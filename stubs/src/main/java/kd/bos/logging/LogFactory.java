/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.logging;

public class LogFactory {
}
