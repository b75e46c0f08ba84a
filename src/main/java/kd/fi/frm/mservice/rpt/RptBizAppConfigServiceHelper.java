/*
 * Looks up `frm_rpt_app` records through the cached loader, filtered by application id, the fixed
 * originsys value 100000L and the enable flag. `getBizAppRefGlConfig` follows a record's
 * `refglapp` reference to a second record and returns it only if that record is still enabled.
 * `getBizAppConfig` limits the lookup to records whose `isgl` flag is false, and
 * `getBizAppConfigForDap` scans that record's `pluginentry` rows for an enabled `DAP_RELATION`
 * row. Every method returns null rather than throwing when nothing matches.
 */
package kd.fi.frm.mservice.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RptBizAppConfigServiceHelper {

    private static final String ENTITY = "frm_rpt_app";

    /**
     * Returns null in three cases: no enabled record matches, the referenced id equals 100000L, or
     * the referenced record is missing or disabled.
     */
    public static DynamicObject getBizAppRefGlConfig(String bizAppId) {
        //查询账簿引用业务应用参数
        QFilter filterNumber = new QFilter("appid", "=", bizAppId);
        QFilter originSysQFilter = new QFilter("originsys", "=", 100000L);
        QFilter enableQFilter = new QFilter("enable", "=", true);
        //默认反馈第一条
        DynamicObject bizAppCfg = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "refglapp",
                new QFilter[] {filterNumber, originSysQFilter, enableQFilter});
        if (bizAppCfg == null) {
            return null;
        }
        long refGlAppId = bizAppCfg.getLong("refglapp_id");
        if (refGlAppId == 100000L) {
            return null;
        }
        //加载账簿所引用的业务应用参数
        DynamicObject refGlAppCfg =
            BusinessDataServiceHelper.loadSingleFromCache(refGlAppId, ENTITY);
        if (refGlAppCfg == null) {
            return null;
        }
        //判断是否禁用/删除状态
        if (refGlAppCfg.getBoolean("enable")) {
            return refGlAppCfg;
        }
        return null;
    }


    public static DynamicObject getBizAppConfig(String bizAppId) {
        //查询业务应用参数
        QFilter filterNumber = new QFilter("appid", "=", bizAppId);
        QFilter originSysQFilter = new QFilter("originsys", "=", 100000L);
        QFilter enableQFilter = new QFilter("enable", "=", true);
        QFilter filterIsGl = new QFilter("isgl", "=", false);
        //默认反馈第一条
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY,
                new QFilter[] {filterNumber, originSysQFilter, enableQFilter, filterIsGl});
    }


    /**
     * 获取业务应用参数中的业务凭证对照插件配置
     *
     * @param bizAppId 业务应用Id
     * @return 未禁用的业务凭证对照插件分录行
     */
    public static DynamicObject getBizAppConfigForDap(String bizAppId) {
        // A null from the base lookup, meaning no enabled record with `isgl` false, is passed
        // straight back.
        DynamicObject bizAppConfig = getBizAppConfig(bizAppId);
        if (bizAppConfig == null) {
            return null;
        }
        DynamicObjectCollection pluginEntry =
            bizAppConfig.getDynamicObjectCollection("pluginentry");
        DynamicObject dapPluginCfg = null;
        // The loop keeps scanning after a match, so if several enabled rows map to `DAP_RELATION`
        // the last one wins; the result is null if none does.
        for (DynamicObject row : pluginEntry) {
            //判断是否禁用/删除状态
            if (row.getBoolean("plugindisable")) {
                continue;
            }
            String applytype = row.getString("applytype");
            RptApplyType applyTypeEnum = RptApplyType.fromVal(applytype);
            if (RptApplyType.DAP_RELATION == applyTypeEnum) {
                dapPluginCfg = row;
            }
        }
        return dapPluginCfg;
    }



}
