package kd.fi.frm.common.model2;

public class GLAccountConfig2 {
}
