/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.ext.fi.gl.closeperiod;

import java.io.Serializable;

/** Registration of a business app with the ledger's account-book service (a gl_bookregister row). */
public class BookRegisterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
