/*
 * Why a business-period snapshot was disabled: the business period was re-opened (anti-close),
 * or a newer snapshot of the same plan entry and period was enabled in its place.
 */
package kd.fi.frm.mservice.snapshot;

public enum DisableReasonEnum {
    ANTICLOSEPERIOD,
    REPLACED
}
