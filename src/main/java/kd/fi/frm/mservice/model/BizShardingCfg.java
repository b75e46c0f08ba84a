package kd.fi.frm.mservice.model;

public class BizShardingCfg {
}
