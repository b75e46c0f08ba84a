/*
 * Names the DAP tracker (bill -> voucher generation records, platform table ai_daptracker); its
 * class name is also the algo key of voucher queries built from tracker relations.
 */
package kd.fi.frm.common.relation;

public class DaptrackerService {
    public static final String ENTITY = "ai_daptracker";
}
