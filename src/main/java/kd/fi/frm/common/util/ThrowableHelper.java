package kd.fi.frm.common.util;

public class ThrowableHelper {
}
