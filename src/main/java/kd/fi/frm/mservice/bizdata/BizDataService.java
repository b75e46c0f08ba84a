package kd.fi.frm.mservice.bizdata;

public class BizDataService {
}
