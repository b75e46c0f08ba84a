/*
 * Source of bill-to-voucher relations: DAP (the voucher generation tracker, platform table
 * ai_daptracker) or BOTP (bill conversion links).
 */
package kd.fi.frm.common.relation;

public enum RelationTypeEnum {
    DAP,
    BOTP
}
