/*
 * Works out which reconciliation scheme entries need their snapshot invalidated after
 * configuration changes, and resolves the related schemes, rules and accounting organisation. The
 * collect methods record, per snapshot entry id, the set of amount type ids, a business filter key
 * string and the balance direction into maps the caller passes in. The matching compareAndCollect
 * method later re-reads the entries and adds any entry id whose values differ to the caller's
 * invalidation set. Both calls of a pair must use the same snapshot id set and the same field
 * names. Rule-side changes reach scheme entries through getRuleEntryKeyInfo and
 * getPlanDetailByRuleAndAmountType.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParam;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AppBookConfig;
import kd.fi.frm.common.util.DapCache;
import kd.fi.frm.common.util.DapUtil;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.FrmServiceFactory;

public class ReconConfigCheckHelper {
    /**
     * Used only to log the rule-to-amount-type map in getPlanDetailByRuleAndAmountType.
     */
    private static final Log LOGGER = LogFactory.getLog(ReconConfigCheckHelper.class);

    /**
     * Resolves ISnapshotService through FrmServiceFactory on every call; no instance is held in
     * this class.
     */
    public static ISnapshotService getSnapshotService(){
        return  FrmServiceFactory.getService(ISnapshotService.class);
    }

    /**
     * 收集一级分录的对象科目、业务过滤字段、余额方向信息
     * @param plan 方案数据
     * @param amountTypeMap 返回的对象科目
     * @param dataFilterMap 返回的业务过滤字段信息
     * @param balanceDcMap 返回的余额方向
     * @param snapshotPlanDetailIds 要快照的对方分录
     */
    public static void collectFirstEntryKeyInfo(DynamicObject plan, Map<Long, Set<Long>> amountTypeMap, Map<Long,String> dataFilterMap,Map<Long,String> balanceDcMap,Set<Long> snapshotPlanDetailIds){
        // The field mapping rows are read once and reused for every entry, because
        // getBizFilterKeyInfo needs them to rebuild the filter key when an entry has no saved tag.
        DynamicObjectCollection fieldMapEntry = plan.getDynamicObjectCollection("fieldmapentry");
        DynamicObjectCollection planEntry = plan.getDynamicObjectCollection("modularentryentity");
        for (DynamicObject entryRow:planEntry){
            long entryId = entryRow.getLong("id");
            // Rows with id 0 are skipped so that no map is keyed by 0; the compare methods do not
            // skip them and act only on ids in snapshotPlanDetailIds.
            if( 0L == entryId){
                continue;
            }
            //非参与快照的分录
            if(!snapshotPlanDetailIds.contains(entryId)){
                continue;
            }
            // Amount types are kept as a set of base data ids, so order and duplicates in the
            // multi-select collection do not affect the later equality check.
            Set<Long> amountTypeIds = new HashSet<>(10);
            DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype");
            for (DynamicObject amountType : amountTypes){
                amountTypeIds.add(amountType.getLong("fbasedataid_id"));
            }
            // A put replaces any earlier value for the same entry id, so the caller's maps hold
            // the state from the last collection.
            amountTypeMap.put(entryId,amountTypeIds);
            // The key comes from getBizFilterKeyInfo, the same function the first-entry compare
            // uses, so an unchanged entry gives an equal string.
            String assistFilterInfo = getBizFilterKeyInfo(fieldMapEntry, entryRow);
            dataFilterMap.put(entryId, assistFilterInfo);
            balanceDcMap.put(entryId,entryRow.getString("balancedc1"));
        }
    }

    /**
     * 收集指定分录的对象科目、业务过滤字段、余额方向信息
     * @param plan 方案数据
     * @param tabField 分录标识
     * @param amountTypeField 对象科目字段
     * @param assistFilterField 业务过滤字段
     * @param balanceDcField 余额方向字段
     * @param snapshotPlanDetailIds 要快照的对方分录
     */
    public static void collectPlanDetailKeyInfo(DynamicObject plan, String tabField, String amountTypeField, String assistFilterField,String balanceDcField, Map<Long, Set<Long>> amountTypeMap, Map<Long, String> dataFilterMap,Map<Long,String> balanceDcMap, Set<Long> snapshotPlanDetailIds){
        // Generic form for the other entry tabs: the caller names the entry key and its amount
        // type, filter and balance fields, and must pass the same names to
        // compareAndCollectInvalidatePlanDetailIds.
        DynamicObjectCollection entryCollection = plan.getDynamicObjectCollection(tabField);
        for (DynamicObject entry:entryCollection){
            long entryId = entry.getLong("id");
            if(0L == entryId){
                continue;
            }
            //非参与快照的分录
            if(!snapshotPlanDetailIds.contains(entryId)){
                continue;
            }
            Set<Long> amountTypeIds = new HashSet<>(10);
            DynamicObjectCollection amountTypes = entry.getDynamicObjectCollection(amountTypeField);
            for (DynamicObject amountType:amountTypes){
                amountTypeIds.add(amountType.getLong("fbasedataid_id"));
            }
            amountTypeMap.put(entryId,amountTypeIds);
            // Unlike the first entry, the filter is read directly from the given field with no
            // rebuild, so a null value is stored as null.
            String assistFilterInfo = entry.getString(assistFilterField);
            dataFilterMap.put(entryId,assistFilterInfo);

            balanceDcMap.put(entryId,entry.getString(balanceDcField));

        }
    }


    /**
     * 比较一级分录余额方向、对象科目、业务过滤是否有变化，如有变化加入无效分录中
     */
    public static void compareAndCollectFirstEntryInvalidatePlanDetailIds(DynamicObject plan, Map<Long, Set<Long>> amountTypeMap,Map<Long,String> dataFilterMap,Map<Long,String> balanceDcMap,Set<Long> invalidatePlanDetailIds,Set<Long> snapshotPlanDetailIds){
        DynamicObjectCollection fieldMapEntry = plan.getDynamicObjectCollection("fieldmapentry");
        DynamicObjectCollection planEntry = plan.getDynamicObjectCollection("modularentryentity");
        for (DynamicObject entryRow:planEntry){
            long entryId = entryRow.getLong("id");
            // Ids that are missing from the maps are still compared here, with stored nulls
            // treated as empty strings.
            if(!snapshotPlanDetailIds.contains(entryId)){
                continue;
            }

            //余额方向是否一致
            String balanceDc = entryRow.getString("balancedc1");
            // Example: stored "1" and current "1" pass; no stored value gives "" against "1",
            // which is a mismatch; a null current value never equals "", so such an entry is
            // always marked invalid.
            String newBalanceDc = balanceDcMap.get(entryId)==null?"":balanceDcMap.get(entryId);
            if(!newBalanceDc.equals(balanceDc)){
                invalidatePlanDetailIds.add(entryId);
                // Checks stop at the first difference; continue avoids a second add and skips the
                // filter rebuild below.
                continue;
            }

            DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype");
            // The amount type check is skipped when the entry now has no amount types or when no
            // set was stored. Example: stored {1,2} and current {2,1} are equal, while current {1}
            // differs and invalidates.
            if(amountTypes.size() > 0){
                Set<Long> amountTypeIds = new HashSet<>(amountTypes.size());
                for (DynamicObject amountType : amountTypes){
                    amountTypeIds.add(amountType.getLong("fbasedataid_id"));
                }
                //科目片段是否一致
                if(amountTypeMap.get(entryId)!=null&&!amountTypeMap.get(entryId).equals(amountTypeIds)){
                    invalidatePlanDetailIds.add(entryId);
                    continue;
                }
            }
            // Rebuilt exactly as in collectFirstEntryKeyInfo; both sides turn null into "", so an
            // entry that is null on both sides counts as unchanged.
            String oldDataFilterInfo = getBizFilterKeyInfo(fieldMapEntry, entryRow);
            oldDataFilterInfo=oldDataFilterInfo == null ? "" : oldDataFilterInfo;
            String newDataFilterInfo = dataFilterMap.get(entryId)==null?"":dataFilterMap.get(entryId);
            //业务过滤字段是否一致
            if(!newDataFilterInfo.equals(oldDataFilterInfo)){
                invalidatePlanDetailIds.add(entryId);
            }
        }
    }


    /**
     * 比较分录业务过滤、对象科目、余额方向是否有变化，如有变化加入无效分录中
     */
    public static void compareAndCollectInvalidatePlanDetailIds(DynamicObjectCollection planEntry,String amountTypeField,String bizFilterField ,String balanceDcField, Map<Long, Set<Long>> amountTypeMap, Map<Long, String> dataFilterMap,Map<Long,String> balanceDcMap,Set<Long> invalidatePlanDetailIds,Set<Long> snapshotPlanDetailIds){
        for (DynamicObject entryRow:planEntry){
            long entryId = entryRow.getLong("id");
            if(!snapshotPlanDetailIds.contains(entryId)){
                continue;
            }
            // Checks run in a different order from the first-entry version. The filter is compared
            // only when a non-null value was stored, so a missing stored filter never invalidates.
            // A stored value against a current null does invalidate.
            String dataFilterInfo = dataFilterMap.get(entryId);
            if(dataFilterInfo != null && !dataFilterInfo.equals(entryRow.getString(bizFilterField))){
                invalidatePlanDetailIds.add(entryId);
                continue;
            }
            // Same rule as for the first entry: only two non-null sets with different ids
            // invalidate.
            DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection(amountTypeField);
            if(amountTypes.size() > 0){
                Set<Long> amountTypeIds = new HashSet<>(amountTypes.size());
                for (DynamicObject amountType : amountTypes){
                    amountTypeIds.add(amountType.getLong("fbasedataid_id"));
                }
                if(amountTypeMap.get(entryId)!=null&&!amountTypeMap.get(entryId).equals(amountTypeIds)){
                    invalidatePlanDetailIds.add(entryId);
                    continue;
                }
            }
            //余额方向是否一致
            String balanceDc = entryRow.getString(balanceDcField);
            // A stored null becomes "", and a current null never equals it, so an entry with a
            // null balance direction is marked invalid whenever it gets this far.
            String newBalanceDc = balanceDcMap.get(entryId)==null?"":balanceDcMap.get(entryId);
            if(!newBalanceDc.equals(balanceDc)){
                invalidatePlanDetailIds.add(entryId);
            }
        }
    }


    /*
     *获得业务数据过滤值
     */
    public static String getBizFilterKeyInfo(DynamicObjectCollection fieldMapEntry, DynamicObject entryRow) {
        //优先取已保存的过滤信息，为空时按字段映射拼接
        String assistFilterInfo = entryRow.getString("assistfilterinfo_tag");
        if (StringUtils.isEmpty(assistFilterInfo)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject fieldMapEntryRow : fieldMapEntry) {
                String entityId = fieldMapEntryRow.getString("entityid");
                stringBuilder.append(entityId).append(":");
                String fieldKey = fieldMapEntryRow.getString("fieldkey");
                String bdtype = fieldMapEntryRow.getString("datatype");
                Collection dynamicObjectCollection;
                // Base data values sit on the entry as a multi-select collection under fieldKey.
                // Other types come from the acctassistentry rows whose assistfield equals
                // fieldKey.
                if (AssistDataType.isBaseDataType(bdtype)) {
                    dynamicObjectCollection = entryRow.getDynamicObjectCollection(fieldKey);
                } else {
                    DynamicObjectCollection acctassistentry = entryRow.getDynamicObjectCollection("acctassistentry");
                    dynamicObjectCollection = acctassistentry.stream().filter(dyn -> fieldKey.equals(dyn.getString("assistfield"))).collect(Collectors.toList());
                }
                // An empty selection still writes ";", so each mapping keeps its own segment and
                // the key stays in mapping order.
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    stringBuilder.append(";");
                    continue;
                }
                // Id extraction for the data type is delegated to
                // ReconciliationUtil.getBaseDataIdSet, and the key depends on the text of the
                // returned set.
                Set<Long> assitSet = ReconciliationUtil.getBaseDataIdSet((List<DynamicObject>) dynamicObjectCollection, bdtype);
                stringBuilder.append(assitSet.toString()).append(";");
            }
            assistFilterInfo = stringBuilder.toString();
        }
        return assistFilterInfo;
    }

    /**
     * 获取勾兑配置分录信息
     * @param rules 勾兑配置
     * @param snapShotDataType 参与快照的数据类型
     * @return key:规则分录id，value:规则id，对象科目，key字段信息
     */
    public static Map<Long, ThreeTuple<Long,Long,String>> getRuleEntryKeyInfo(DynamicObject[] rules,Set<String> snapShotDataType){
        // Keyed by rule entry id across all the given rules; if two rules share an entry id, the
        // later one overwrites.
        Map<Long, ThreeTuple<Long,Long,String>> newRuleEntryKeyInfoMap = new HashMap<>(100);
        for (DynamicObject rule : rules){
            long ruleId = rule.getLong("id");
            DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity){
                // Disabled entries and data types outside snapShotDataType add nothing, so they
                // are absent from the result.
                boolean disable = entry.getBoolean("disable");
                if(disable){
                    continue;
                }
                String dataType = entry.getString("datatype");
                if(!snapShotDataType.contains(dataType)){
                    continue;
                }
                long entryId = entry.getLong("id");
                String bizObjId = entry.getString("bizobj_id");
                long commonFilterId = entry.getLong("commonfilter_id");
                // Only a null data filter tag becomes ""; the other parts are concatenated as they
                // are, so a null amount tag appears as the text "null".
                String dataFilterTag = entry.getString("datafilter_tag") == null ? "" : entry.getString("datafilter_tag");
                long amountTypeId = entry.getLong("amttype_id");
                String amountTag = entry.getString("amount_tag");
                // The fields are joined with no separator into one string that callers can compare
                // between two configurations to spot a changed entry.
                String keyInfo = dataType + bizObjId + commonFilterId + dataFilterTag + amountTypeId + amountTag;
                // Tuple order is rule id, amount type id, key string; the amount type id is kept
                // apart so a caller can build the rule-to-amount-type map for
                // getPlanDetailByRuleAndAmountType.
                newRuleEntryKeyInfoMap.put(entryId,new ThreeTuple<>(ruleId,amountTypeId,keyInfo));
            }

        }
        return newRuleEntryKeyInfoMap;
    }


    /**
     * 根据勾兑配置规则id、对象科目，获取需要同步的方案分录id集合
     * @param ruleAmountTypeMap 勾兑配置规则id和对象科目
     * @return 需要同步的方案分录id集合
     */
    public static Set<Long> getPlanDetailByRuleAndAmountType(Map<Long, Set<Long>> ruleAmountTypeMap){
        // Null or empty input returns an empty mutable set without querying.
        if(ruleAmountTypeMap==null||ruleAmountTypeMap.size()==0){
            return new HashSet<>(0);
        }
        LOGGER.info("ruleAmountTypeMap:{}", String.valueOf(ruleAmountTypeMap));

        // Only the rule reference and the ids and amount type fields of the three entry tabs are
        // loaded; the result maps primary keys to schemes.
        String selectProperties = "reconciliactionconfig.id,modularentryentity.id,amounttype,assistentry.id,amounttype1,basedataentry.id,amounttype2";
        Map<Object, DynamicObject> collection = BusinessDataServiceHelper.loadFromCache("frm_reconciliation_scheme", selectProperties, new QFilter[]{new QFilter("reconciliactionconfig", "in", ruleAmountTypeMap.keySet())});
        if(collection==null||collection.size()==0){
            return new HashSet<>(0);
        }
        Set<Long> invalidatePlanDetailIds = new HashSet<>(100);
        for(DynamicObject plan:collection.values()){
            long ruleId = plan.getLong("reconciliactionconfig.id");
            Set<Long> amountTypes = ruleAmountTypeMap.get(ruleId);
            // Schemes whose rule has no amount types listed are skipped entirely.
            if(amountTypes==null||amountTypes.size()==0){
                continue;
            }
            // All three entry tabs are scanned the same way. An entry is added as soon as one of
            // its amount types is in the rule's set, and break stops scanning its remaining amount
            // types. Example: rule set {10} and entry {3,10,12} are added at 10.
            DynamicObjectCollection firstEntry = plan.getDynamicObjectCollection("modularentryentity");
            for(DynamicObject entryRow:firstEntry){
                long planDetailId = entryRow.getLong("id");
                DynamicObjectCollection amountTypeCollection = entryRow.getDynamicObjectCollection("amounttype");
                for(DynamicObject amountTypeRow:amountTypeCollection){
                    DynamicObject amountType = amountTypeRow.getDynamicObject("fbasedataid");
                    // The id is read as a string and parsed back to long so it can be looked up in
                    // the Long set.
                    String amountTypeId = amountType.getString("id");
                    if(amountTypes.contains(Long.parseLong(amountTypeId))){
                        invalidatePlanDetailIds.add(planDetailId);
                        break;
                    }
                }
            }
            // The second tab keeps its amount types in amounttype1.
            DynamicObjectCollection secondEntry = plan.getDynamicObjectCollection("assistentry");
            for(DynamicObject entryRow:secondEntry){
                long planDetailId = entryRow.getLong("id");
                DynamicObjectCollection amountTypeCollection = entryRow.getDynamicObjectCollection("amounttype1");
                for(DynamicObject amountTypeRow:amountTypeCollection){
                    DynamicObject amountType = amountTypeRow.getDynamicObject("fbasedataid");
                    String amountTypeId = amountType.getString("id");
                    if(amountTypes.contains(Long.parseLong(amountTypeId))){
                        invalidatePlanDetailIds.add(planDetailId);
                        break;
                    }
                }
            }
            // The third tab keeps its amount types in amounttype2.
            DynamicObjectCollection thirdEntry = plan.getDynamicObjectCollection("basedataentry");
            for(DynamicObject entryRow:thirdEntry){
                long planDetailId = entryRow.getLong("id");
                DynamicObjectCollection amountTypeCollection = entryRow.getDynamicObjectCollection("amounttype2");
                for(DynamicObject amountTypeRow:amountTypeCollection){
                    DynamicObject amountType = amountTypeRow.getDynamicObject("fbasedataid");
                    String amountTypeId = amountType.getString("id");
                    if(amountTypes.contains(Long.parseLong(amountTypeId))){
                        invalidatePlanDetailIds.add(planDetailId);
                        break;
                    }
                }
            }
        }
        // The set mixes entry ids from all three tabs of every matching scheme.
        return invalidatePlanDetailIds;
    }

    /**
     * 根据勾兑规则获取勾兑方案id
     * @params ruleIds:需要同步的勾兑规则id集合
     * @return  需要同步的勾兑方案id集合
     */
    public static Set<Long> getPlanIdByRuleId(Set<Long> ruleIds){
        // Null or empty input returns an empty set without querying.
        if(ruleIds==null||ruleIds.size()==0){
            return new HashSet<>(0);
        }
        DynamicObjectCollection planCollection = QueryServiceHelper.query("frm_reconciliation_scheme", "id", new QFilter[]{new QFilter("reconciliactionconfig", "in", ruleIds)});
        if(planCollection.isEmpty()){
            return new HashSet<>(0);
        }
        // Only ids are selected; several rules sharing one scheme collapse into one id.
        return planCollection.stream().map(plan -> plan.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns the reconplan of the most recently ended task that finished with a pass result for
     * this app, org and period. The query sorts by endtime descending and fetches one row, and the
     * method returns null when there is none.
     */
    public static Long getReconPlanId(String appId,Long orgId,Long periodId){
        QFilter taskStatusFilter = new QFilter("taskstatus","=", TaskStatusEnum.FINISHED.getValue());
        QFilter appFilter = new QFilter("bizapp","=",appId);
        QFilter orgFilter = new QFilter("org","=",orgId);
        QFilter periodFilter = new QFilter("period","=",periodId);
        QFilter reconResultFilter = new QFilter("reconresult","=",ReconcilationResultEnum.Pass.getIndexString());
        QFilter[] filters = {taskStatusFilter,orgFilter,appFilter,periodFilter,reconResultFilter};
        DynamicObjectCollection tasks = QueryServiceHelper.query("frm_task", "reconplan", filters,  "endtime DESC",1);
        if(tasks.isEmpty()){
            return null;
        }
        return tasks.get(0).getLong("reconplan");
    }

    /**
     *  获取核算组织和核算账簿下的所有业务组织和核算账簿
     * @param bizBookId 业务账簿id
     * @param bizOrgId 业务组织id
     * @param appId 业务应用id
     * @return 所有业务组织和核算账簿
     */
    public static Tuple<Long, Set<Long>> getBizOrgIds(String appId, Long bizOrgId, Long bizBookId) {
        QFilter idFilter = new QFilter("id", "=", appId);
        // The app number is looked up by id because account book configs and registrations are
        // keyed by number.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number", new QFilter[]{idFilter});
        String appNumber = bizApp.getString("number");
        // The parameter carries org, business book and app number into the RecAccountBookUtil
        // lookups.
        ReconciliationParam param = new ReconciliationParam();
        param.setOrgId(bizOrgId);
        param.setBizBookId(bizBookId);
        param.setAppNumber(appNumber);

        // Passed to the org-based lookup helpers below; its size after them decides the final
        // result.
        Set<Long> acctBookTypeIds = new HashSet<>(16);
        RecAccountBookResult acctBook = null;
        // In new account book mode the app must be registered. Otherwise an app-level or org-level
        // config is used if one exists. With neither, acctBook stays null and the generic org
        // lookup at the bottom runs.
        boolean newAccountBook = RecAccountBookUtil.isNewAccountBook();
        if (newAccountBook) {
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
            // An unregistered app leaves acctBook null, so the flow takes the generic org-based
            // branch.
            if(bookRegisterInfo==null){
                acctBook = null;
            }else{
                acctBook = RecAccountBookUtil.checkNewAcctBooksTypeId(param, appId);
            }
        } else if (RecAccountBookUtil.getAppConfig().containsKey(appNumber) || RecAccountBookUtil.getOrgConfig().containsKey(appNumber)) {
            Long bizId;
            AppBookConfig abCfg;
            // An app-level config resolves the book from the business book id; an org-level config
            // resolves it from the business org id. Both take the entry table name from DapCache.
            if (RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                bizId = param.getBizBookId();
                abCfg = DapCache.getAppConfig().get(param.getAppNumber());
            } else {
                bizId = bizOrgId;
                abCfg = DapCache.getOrgConfig().get(param.getAppNumber());
            }

            acctBook = RecAccountBookUtil.getAcctBookFromBiz(abCfg.acctBookEnryTableName, bizId);
        }
        if (acctBook != null) {
            ReconcilationResultEnum code = acctBook.getCode();
            // On a pass, the method returns at once with the accounting org and the business ids
            // after getBizBookOrgIds; the single-book-type check below is not applied on this
            // path.
            if (ReconcilationResultEnum.Pass == code) {
                Set<Long> bizIds = acctBook.getBizIds();
                RecAccountBookUtil.getBizBookOrgIds(appNumber, bizIds);
                return new Tuple<>(acctBook.getAcctOrgId(), bizIds);
            } else if (ReconcilationResultEnum.noBook != code) {
                return null;
            } else {
                // For noBook, the method retries against enabled books of the accounting orgs,
                // including bizOrgId itself.
                Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
                QFilter orgFilter = new QFilter("org", "in", acctOrgs);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                if (RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                    acctBook = RecAccountBookUtil.getAcctBookByBizBook(appNumber, param.getOrgId(), orgFilter, enableFilter, acctBookTypeIds);
                    // A non-null code from the retry means failure; a null code lets execution
                    // fall through to the single-type check.
                    if (acctBook.getCode() != null) {
                        return null;
                    }
                } else {
                    AppBookConfig config = DapCache.getOrgConfig().get(param.getAppNumber());
                    // If the org config is missing or has no table name, no retry happens, code is
                    // still noBook, and the check below returns null.
                    String tableName = config == null ? null : config.acctBookEnryTableName;
                    if (tableName != null) {
                        acctBook = RecAccountBookUtil.getAcctBook4Org(tableName, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
                        code = acctBook.getCode();
                    }

                    if (code != null) {
                        return null;
                    }
                }
            }
        } else {
            // No book was found by the earlier branches, so the generic org lookup runs with no
            // table name; any result other than a pass returns null.
            Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
            QFilter orgFilter = new QFilter("org", "in", acctOrgs);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            acctBook = RecAccountBookUtil.getAcctBook4Org(null, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
            if (ReconcilationResultEnum.Pass != acctBook.getCode()) {
                return null;
            }
        }
        //核算账簿类型唯一时才返回
        if (acctBookTypeIds.size() == 1) {
            Set<Long> bizIds = new HashSet<>(8);
            bizIds.add(bizBookId);
            bizIds.add(bizOrgId);
            RecAccountBookUtil.getBizBookOrgIds(appNumber, bizIds);
            return new Tuple<>(acctBook.getAcctOrgId(), bizIds);
        } else {
            return null;
        }
    }

}
