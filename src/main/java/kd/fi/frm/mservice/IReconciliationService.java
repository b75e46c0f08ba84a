/*
 * One reconciliation run (init or period close) over the parameter model it was built with.
 */
package kd.fi.frm.mservice;

public interface IReconciliationService {
    void execute();
}
