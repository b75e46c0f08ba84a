/*
 * Second pass over the detail reconciliation's unmatched rows (hand vouchers and hand bills):
 * a bill and a voucher of the same account, assist values, direction and amount cancel each
 * other's difference and are linked after all; their bill ids / voucher ids are returned so the
 * caller can drop them from the caches.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

public class ReconDetailRelationRepair {

    public static Set<Long> execute(List<Row> rows) {
        Set<Long> ignore = new HashSet<>();
        Map<String, Row> openBills = new HashMap<>();
        for (Row row : rows) {
            Long billId = row.getLong("billid");
            if (billId != null && billId != 0L) {
                openBills.put(key(row, "bizdc", "billamount"), row);
            }
        }
        for (Row row : rows) {
            Long vchId = row.getLong("vchid");
            if (vchId == null || vchId == 0L) {
                continue;
            }
            Row bill = openBills.remove(key(row, "vchdc", "glamount"));
            if (bill != null && row.getBigDecimal("glamount") != null) {
                ignore.add(vchId);
                ignore.add(bill.getLong("billid"));
            }
        }
        return ignore;
    }

    /** Account, the eight assist values, direction and amount of a bill row or a voucher row. */
    private static String key(Row row, String dcField, String amountField) {
        StringBuilder key = new StringBuilder().append(row.getLong("account"));
        for (int i = 1; i <= 8; i++) {
            key.append('|').append(row.getLong("assist" + i + "_app"));
        }
        BigDecimal amt = row.getBigDecimal(amountField);
        return key.append('|').append(row.getInteger(dcField)).append('|')
                .append(amt == null ? null : amt.stripTrailingZeros()).toString();
    }
}
