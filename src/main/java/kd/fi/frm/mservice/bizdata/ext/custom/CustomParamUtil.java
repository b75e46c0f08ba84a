package kd.fi.frm.mservice.bizdata.ext.custom;

public class CustomParamUtil {
}
