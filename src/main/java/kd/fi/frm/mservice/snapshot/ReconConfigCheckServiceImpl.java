/*
 * Registered implementation of IReconConfigCheckService (no operations are called yet).
 */
package kd.fi.frm.mservice.snapshot;

public class ReconConfigCheckServiceImpl implements IReconConfigCheckService {
}
