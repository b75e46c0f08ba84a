package kd.fi.frm.common.relation;

public class DaptrackerService {
}
