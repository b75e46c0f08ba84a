/*
 * Tests the ledger balance handlers and the ledger side of the period close. The first two tests
 * build in-memory balance data sets shaped like the ledger's balance rows and feed them to the
 * handler GlBalanceExecutor builds for the account or assist type. Each resulting row is rendered
 * as a sorted string for comparison. The third test runs the API period close on the example data
 * twice, with the balance service on and then switched off through frm_sysparam, and restores the
 * plan model and the data afterwards.
 */
package kd.fi.frm.mservice.gldata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.ReconciliationService;

/** The balance handlers on balance rows as the ledger's balance query returns them. */
class GlBalanceHandlerTest {
    /**
     * Short aliases for the two column types used in the test rows.
     */
    private static final DataType D = DataType.BigDecimalType;
    private static final DataType L = DataType.LongType;

    /**
     * Each row supplies values in field order. Integers are given for the BigDecimal columns.
     */
    private static DataSet balances(String[] fields, DataType[] types, Object[]... rows) {
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(new RowMeta(fields, types));
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * Prints each row's values in the requested field order. BigDecimals are stripped of trailing
     * zeros so that 10.00 prints as 10. The list is sorted so the handler's row order does not
     * matter.
     */
    private static List<String> rows(DataSet ds, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder s = new StringBuilder();
            for (String f : fields) {
                Object v = row.get(f);
                s.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            out.add(s.toString().trim());
        }
        out.sort(null);
        return out;
    }

    @Test
    void accountHandlerSignsOpeningAndClosingByAccountAndBookDirection() {
        Map<Long, Integer> dcMap = Map.of(5001L, 1, 5002L, -1);
        // Both accounts collapse into one currency row. Debit is 100 + 5 = 105, credit is 60 + 30
        // = 90, opening is 10 - 20 = -10 and closing is 50 - 45 = 5. A CREDIT book flips only
        // opening and closing, to 10 and -5. An EMPTY book reads like DEBIT.
        Map<BalanceDcEnum, String> expected = Map.of(BalanceDcEnum.DEBIT, "1 -10 105 90 5",
                BalanceDcEnum.CREDIT, "1 10 105 90 -5", BalanceDcEnum.EMPTY, "1 -10 105 90 5");
        for (Map.Entry<BalanceDcEnum, String> e : expected.entrySet()) {
            GLDataParam param = new GLDataParam();
            param.setType(AssistTypeEnum.Acct);
            param.setLocalCurrency(true);
            param.setCurrencyIds(Set.of(1L));
            param.setBalanceDc(e.getKey());
            DataSet ds = balances(new String[]{"account", "currency", "beginlocal", "debitlocal", "creditlocal", "endlocal"},
                    new DataType[]{L, L, D, D, D, D},
                    new Object[]{5001L, 1L, 10, 100, 60, 50}, new Object[]{5002L, 1L, -20, 5, 30, -45});
            DataSet gl = GlBalanceExecutor.handlerBuilder(AssistTypeEnum.Acct).glDataParam(param).build()
                    .buildGlDataSet(ds, dcMap, false);
            assertEquals(List.of(e.getValue()), rows(gl, "currency_gl", "openingbalance_gl", "debitamount_gl",
                    "creditamount_gl", "closingbalance_gl"), e.getKey().name());
        }
    }

    @Test
    void assistHandlerPutsFlexValuesIntoTheirSlotsAndMergesCombinations() {
        DB.runScript("example_data.sql");
        // The same data is run with empty assist values kept and with them ignored.
        for (boolean ignoreEmpty : new boolean[]{false, true}) {
            GLAccountConfig2 config = new GLAccountConfig2();
            config.setAsstTypeflexIds(Set.of("9001"));
            config.setAssistValueRange(new HashMap<>());
            config.setIgnoreEmpty(ignoreEmpty);
            GLDataParam2 param = new GLDataParam2();
            param.setType(AssistTypeEnum.Asstact);
            param.setLocalCurrency(true);
            param.setCurrencyId(1L);
            param.setBalanceDc(BalanceDcEnum.DEBIT);
            param.setAssistIndexMap(Map.of("1.bd_customer", 1));
            // With flex 9001 as the only assist flex and bd_customer at index 1, the customer
            // value lands in assist2_gl and assist1_gl stays 0.
            param.setAccountConfig(config);
            DataSet ds = balances(new String[]{"account", "assgrp", "assvals", "beginlocal", "currency", "debitlocal",
                    "creditlocal", "endlocal"}, new DataType[]{L, L, DataType.StringType, D, L, D, D, D},
                    new Object[]{5001L, 1L, "{\"9001\":801}", 0, 1L, 100, 60, 40},
                    new Object[]{5001L, 3L, "{\"9001\":801}", 0, 1L, 10, 0, 10},
                    new Object[]{5001L, 2L, "{\"9001\":802}", 0, 1L, 250, 0, 250},
                    new Object[]{5001L, 4L, null, 0, 1L, 7, 0, 7});
            // Groups 1 and 3 both carry customer 801 and merge: debit 100 + 10 = 110, credit 60
            // and closing 40 + 10 = 50. Group 4 has no assist values and becomes a row of zeros
            // with 7, which is kept only when ignoreEmpty is false.
            DataSet gl = GlBalanceExecutor.handlerBuilder(AssistTypeEnum.Asstact).glDataParam(param).build()
                    .buildGlDataSet(ds, Map.of(5001L, 1), false);
            List<String> expected = new ArrayList<>(List.of("0 801 110 60 50", "0 802 250 0 250"));
            if (!ignoreEmpty) {
                // This row goes first because the expected list is compared against the sorted
                // output.
                expected.add(0, "0 0 7 0 7");
            }
            assertEquals(expected, rows(gl, "assist1_gl", "assist2_gl", "debitamount_gl", "creditamount_gl",
                    "closingbalance_gl"), "ignoreEmpty " + ignoreEmpty);
        }
    }

    /** The period close's refusal message, or null when it passes. */
    private static String refusal() {
        try {
            FrmServiceFactory.getService(ReconciliationService.class)
                    .execute("{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":false}");
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    void ledgerSideComesFromVouchersWhenTheBalanceServiceIsSwitchedOff() {
        DB.runScript("example_data.sql");
        // the receipt's voucher names the customer the documents do; the balances keep the other one
        DB.execute("update gl_voucher_entries set assgrp = 2, assgrp_value = '{\"9001\":802}' where id = 4221", List.of());
        // an unaudited voucher does not count; account 5001 is a later version of master 5000
        DB.execute("insert into gl_voucher (id, org, booktype, period, billstatus) values (-1, 100, 7, 202612, 'A')", List.of());
        // The 1000 debit on customer 801 would change the ledger totals if this unaudited voucher
        // were counted.
        DB.execute("insert into gl_voucher_entries (id, parentid, account, account_masterid, assgrp, assgrp_value, currency,"
                + " debitlocal, creditlocal) values (-1, -1, 5001, 5000, 1, '{\"9001\":801}', 1, 1000, 0)", List.of());
        // The account, the balances and the voucher entries all get master id 5000, so rows of
        // account version 5001 line up by master.
        DB.execute("update bd_accountview set masterid = 5000 where id = 5001", List.of());
        DB.execute("update gl_balance set account_masterid = 5000", List.of());
        DB.execute("update gl_voucher_entries set account_masterid = 5000", List.of());
        // opening and closing are compared as well
        BizReconPlanModel saved = ReconModelCacheHelper.getPlanModel("201");
        // The plan is changed to compare closing as well as debit and credit, then put back into
        // the cache. The finally block restores saved.
        BizReconPlanModel plan = ReconModelCacheHelper.getPlanModel("201");
        plan.getDetail().forEach(d -> d.setBalanceBasis(ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE));
        ReconModelCacheHelper.putPlanModel("201", plan);
        try {
            // With the balance service in use, the ledger side keeps the other customer, so the
            // close is refused.
            assertEquals("对账不通过", refusal());
            // An org-0 frm_sysparam row set to false switches the ledger side to the audited
            // vouchers, and the same close then passes.
            DB.execute("insert into frm_sysparam (id, number, org, value) values (-1, 'frm_query_gl_balance_by_service', 0, 'false')",
                    List.of());
            assertEquals(null, refusal());
        } finally {
            ReconModelCacheHelper.putPlanModel("201", saved);
            DB.execute("delete from frm_sysparam where id = -1", List.of());
            DB.execute("delete from gl_voucher_entries where id = -1", List.of());
            DB.execute("delete from gl_voucher where id = -1", List.of());
            DB.runScript("example_data.sql");
        }
    }
}
