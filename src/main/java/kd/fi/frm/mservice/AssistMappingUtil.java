/*
 * Assist-dimension helpers for reconciliation: converts business filters (assist key -> serialized
 * id filter) into id-set maps, works out which business assist ids a query must be limited to, and loads an
 * assist mapping (several business assist values combined -> one ledger value). Mappings are read
 * from frm_assistmapping (id, org: a mapping serves its own org) / frm_assistmapping_entry (parentid, seq, bizassistkeys,
 * bizvalues: comma lists in the same order, glvalue); a mapping that cannot be found gives null.
 */
package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.model.AssistMappingModel;

public class AssistMappingUtil {

    /** One id-set map per non-empty business filter; 0 placeholders are dropped. */
    public static List<Map<String, Set<Long>>> acctBizFilterToBizAssistMap(List<Map<String, String>> bizFilterAssistMapList) {
        return ReconciliationParmUtil.getBizAssistSetFromBizFilter(bizFilterAssistMapList);
    }

    /**
     * Fills assistQueryMap with the business assist ids the query is limited to: the union of the
     * filter maps, narrowed by the business assist table and by the requested assist values
     * (JSON object key -> ids) for dimensions without a mapping of the org. Returns false when some dimension
     * ends up with no allowed id, i.e. the query can find nothing.
     */
    public static boolean getAssistQueryMap(Long orgId, Map<String, Long> assistDataMapping, String bizAssistTable,
                                            String assist, List<Map<String, Set<Long>>> bizAssistMapList,
                                            Map<String, Set<Long>> assistQueryMap) {
        if (bizAssistMapList != null) {
            for (Map<String, Set<Long>> m : bizAssistMapList) {
                m.forEach((k, v) -> assistQueryMap.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
            }
        }
        if ((bizAssistTable != null && !bizAssistTable.trim().isEmpty())) {
            narrow(assistQueryMap, ReconciliationUtil.getBizAssistMap(bizAssistTable));
        }
        if ((assist != null && !assist.trim().isEmpty())) {
            Map<String, Set<Long>> requested = new HashMap<>(8);
            try {
                JSONObject json = JSON.parseObject(assist);
                for (String key : json.keySet()) {
                    Long mappingId = assistDataMapping == null ? null : assistDataMapping.get(key);
                    if (mappingId == null || mappingId == 0L || !isOrgMapping(mappingId, orgId)) {
                        Set<Long> ids = ReconciliationUtil.parseIds(String.valueOf(json.get(key)));
                        if (!ids.isEmpty()) {
                            requested.put(key, ids);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // not a key -> ids object: no extra narrowing
            }
            narrow(assistQueryMap, requested);
        }
        for (Set<Long> ids : assistQueryMap.values()) {
            if (ids.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The org's mapping with its business keys ordered by the plan entry's assist index; null if not found. */
    public static AssistMappingModel getAssistMappingInfo(Long mappingId, Long orgId, Map<String, Integer> bizAssistIndexMap) {
        if (!isOrgMapping(mappingId, orgId)) {
            return null;
        }
        AssistMappingModel model = new AssistMappingModel();
        List<String> keys = null;
        for (Map<String, Object> r : DB.query("select bizassistkeys, bizvalues, glvalue from frm_assistmapping_entry"
                + " where parentid = ? order by seq", Arrays.asList(mappingId))) {
            List<String> rowKeys = Arrays.asList(String.valueOf(r.get("bizassistkeys")).split(","));
            String[] values = String.valueOf(r.get("bizvalues")).split(",", -1);
            if (keys == null) {
                keys = rowKeys;
            }
            // values in the order of the plan entry's business assist index
            List<Integer> order = sortedPositions(rowKeys, bizAssistIndexMap);
            String[] ordered = new String[order.size()];
            for (int i = 0; i < order.size(); i++) {
                int p = order.get(i);
                ordered[i] = p < values.length ? values[p].trim() : null;
            }
            Object gl = r.get("glvalue");
            model.getMappingData().add(new Tuple<>(ordered, gl == null ? null : Long.valueOf(gl.toString())));
        }
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                model.getBizAssistIndexMap().add(new Tuple<>(keys.get(i).trim(), i));
            }
        }
        return model;
    }

    /** True when the mapping exists and is one of the org's. */
    private static boolean isOrgMapping(Long mappingId, Long orgId) {
        return mappingId != null && DB.tableExists("frm_assistmapping") && DB.tableExists("frm_assistmapping_entry")
                && !DB.query("select id from frm_assistmapping where id = ? and org = ?", Arrays.asList(mappingId, orgId)).isEmpty();
    }

    private static List<Integer> sortedPositions(List<String> keys, Map<String, Integer> bizAssistIndexMap) {
        List<Integer> pos = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            pos.add(i);
        }
        if (bizAssistIndexMap != null) {
            pos.sort((a, b) -> Integer.compare(bizAssistIndexMap.getOrDefault(keys.get(a).trim(), Integer.MAX_VALUE),
                    bizAssistIndexMap.getOrDefault(keys.get(b).trim(), Integer.MAX_VALUE)));
        }
        return pos;
    }

    private static void narrow(Map<String, Set<Long>> target, Map<String, Set<Long>> limit) {
        if (limit == null) {
            return;
        }
        for (Map.Entry<String, Set<Long>> e : limit.entrySet()) {
            Set<Long> cur = target.get(e.getKey());
            if (cur == null || cur.isEmpty()) {
                target.put(e.getKey(), new HashSet<>(e.getValue()));
            } else {
                cur.retainAll(e.getValue());
            }
        }
    }

}
