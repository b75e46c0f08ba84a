/*
 * Answers a JSON request for the latest reconciliation task of one organization, business app and
 * period, and returns a JSON status summary. queryTask validates the input, then finds the book
 * type of the organization's enabled main account book. It then reads frm_task rows filtered by
 * organization, app, period, that book type and result type, newest first. assembleResult turns
 * the first row, or the absence of one, into a map with a fixed set of keys, using
 * ExecuteStatusMapper for the status and a reconciliation result description for errMsg. Missing
 * input, bad JSON and a missing main book all raise KDBizException.
 */
package kd.fi.frm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.mservice.api.IReconTaskQueryService;

public class ReconTaskQueryServiceImpl implements IReconTaskQueryService {
    private static final Log logger = LogFactory.getLog(ReconTaskQueryServiceImpl.class);

    // 查询字段常量
    private static final String SELECT_FIELDS = "id,taskstatus,reconresult,creator,begintime,endtime";
    /**
     * Sorting newest first is what makes results.get(0) the latest task.
     */
    private static final String ORDER_BY = "createtime desc";
    private static final String ENTITY_NAME = "frm_task";
    private static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

    @Override
    public String queryTask(String param) {
        logger.info("对账任务查询微服务入参：" + param);

        // 第一步：验证并获取入参
        Map<String, Object> paramMap = parseAndValidateParam(param);
        // The values are read through toString, so numbers and numeric strings both work. For
        // example, {"bizAppId":"x","orgId":100,"periodId":"200"} gives orgId 100 and periodId 200.
        // A non-numeric orgId or periodId throws NumberFormatException rather than KDBizException.
        String bizAppId = paramMap.get("bizAppId").toString();
        Long orgId = Long.valueOf(paramMap.get("orgId").toString());
        Long periodId = Long.valueOf(paramMap.get("periodId").toString());
        // The book type lookup runs before the task query. An organization without an enabled main
        // book fails here and never reaches the task query.
        Long mainBookTypeId = getMainBookTypeId(orgId);
        // 第二步：查询任务表获取最新的任务
        QFilter[] filters = buildFilters(orgId,bizAppId,periodId,mainBookTypeId);
        DynamicObjectCollection results = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_FIELDS,
                filters,
                ORDER_BY
        );
        // A null or empty result becomes null, which assembleResult reports as status N with empty
        // filters.
        DynamicObject latestTask = results != null && !results.isEmpty() ? results.get(0) : null;
        // 第三步：组装返回数据
        Map<String, Object> resultMap = assembleResult(latestTask);
        return JSON.toJSONString(resultMap);
    }

    /**
     * 解析并验证入参
     */
    private Map<String, Object> parseAndValidateParam(String param) {
        // A blank string is rejected before parsing, so whitespace-only input gets the "empty"
        // message rather than the format message.
        if (param == null || param.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("入参不能为空", "ReconTaskQueryServiceImpl_0", "fi-frm-mservice",
                    new Object[0]));
        }

        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(param);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("入参格式错误，无法解析为有效JSON", "ReconTaskQueryServiceImpl_1", "fi-frm-mservice",
                    new Object[0]));
        }
        // This covers a parse that succeeds but yields no object, which the catch above does not
        // see.
        if (jsonObject == null) {
            throw new KDBizException(ResManager.loadKDString("入参格式错误，无法解析为有效JSON", "ReconTaskQueryServiceImpl_1", "fi-frm-mservice",
                    new Object[0]));
        }

        // Copies the parsed fields into a plain HashMap that the validation and value reads work
        // on.
        Map<String, Object> paramMap = new HashMap<>(jsonObject);

        // 验证必填字段
        validateRequiredField(paramMap, "bizAppId");
        validateRequiredField(paramMap, "orgId");
        validateRequiredField(paramMap, "periodId");

        return paramMap;
    }

    /**
     * 验证必填字段
     */
    private void validateRequiredField(Map<String, Object> paramMap, String fieldName) {
        Object value = paramMap.get(fieldName);
        // Whitespace-only strings count as missing. Any non-blank value, such as 0, passes.
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("必填字段缺失：%s", "ReconTaskQueryServiceImpl_2", "fi-frm-mservice",
                    new Object[0]), fieldName));
        }
    }

    /**
     * 构建查询过滤条件
     */
    private QFilter[] buildFilters(Long orgId,String bizAppId,Long periodId,Long bookTypeId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bizAppFilter = new QFilter("bizapp", "=", bizAppId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter bookTypeFilter = new QFilter("booktype","=", bookTypeId);
        // Only tasks whose result type equals the OnlyStatus or NotDetail enum value, as a string,
        // are counted.
        QFilter reconResultTypeFilter = new QFilter("reconresulttype", "in",
                new String[]{String.valueOf(DataTypeEnum.OnlyStatus.getValue()),
                        String.valueOf(DataTypeEnum.NotDetail.getValue())});

        return new QFilter[]{orgFilter, bizAppFilter, periodFilter, bookTypeFilter, reconResultTypeFilter};
    }

    /**
     * 获取主账簿类型ID
     */
    private Long getMainBookTypeId(Long orgId) {
        // 构建查询条件
        QFilter orgFilter = new QFilter("org", "=", orgId); // 核算组织
        QFilter enableFilter = new QFilter("enable", "=", "1"); // 启用
        // All three conditions must hold: same organization, enabled, and a book type whose
        // account type is "1".
        QFilter mainBookFilter = new QFilter("bookstype.accounttype", "=", "1"); // 账簿类型=主账簿

        // 执行查询（只查账簿类型字段）
        DynamicObject acctBook = QueryServiceHelper.queryOne(
                ENTITY_GL_ACCOUNTBOOK,
                "bookstype.id",
                new QFilter[]{orgFilter, enableFilter, mainBookFilter}
        );
        // 校验结果：未找到则抛异常
        if (acctBook != null) {
            // Returns the book type's id, not the account book's own id. This is what the booktype
            // filter on frm_task compares against.
            return acctBook.getLong("bookstype.id");
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到主账簿的账簿类型，请检查核算组织下的会计账簿配置", "ReconTaskQueryServiceImpl_3",
                    "fi-frm-mservice", new Object[0]));
        }
    }

    /**
     * 组装返回结果
     */
    private Map<String, Object> assembleResult(DynamicObject latestTask) {
        Map<String, Object> resultMap = new HashMap<>();

        // 固定值填充
        resultMap.put("onlineViewId", ENTITY_NAME);
        // These three keys are set the same way whether or not a task was found.
        resultMap.put("executionTraceId", "");
        resultMap.put("detailFormShowParam", null);

        // 情况1：找不到任何任务：未开始 + 空billFilters
        if (latestTask == null) {
            resultMap.put("executeStatus", ExecuteStatusMapper.STATUS_NOT_START); // N
            // An empty list rather than null, so callers always get an array for billFilters.
            resultMap.put("billFilters", new ArrayList<>()); // 空列表
            resultMap.put("executor", "");
            resultMap.put("executeStartTime", null);
            resultMap.put("executeEndTime", null);
            resultMap.put("errMsg", "");
        }
        // 情况2：找到任务：按状态映射赋值
        else {
            // 1. 提取源实体字段值
            String taskStatus = latestTask.getString("taskstatus"); // 任务状态：0-未开始 1-进行中
            String reconResult = latestTask.getString("reconresult"); // 对账结果：1-通过 2-不通过
            Object taskId = latestTask.get("id"); // 任务ID
            Object creator = latestTask.get("creator"); // 创建者
            Date executeStartTime = (Date) latestTask.get("begintime"); // 开始时间
            Date executeEndTime = (Date) latestTask.get("endtime");   // 结束时间

            // 2. 调用工具类映射状态
            String executeStatus = ExecuteStatusMapper.mapStatus(taskStatus, reconResult);

            // 3. 组装billFilters（按taskId过滤）
            List<String> billFilters = new ArrayList<>();
            // One serialized filter that selects exactly the chosen task by id.
            QFilter idFilter = new QFilter("id", "=", taskId);
            billFilters.add(idFilter.toSerializedString());

            // 4. 填充返回结果
            resultMap.put("executeStatus", executeStatus);
            resultMap.put("billFilters", billFilters);
            // The creator value is passed through as the query returned it, and the same holds for
            // the two times.
            resultMap.put("executor", creator);
            resultMap.put("executeStartTime", executeStartTime);
            resultMap.put("executeEndTime", executeEndTime);

            // 情况2.1：executeStatus=已完成 → errMsg=""（无错误）
            if (ExecuteStatusMapper.STATUS_FINISHED.equals(executeStatus)) {
                resultMap.put("errMsg", "");
            }
            // 情况2.2：其他状态 → 包含reconResult描述
            else  {
                String errMsg = getReconResultDesc(reconResult);
                resultMap.put("errMsg", errMsg);
            }
        }
        return resultMap;
    }

    /**
     * 获取对账结果描述
     */
    private String getReconResultDesc(String reconResult) {
        try {
            // A null or non-numeric reconResult throws here. Any exception in the parse or the
            // lookup is logged and becomes a null errMsg instead of failing the query.
            int reconResultInt = Integer.parseInt(reconResult);
            return ReconcilationResultEnum.getOrgTypeEnumByIndex(reconResultInt).getName();
        } catch (Exception e) {
            logger.error("获取对账结果描述失败，reconResult=" + reconResult, e);
            return null;
        }
    }
}
