/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterInfo {
}
