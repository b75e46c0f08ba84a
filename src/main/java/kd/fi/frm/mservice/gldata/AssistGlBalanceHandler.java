/*
 * Reads balances per account and assist-dimension combination and reshapes them into GL rows keyed
 * by currency and up to eight assist values. buildQueryParam narrows the balance query to the
 * configured assist value ranges. buildGlDataSet sums by currency, assist values, combination id
 * and account, and expands each combination's JSON into fixed assist slots. It then sign-adjusts
 * opening and closing amounts and finally sums per currency and assist values, concatenating
 * combination ids and accounts.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.FlexUtils;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.ReconciliationUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 功能描述: 构建按核算项目取数的账簿余额表数据
 */
public class AssistGlBalanceHandler extends AbstractGlBalanceHandler{

    public AssistGlBalanceHandler(BaseGlDataParam param) {
        super(param);
    }

    @Override
    public RowMeta getRowMeta() {
        return FRMDataSetModel.getGLRowMeta();
    }

    @Override
    public String buildSelector() {
        String balanceSelector = null;
        if (param.isLocalCurrency()) {
            // Always fetches debit and credit, with no year-opening variant; foreign amounts are
            // aliased to the local column names.
            balanceSelector = "account.masterid account,assgrp.id assgrp, assgrp.value assvals,beginlocal,currency,debitlocal,creditlocal,endlocal";
        } else {
            balanceSelector = "account.masterid account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
        }
        return balanceSelector;

    }

    @Override
    public QueryParam buildQueryParam() {
        Map<String, Set<Object>> flexFilter = new HashMap<>(8);
        QueryParam queryParam = new QueryParam();

        GLAccountConfig2 accountConfig = ((GLDataParam2)param).getAccountConfig();
        // 核算项目的值范围
        Map<String, Set<Long>> assistValueRange = accountConfig.getAssistValueRange();
        // Each value range is copied into a fresh set under the same key before FlexUtils builds
        // the dynamic balance entity and filters. The third part of the returned triple is not
        // used.
        assistValueRange.forEach((k,v) -> flexFilter.put(k,new HashSet<>(v)));
        Triple<MainEntityType, List<QFilter>, List<String>> triple =  FlexUtils.buildDynamicORMAssistOnBalance(flexFilter);
        queryParam.setBalEntityType(triple.getLeft());
        queryParam.getCustomFilter().addAll(triple.getMiddle());

        return queryParam;

    }

    @Override
    public DataSet buildGlDataSet(DataSet dataSet, Map<Long, Integer> dcMap, Boolean showZero) {
        /*
         * 每行依次为: 币种, 8个核算项目的值, 期初, 借方, 贷方, 期末, 核算维度组合id(assgrp), 科目
         */
        // 封装返回的dataSet
        Algo algo = Algo.create(this.getClass().getName());
        // Row layout, per the block above: index 0 is currency, 1 to 8 are assist values, 9 to 12
        // are amounts, 13 is assgrp and 14 is account.
        DataSetBuilder builder = algo.createDataSetBuilder(getRowMeta());

        // ①先根据币种、核算项目和科目分组, 汇总余额表数据的期初,借方,贷方,期末
        DataSet sumData = dataSet.groupBy(new String[]{"currency","assvals","assgrp","account"}).sum("beginlocal")
                .sum("debitlocal")
                // 本期贷方
                .sum("creditlocal")
                .sum("endlocal")
                .finish();

        boolean isAssist = (param.getType() == AssistTypeEnum.Assist);
        BalanceDcEnum balanceDc = param.getBalanceDc();
        boolean localCurrency = param.isLocalCurrency();

        GLDataParam2 param2 = (GLDataParam2)this.param;
        Map<String,Integer> assistIndexMap = param2.getAssistIndexMap();
        GLAccountConfig2 accountConfig = param2.getAccountConfig();
        Set<String> asstTypeFlexIds = accountConfig.getAsstTypeflexIds();
        // Seeds currencyId for local-currency mode; in foreign mode it is overwritten from each
        // row.
        Long currencyId = param2.getCurrencyId();
        for (Row row : sumData) {
            Object[] values = new Object[getRowMeta().getFieldNames().length];
            // 如果是本位币, 币种取账簿配置的本位币
            currencyId = localCurrency? currencyId: row.getLong("currency");
            values[0] = currencyId;
            // 核算项目未录入的值记为0
            String assvals = row.getString("assvals");
            Map<String, Object> resultMap = new HashMap<>(5);
            if (StringUtils.isNotEmpty(assvals)) {

                // assvals is a JSON object keyed by flex id. getFlexMap then maps each flex id to
                // the key that resultMap and assistIndexMap share.
                Map<String, Object> dimDataMap = SerializationUtils.fromJsonString(assvals, Map.class);
                // key 核算项目类别 value 核算项目
                Map<String, String> flexMap = ReconciliationUtil.getFlexMap(dimDataMap.keySet(), asstTypeFlexIds);
                // 是否所有的核算项目的值都空
                boolean allEmpty = true;
                //核算项目的id从dimDataMap里取出来,如果该核算项目未录入,赋值为0
                for (String flexId : asstTypeFlexIds) {
                    // Only flex ids listed in asstTypeFlexIds are read, so other keys in the JSON
                    // are ignored. A missing one becomes the string 0.
                    Object value = dimDataMap.get(flexId);
                    if (null == value) {
                        if (isAssist) {
                            value = "0";
                        } else {
                            value = "0";
                        }
                    } else {
                        allEmpty = false;
                    }
                    resultMap.put(flexMap.get(flexId), value);
                }
                // With ignoreEmpty set, a combination whose configured flex ids are all missing is
                // dropped before any amount is read.
                if (allEmpty && accountConfig.isIgnoreEmpty()) {
                    continue;
                }
                Long assgrpId = row.getLong("assgrp");
                values[13] = assgrpId;
                if (isAssist) {
                    for (String flex : asstTypeFlexIds) {
                        if (!resultMap.containsKey(flexMap.get(flex))) {
                            resultMap.put(flexMap.get(flex), "0");
                        }
                    }
                }
            } else {
                // A row without assist values is kept only when neither a value range nor
                // ignoreEmpty is configured. In that case every assist slot is filled with 0.
                if (accountConfig.hasAssistValueRange() || accountConfig.isIgnoreEmpty()) {// 那么该行数据忽略, 不用处理, 进入下次循环
                    continue;
                }
                Long assgrpId = row.getLong("assgrp");
                values[13] = assgrpId;
                for (String flex : assistIndexMap.keySet()) {
                    resultMap.put(flex, "0");
                }
            }
            // Slots default to 0L, so assist positions not named in assistIndexMap still hold a
            // value. Example: a map entry with index 2 writes values[3], the assist3_gl column.
            for(int i = 1; i <= 8; i++) {
                values[i] = 0L;
            }
            // 核算项目
            // 获取基础数据的具体值的ID
            for (Map.Entry<String, Integer> entry : assistIndexMap.entrySet()) {
                values[entry.getValue() + 1] = resultMap.get(entry.getKey());
            }

            // ---------------------------------------------

            // ②取余额表的金额,得到gl期初,借,贷,gl期末
            BigDecimal beginLoc = row.getBigDecimal("beginlocal");
            BigDecimal debitLoc = row.getBigDecimal("debitlocal");
            BigDecimal creditLoc = row.getBigDecimal("creditlocal");
            BigDecimal endLoc = row.getBigDecimal("endlocal");

            // ③根据科目方向和账簿绑定的余额方向处理金额
            if (balanceDc != BalanceDcEnum.EMPTY) {//如果是空,则什么都不改动, 业务系统的余额是什么就是什么
                // Only opening and closing amounts are sign-adjusted by account and book
                // direction; debit and credit go into the row unchanged.
                int accountDc = dcMap.get(row.getLong("account"));
                if (accountDc == -1) {// 科目方向为-1时金额取反
                    BigDecimal accountDcBigDecimal = new BigDecimal(accountDc);
                    beginLoc = beginLoc.multiply(accountDcBigDecimal);
                    endLoc = endLoc.multiply(accountDcBigDecimal);
                }
                // 如果科目的余额方向和账簿设置的余额方向不同, 那么也加一个负号
                if (balanceDc != ReconciliationUtil.getBalanceDc(accountDc)) {// 加一个负号
                    BigDecimal balanceDcBigDecimal = new BigDecimal(-1);
                    beginLoc = beginLoc.multiply(balanceDcBigDecimal);
                    endLoc = endLoc.multiply(balanceDcBigDecimal);
                }
            }
            // Null amounts are stored as zero before the final sums.
            values[9] = (beginLoc == null) ? BigDecimal.ZERO : beginLoc;
            values[10] = (debitLoc == null) ? BigDecimal.ZERO : debitLoc;
            values[11] = (creditLoc == null) ? BigDecimal.ZERO : creditLoc;
            values[12] = (endLoc == null) ? BigDecimal.ZERO : endLoc;
            // The account is read as a string, because the final grouping concatenates accounts
            // into one text column.
            values[14] = row.getString("account");
            // Rows that share a currency and all eight assist values are merged in the final
            // grouping. Their amounts are summed, and their combination ids and accounts are
            // concatenated.
            builder.append(values);
        }

        // 按币种和核算项目分组, 拼接核算维度组合和科目, 汇总金额
        return builder.build().groupBy(new String[]{"currency_gl","assist1_gl","assist2_gl","assist3_gl","assist4_gl","assist5_gl","assist6_gl","assist7_gl","assist8_gl"}).groupConcat("glassgrps").groupConcat("account").sum("openingbalance_gl").sum("debitamount_gl")
                .sum("creditamount_gl").sum("closingbalance_gl").finish();
    }

    @Override
    public Set<Long> getAccountIds() {
        // Returns a copy of the configured account ids, so callers may change it freely.
        GLAccountConfig2 accountConfig = ((GLDataParam2)param).getAccountConfig();

        // 所有的账号
        return new HashSet<>(accountConfig.getAccountIds());
    }
}
