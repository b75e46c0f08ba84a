/*
 * The implementation FrmServiceFactory maps IReconConfigCheckService to; like the interface, it has
 * no members.
 */
package kd.fi.frm.mservice.snapshot;

public class ReconConfigCheckServiceImpl implements IReconConfigCheckService {
}
