/*
 * One assist-type condition of a plan entry (assist type id and its values).
 */
package kd.fi.frm.common.model.mulassist;

public class MulassistConfigModel implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String assistId;

    public String getAssistId() { return assistId; }
    public void setAssistId(String assistId) { this.assistId = assistId; }

}
