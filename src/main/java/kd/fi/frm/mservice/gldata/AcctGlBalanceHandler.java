/*
 * Reads account-level balances and collapses them to one GL row per currency. The selector picks
 * account and currency plus opening and closing amounts, and adds debit and credit unless
 * year-opening figures are wanted. buildGlDataSet sums by currency and account, sign-adjusts
 * opening and closing amounts by account and book direction, then sums again by currency.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 功能描述: 构建科目余额表或者科目发生额表或者单科目 这类型的数据
 */
public class AcctGlBalanceHandler extends AbstractGlBalanceHandler {

    public AcctGlBalanceHandler(BaseGlDataParam param) {
        super(param);
    }

    @Override
    public RowMeta getRowMeta() {
        return FRMDataSetModel.getGLAcctRowMeta();
    }

    @Override
    public String buildSelector() {
        // Foreign amounts are aliased to the local names, e.g. beginfor as beginlocal. This lets
        // buildGlDataSet and updateAmount read one set of columns in both modes.
        String oriSelector = "account.masterid account,currency";
        if (param.isLocalCurrency()) {
            if (param.isInit()) {
                oriSelector += ",beginlocal,endlocal";
            } else {
                oriSelector += ",beginlocal,debitlocal,creditlocal,endlocal";
            }
        } else // 外币状态
            if (param.isInit()) {
                oriSelector += ",beginfor beginlocal,endfor endlocal";
            } else {
                oriSelector += ",beginfor beginlocal,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
            }
        return oriSelector;
    }

    @Override
    public QueryParam buildQueryParam() {
        // An empty QueryParam: account-level reads add no custom filter here.
        return new QueryParam();
    }

    /**
     * 功能描述: 整合余额表返回的dataSet, 改成账簿余额表需要的DataSet格式的DataSet,
     * 整合的方法:
     * ①先根据币种和科目分组, 汇总余额表数据的期初,期末(非年初时还有借方,贷方)
     * ②本位币时币种取账簿的本位币
     * ③根据科目的方向和账簿绑定的余额方向处理金额,得到gl期初,借,贷,gl期末
     * ④根据币种再进行分组, 累加gl期初,借,贷,gl期末
     * 
     * @return
     *      DataSet
     */
    @Override
    public DataSet buildGlDataSet(DataSet dataSet, Map<Long,Integer> dcMap, Boolean showZero) {
        GroupbyDataSet groupByDs = dataSet.groupBy(new String[]{"currency","account"}).sum("beginlocal")
                .sum("endlocal");
        if (!param.isInit()) {
            // 本期借方
            groupByDs = groupByDs.sum("debitlocal")
            // 本期贷方
                    .sum("creditlocal");
        }
        DataSet sumData = groupByDs.finish();

        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(getRowMeta());
        Long currencyId = null;
        // Requires at least one currency id. Only the first element of the set is used, and only
        // in local-currency mode.
        Long localCurrency = ((GLDataParam)param).getCurrencyIds().toArray(new Long[]{})[0];

        BalanceDcEnum balanceDc = param.getBalanceDc();
        for (Row row : sumData) {
            // 如果本位币, 币种取账簿的本位币
            currencyId = param.isLocalCurrency()? localCurrency: row.getLong("currency");

            BigDecimal beginLoc = row.getBigDecimal("beginlocal");

            BigDecimal endLoc = BigDecimal.ZERO;
            // In year-opening mode the closing amount stays zero and only the opening amount is
            // carried forward.
            if (!param.isInit()) { // 不是取年初
                endLoc = row.getBigDecimal("endlocal");
            }

            if (balanceDc != BalanceDcEnum.EMPTY) { //如果是空,则什么都不改动, 业务系统的余额是什么就是什么
                // Unboxing requires every account in the grouped data to have an entry in dcMap.
                int accountDc = dcMap.get(row.getLong("account"));
                if (accountDc == -1) {// 科目方向为-1时金额取反
                    BigDecimal accountDcBigDecimal = new BigDecimal(accountDc);
                    beginLoc = beginLoc.multiply(accountDcBigDecimal);
                    endLoc = endLoc.multiply(accountDcBigDecimal);
                }
                // 如果科目的余额方向和账簿设置的余额方向不同, 那么也加一个负号
                if (balanceDc != ReconciliationUtil.getBalanceDc(accountDc)) {
                    BigDecimal balanceDcBigDecimal = new BigDecimal(-1);
                    beginLoc = beginLoc.multiply(balanceDcBigDecimal);
                    endLoc = endLoc.multiply(balanceDcBigDecimal);
                }
            }

            // 如果年初初始化

            if (param.isInit()) {
                // 期初为0
                boolean zeroAmount = (beginLoc == null || BigDecimal.ZERO.compareTo(beginLoc) == 0);
                // 不显示零余额, 并且期初金额为零, 那么就不显示这一行了
                if (!showZero && zeroAmount) {
                    // A null or zero opening with showZero false drops the row, so a currency can
                    // be absent from the result.
                    continue;
                }
                // Debit and credit are written as zero in year-opening mode, because the selector
                // did not fetch them.
                Object[] amountValues = {currencyId, beginLoc, BigDecimal.ZERO, BigDecimal.ZERO, endLoc};

                builder.append(amountValues);
            } else {
                Object[] amountValues = {currencyId, beginLoc, row.getBigDecimal("debitlocal"), row.getBigDecimal("creditlocal"), endLoc};
                builder.append(amountValues);
            }
        }
        // Collapses accounts per currency. Example: two accounts in one currency with openings 100
        // and -30 give a single row with 70.
        return builder.build().groupBy(new String[]{"currency_gl"}).sum("openingbalance_gl").sum("debitamount_gl")
                .sum("creditamount_gl").sum("closingbalance_gl").finish();
    }

    @Override
    public Set<Long> getAccountIds() {
        // Returns a new set, so callers can change it without touching the config.
        GLAccountConfig accountConfig = ((GLDataParam)param).getAccountConfig();

        // 所有的账号
        return new HashSet<>(accountConfig.getAccountIds());
    }
}
