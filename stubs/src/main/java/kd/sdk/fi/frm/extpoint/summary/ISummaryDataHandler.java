/* Stand-in for the host platform: only the members this module calls. */
package kd.sdk.fi.frm.extpoint.summary;

public interface ISummaryDataHandler {
}
