/*
 * One assist-type condition of a plan entry (assist type id and its values).
 */
package kd.fi.frm.common.model.mulassist;

import java.util.*;
import java.math.BigDecimal;

public class MulassistConfigModel implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String assistId;
    private Set<Long> valueIds = new HashSet<>();

    public String getAssistId() { return assistId; }
    public void setAssistId(String assistId) { this.assistId = assistId; }
    public Set<Long> getValueIds() { return valueIds; }
    public void setValueIds(Set<Long> valueIds) { this.valueIds = valueIds; }

}
