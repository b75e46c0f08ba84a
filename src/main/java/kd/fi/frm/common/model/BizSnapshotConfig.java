/*
 * Snapshot switches of one reconciliation run: whether opening balances must always come from
 * the data rules, whether they are taken from a saved business balance snapshot, and whether
 * the business rows of a passing run are saved as a new snapshot.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

public class BizSnapshotConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean forceUseRule;
    private boolean useSnapshot;
    private boolean saveSnapshot;

    public boolean isForceUseRule() {
        return forceUseRule;
    }

    public void setForceUseRule(boolean forceUseRule) {
        this.forceUseRule = forceUseRule;
    }

    public boolean isUseSnapshot() {
        return useSnapshot;
    }

    public void setUseSnapshot(boolean useSnapshot) {
        this.useSnapshot = useSnapshot;
    }

    public boolean isSaveSnapshot() {
        return saveSnapshot;
    }

    public void setSaveSnapshot(boolean saveSnapshot) {
        this.saveSnapshot = saveSnapshot;
    }
}
