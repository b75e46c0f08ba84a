package kd.fi.frm.mservice;

public interface IReconciliationService {
}
