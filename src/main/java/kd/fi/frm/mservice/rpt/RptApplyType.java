/* Application type of a report plug-in entry row (frm_rpt_app.pluginentry.applytype). */
package kd.fi.frm.mservice.rpt;

/**
 * Maps a stored apply-type code to its constant. fromVal accepts either the code or the constant
 * name in any case.
 */
public enum RptApplyType {
    GL_BALANCE("1"), DAP_RELATION("2");

    private final String val;

    RptApplyType(String val) {
        this.val = val;
    }

    public static RptApplyType fromVal(String val) {
        for (RptApplyType t : values()) {
            if (t.val.equals(val) || t.name().equalsIgnoreCase(val)) {
                return t;
            }
        }
        // Unknown or null input returns null, so an == check against a constant is simply false.
        return null;
    }
}
