package kd.fi.frm.mservice;

public class ReconciliationResult {
}
