package kd.fi.frm.mservice.rpt.invoke;

public class RptGlDataQueryService {
}
