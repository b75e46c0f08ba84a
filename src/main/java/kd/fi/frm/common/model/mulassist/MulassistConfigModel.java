package kd.fi.frm.common.model.mulassist;

public class MulassistConfigModel {
}
