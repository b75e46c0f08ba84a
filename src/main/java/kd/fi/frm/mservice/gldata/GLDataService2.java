package kd.fi.frm.mservice.gldata;

public class GLDataService2 {
}
