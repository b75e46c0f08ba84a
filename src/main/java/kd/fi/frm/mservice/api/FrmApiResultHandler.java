package kd.fi.frm.mservice.api;

public class FrmApiResultHandler {
}
