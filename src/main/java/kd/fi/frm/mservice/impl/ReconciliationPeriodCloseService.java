package kd.fi.frm.mservice.impl;

public class ReconciliationPeriodCloseService {
}
