/*
 * Query service for the latest reconciliation task of an org, app and period; takes and returns JSON.
 */
package kd.fi.frm.mservice.api;

public interface IReconTaskQueryService {
    String queryTask(String param);
}
