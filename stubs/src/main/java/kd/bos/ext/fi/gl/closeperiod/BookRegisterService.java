/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/** Account-book registrations, read from table gl_bookregister (bizapp = app number, bookentity). */
public class BookRegisterService {
    /** The app's registration, or null when the app number is not registered. */
    public static BookRegisterInfo queryByBizApp(String appNumber) {
        List<Map<String, Object>> rows = DB.query("select bizapp from gl_bookregister where bizapp = ?", List.of(String.valueOf(appNumber)));
        return rows.isEmpty() ? null : new BookRegisterInfo();
    }
}
