package kd.fi.frm.mservice;

public class AssistMappingUtil {
}
