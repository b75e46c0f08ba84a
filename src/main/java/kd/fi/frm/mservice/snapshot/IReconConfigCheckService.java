/*
 * Service slot (registered in FrmServiceFactory) for checking reconciliation configuration changes
 * that invalidate snapshots; ReconConfigCheckHelper holds the comparison logic. No member is called yet.
 */
package kd.fi.frm.mservice.snapshot;

public interface IReconConfigCheckService {
}
