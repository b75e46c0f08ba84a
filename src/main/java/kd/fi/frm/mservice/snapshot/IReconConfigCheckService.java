/*
 * Service interface, registered in FrmServiceFactory, for checking reconciliation configuration
 * changes that invalidate snapshots. It declares no members: the comparison is ReconConfigCheckHelper's.
 */
package kd.fi.frm.mservice.snapshot;

public interface IReconConfigCheckService {
}
