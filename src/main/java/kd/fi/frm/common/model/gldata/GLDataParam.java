package kd.fi.frm.common.model.gldata;

public class GLDataParam {
}
