/*
 * Stand-in for another app's GL report plug-in, on the host's side of the example: answers the module's
 * GL_BALANCE call (frm_rpt_app plug-in entry, result type ARRAY) with the period's balances of the org and
 * book type on the accounts (and, unless local amounts are asked, the currencies) the call names, summed per
 * currency and, for the assist tabs, per assist value in the slots the call names.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;

public class GlReportPlugin {

    @SuppressWarnings("unchecked")
    public static List<Object[]> query(Map<String, Object> param) {
        Map<String, Integer> slots = (Map<String, Integer>) param.get("assistIndexMap");
        boolean assist = slots != null && !slots.isEmpty();
        Map<String, String> flexKeys = new HashMap<>();
        for (Map<String, Object> r : DB.query("select id, valuesource_number from bos_flex_property", List.of())) {
            flexKeys.put(String.valueOf(r.get("id")), "1." + r.get("valuesource_number"));
        }
        List<Object> args = new ArrayList<>(Arrays.asList(param.get("org"), param.get("bookType"), param.get("period")));
        String where = in("account", (Collection<Object>) param.get("accountIds"), args)
                + (Boolean.TRUE.equals(param.get("localCurrency")) ? "" : in("currency", (Collection<Object>) param.get("currencyIds"), args));
        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        for (Map<String, Object> r : DB.query("select currency, assgrp, assgrp_value, account, beginlocal, debitlocal,"
                + " creditlocal, endlocal from gl_balance where org = ? and booktype = ? and period = ?" + where, args)) {
            Object[] key = new Object[assist ? 9 : 1];
            key[0] = r.get("currency");
            if (assist) {
                Arrays.fill(key, 1, 9, 0L);
                JSON.parseObject((String) r.get("assgrp_value")).forEach((flex, v) -> {
                    Integer slot = slots.get(flexKeys.get(flex));
                    if (slot != null) {
                        key[slot + 1] = ((Number) v).longValue();
                    }
                });
            }
            Object[] row = rows.computeIfAbsent(Arrays.asList(key), k -> {
                Object[] a = Arrays.copyOf(key, key.length + (assist ? 6 : 4));
                Arrays.fill(a, key.length, key.length + 4, BigDecimal.ZERO);
                return a;
            });
            String[] amounts = {"beginlocal", "debitlocal", "creditlocal", "endlocal"};
            for (int i = 0; i < 4; i++) {
                row[key.length + i] = ((BigDecimal) row[key.length + i]).add((BigDecimal) r.get(amounts[i]));
            }
            if (assist) {
                row[key.length + 4] = (row[key.length + 4] == null ? "" : row[key.length + 4] + ",") + r.get("assgrp");
                row[key.length + 5] = String.valueOf(r.get("account"));
            }
        }
        return new ArrayList<>(rows.values());
    }

    /** " and column in (?, ...)" over the ids the call names, or nothing when it names none. */
    private static String in(String column, Collection<Object> ids, List<Object> args) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        args.addAll(ids);
        return " and " + column + " in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    }
}
