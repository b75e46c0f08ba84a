package kd.fi.frm.common.cache.frm;

public class AppCacheHelper {
}
