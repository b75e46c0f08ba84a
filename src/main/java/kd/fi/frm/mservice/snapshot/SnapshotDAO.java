/*
 * ISnapshotDAO over the shared DB connection. bizorgids is kept as ",id1,id2," and the assist
 * layout as JSON; rows go to frm_bizperiodsnapshot_row (parentid -> header id).
 */
package kd.fi.frm.mservice.snapshot;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.fi.frm.common.task.TaskDao;

/**
 * Writes a snapshot as one header row plus one child row per SnapshotRow; the child rows point to
 * the header through parentid and are numbered by seq. load rebuilds the snapshot from both
 * tables, with rows in seq order. queryHeaders filters headers by equality conditions and returns
 * the newest first. updateStatus switches the enable and disabled flags, and the disable reason
 * with them. joinIds and splitIds convert business org ids to the comma-wrapped text stored in
 * bizorgids and back.
 */
public class SnapshotDAO implements ISnapshotDAO {
    static final String HEAD = "frm_bizperiodsnapshot";
    static final String ROW = "frm_bizperiodsnapshot_row";

    @Override
    public long insert(BizPeriodSnapshot s, String remark) {
        // The id is generated first so that each child row can carry it as parentid. It is written
        // back to the snapshot only after all inserts have run.
        long id = DB.genLongId(HEAD);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Flags are stored as the strings "1" and "0", and a new header is never marked disabled.
        // The assist layout is stored as JSON text.
        DB.execute("insert into " + HEAD + " (id,org,bizorgids,period,plan,planentry,rule,appid,assistindex,enable,disabled,"
                + "remark,createtime,modifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Arrays.asList(id, s.getOrgId(),
                joinIds(s.getBizOrgIds()), s.getPeriodId(), s.getPlanId(), s.getPlanEntryId(), s.getRuleId(), s.getAppId(),
                JSON.toJSONString(s.getAssistIndexMap()), s.isEnable() ? "1" : "0", "0", remark, now, now));
        // The pre-increment numbers the first row 1. load orders by seq, so the row order survives
        // a round trip.
        int seq = 0;
        for (BizPeriodSnapshot.SnapshotRow r : s.getRows()) {
            List<Object> p = new ArrayList<>(Arrays.asList(DB.genLongId(ROW), id, ++seq, r.currency));
            // Together with id, parentid, seq and currency, the eight assists, rules and four
            // amounts make 17 values, one for each placeholder in the column order.
            p.addAll(Arrays.asList(r.assists));
            p.addAll(Arrays.asList(r.rules, r.openingBalance, r.debitAmount, r.creditAmount, r.closingBalance));
            DB.execute("insert into " + ROW + " (id,parentid,seq,currency,assist1,assist2,assist3,assist4,assist5,assist6,"
                    + "assist7,assist8,rules,openingbalance,debitamount,creditamount,closingbalance)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", p);
        }
        s.setId(id);
        return id;
    }

    @Override
    public BizPeriodSnapshot load(long id) {
        List<Map<String, Object>> heads = DB.query("select * from " + HEAD + " where id = ?", Arrays.asList(id));
        if (heads.isEmpty()) {
            return null;
        }
        Map<String, Object> h = heads.get(0);
        BizPeriodSnapshot s = new BizPeriodSnapshot();
        s.setId(id);
        s.setOrgId(TaskDao.lng(h.get("org")));
        s.setBizOrgIds(splitIds((String) h.get("bizorgids")));
        s.setPeriodId(TaskDao.lng(h.get("period")));
        s.setPlanId(TaskDao.lng(h.get("plan")));
        s.setPlanEntryId(TaskDao.lng(h.get("planentry")));
        s.setRuleId(TaskDao.lng(h.get("rule")));
        s.setAppId((String) h.get("appid"));
        // Comparing through String.valueOf accepts both the number 1 and the string "1"; null or
        // any other value means disabled.
        s.setEnable("1".equals(String.valueOf(h.get("enable"))));
        Object reason = h.get("disablereason");
        // A stored reason that names no constant makes valueOf throw IllegalArgumentException.
        s.setDisableReason(reason == null ? null : DisableReasonEnum.valueOf(reason.toString()));
        Map<String, Integer> layout = new HashMap<>();
        Object json = h.get("assistindex");
        if (json != null) {
            // Each JSON value is turned into an Integer through its text, so a key mapped to 3
            // becomes 3.
            JSON.parseObject(json.toString()).forEach((k, v) -> layout.put(k, Integer.valueOf(v.toString())));
        }
        s.setAssistIndexMap(layout);
        for (Map<String, Object> r : DB.query("select * from " + ROW + " where parentid = ? order by seq", Arrays.asList(id))) {
            BizPeriodSnapshot.SnapshotRow row = new BizPeriodSnapshot.SnapshotRow();
            row.currency = TaskDao.lng(r.get("currency"));
            for (int i = 0; i < 8; i++) {
                Object v = r.get("assist" + (i + 1));
                row.assists[i] = v == null ? null : v.toString();
            }
            row.rules = (String) r.get("rules");
            // The amount columns must come back from the driver as BigDecimal, or these casts
            // throw.
            row.openingBalance = (BigDecimal) r.get("openingbalance");
            row.debitAmount = (BigDecimal) r.get("debitamount");
            row.creditAmount = (BigDecimal) r.get("creditamount");
            row.closingBalance = (BigDecimal) r.get("closingbalance");
            s.getRows().add(row);
        }
        return s;
    }

    @Override
    public List<Map<String, Object>> queryHeaders(Map<String, Object> cond) {
        // Only these columns are selected; rule, remark and disablereason are not in the result.
        StringBuilder sql = new StringBuilder("select id,org,bizorgids,period,plan,planentry,appid,enable,disabled,createtime from ")
                .append(HEAD).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : cond.entrySet()) {
            // Map keys become column names as given, and values are bound as parameters. An empty
            // map selects every header.
            sql.append(" and ").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        // Headers with the same createtime are ordered by the higher id first.
        sql.append(" order by createtime desc, id desc");
        return DB.query(sql.toString(), params);
    }

    @Override
    public void updateStatus(List<Long> ids, boolean enable, DisableReasonEnum reason) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The TreeSet removes duplicate ids and updates them in ascending order. A null id in the
        // list throws NullPointerException.
        for (Long id : new TreeSet<>(ids)) {
            // Enabling clears disabled and the reason. Disabling sets disabled to "1" and stores
            // the reason's name, or null when no reason is given.
            DB.execute("update " + HEAD + " set enable = ?, disabled = ?, disablereason = ?, modifytime = ? where id = ?",
                    Arrays.asList(enable ? "1" : "0", enable ? "0" : "1", enable ? null : (reason == null ? null : reason.name()), now, id));
        }
    }

    static String joinIds(Set<Long> ids) {
        // Ids are written sorted between commas, so {5,3} becomes ",3,5," and an empty set becomes
        // ",". The sorting gives the same set the same text every time.
        StringBuilder sb = new StringBuilder(",");
        // an API run without a business book id carries a null among the business org ids
        for (Long id : new TreeSet<>(ids.stream().filter(java.util.Objects::nonNull).toList())) {
            sb.append(id).append(',');
        }
        return sb.toString();
    }

    static Set<Long> splitIds(String text) {
        Set<Long> ids = new HashSet<>();
        if (text != null) {
            for (String p : text.split(",")) {
                // The empty pieces left by the leading and trailing commas are skipped, so ",3,5,"
                // gives {3,5}. A non-numeric piece throws NumberFormatException.
                if (!p.trim().isEmpty()) {
                    ids.add(Long.valueOf(p.trim()));
                }
            }
        }
        return ids;
    }
}
