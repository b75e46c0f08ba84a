package kd.fi.frm.mservice.algo;

public class DistinctConcatAggFunction {
}
