/*
 * Accounts and assist dimensions of an assist-tab GL query.
 */
package kd.fi.frm.common.model2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GLAccountConfig2 implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty; as with the other collections here, setters keep the caller's object, so later
     * changes by the caller show through.
     */
    private Set<Long> accountIds = new HashSet<>();
    private Set<String> flexfields = new HashSet<>();
    /**
     * Maps a string key to a set of ids; hasAssistValueRange tests only this map's keys, not the
     * sizes of their sets.
     */
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();
    private Set<String> asstTypeflexIds = new HashSet<>();
    /**
     * Defaults to false until setIgnoreEmpty(true).
     */
    private boolean ignoreEmpty;

    public Set<Long> getAccountIds() { return accountIds; }
    public void setAccountIds(Set<Long> accountIds) { this.accountIds = accountIds; }
    public void setFlexfields(Set<String> flexfields) { this.flexfields = flexfields; }
    public Map<String, Set<Long>> getAssistValueRange() { return assistValueRange; }
    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) { this.assistValueRange = assistValueRange; }
    public Set<String> getAsstTypeflexIds() { return asstTypeflexIds; }
    public void setAsstTypeflexIds(Set<String> asstTypeflexIds) { this.asstTypeflexIds = asstTypeflexIds; }
    public boolean isIgnoreEmpty() { return ignoreEmpty; }
    public void setIgnoreEmpty(boolean ignoreEmpty) { this.ignoreEmpty = ignoreEmpty; }
    /**
     * False when the map is null (after setAssistValueRange(null)) or has no keys; true once any
     * key exists, even with an empty set, e.g. {"k": []} gives true.
     */
    public boolean hasAssistValueRange() { return assistValueRange != null && !assistValueRange.isEmpty(); }
}
