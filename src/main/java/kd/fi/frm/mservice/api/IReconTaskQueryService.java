package kd.fi.frm.mservice.api;

public interface IReconTaskQueryService {
}
