/*
 * Second pass over the detail reconciliation's unmatched rows (hand vouchers and hand bills):
 * a bill and a voucher whose amounts cancel under the same assist key are linked after all;
 * their bill ids / voucher ids are returned so the caller can drop them from the caches.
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
                BigDecimal amt = row.getBigDecimal("billamount");
                openBills.put(String.valueOf(amt == null ? null : amt.stripTrailingZeros()), row);
            }
        }
        for (Row row : rows) {
            Long vchId = row.getLong("vchid");
            if (vchId == null || vchId == 0L) {
                continue;
            }
            BigDecimal amt = row.getBigDecimal("glamount");
            Row bill = openBills.remove(String.valueOf(amt == null ? null : amt.stripTrailingZeros()));
            if (bill != null && amt != null) {
                ignore.add(vchId);
                ignore.add(bill.getLong("billid"));
            }
        }
        return ignore;
    }
}
