/*
 * Base for handlers that fetch ledger balance rows and reshape them into the reconciliation's GL
 * dataset. Subclasses supply the row layout, the balance query selector and filter, the account
 * ids and the final grouping; the defaults here return null. updateAmount is shared by all of them
 * and zeroes the amount columns that the chosen amount type leaves out of the reconciliation.
 */
package kd.fi.frm.mservice.gldata;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;

/**
 *  应用层获取账簿余额表数据的基类
 */
public abstract class AbstractGlBalanceHandler {

    /**
     * Shared by all methods; subclasses cast it to their own parameter type before reading
     * type-specific settings.
     */
    protected BaseGlDataParam param;

    public AbstractGlBalanceHandler(BaseGlDataParam param) {
        this.param = param;
    }

    /**
     * 功能描述:返回账簿余额表DataSet的RowMeta
     * 
     * @return
     *      RowMeta
     */
    public RowMeta getRowMeta() {
        return null;
    }

    /**
     * 功能描述: 根据type动态构建账簿余额表的Selector
     * 
     * @return
     *      返回selector
     */
    public String buildSelector() {return null;}

    /**
     * 功能描述: 构建科目或者核算项目的QueryParam
     * 
     * @return
     *      QueryParam
     */
    public QueryParam buildQueryParam() {return null;}

    /**
     * 功能描述: 获取所有的账户
     * 
     * @return
     *      Set<Long>
     */
    public Set<Long> getAccountIds() {return null;}

    /**
     * 功能描述:根据金额类型将不参与对账的金额置为0 ,符合账簿余额表的业务逻辑
     * 
     * @return
     *      DataSet
     */
    public DataSet updateAmount(DataSet dataSet, ReconAmountTypeEnum reconAmountType){

        if (param.isInit()){// 年初数,则无论金额类型为什么值,都按期初计算
            return dataSet;
        }

        // Works on the aliased columns beginlocal, debitlocal, creditlocal and endlocal that
        // subclass selectors produce, in both currency modes. Example: CREDIT on a row of
        // 100/20/30/90 gives 0/0/30/0. Any other amount type leaves the row unchanged.
        switch (reconAmountType){
            case DEBIT:// 只保留借方金额,期初、贷方、期末金额为0
                dataSet = dataSet.updateFields(new String[]{"beginlocal","creditlocal","endlocal"},new String[]{"0","0","0"});
                break;
            case CREDIT:// 只保留贷方金额,期初、借方、期末金额为0
                dataSet = dataSet.updateFields(new String[]{"beginlocal","debitlocal","endlocal"},new String[]{"0","0","0"});
                break;
            case DEBIT_CREDIT:// 保留借方、贷方金额,期初、期末金额为0
                dataSet = dataSet.updateFields(new String[]{"beginlocal","endlocal"},new String[]{"0","0"});
                break;
            default:
                break;
        }
        return dataSet;
    }

    /**
     * 功能描述: 将余额表数据整合为账簿余额表需要的DataSet
     *
     * @param dataSet 账簿余额表dataSet
     * @param dcMap 科目的借贷方向
     * @param showZero IS_SHOW_SUBJECT_ZERO
     * @return DataSet
     */
    public DataSet buildGlDataSet(DataSet dataSet, Map<Long,Integer> dcMap, Boolean showZero){return null;}
}
