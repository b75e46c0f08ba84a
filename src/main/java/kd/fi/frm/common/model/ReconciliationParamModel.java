/*
 * Working parameters of one reconciliation run, shared by the service, its worker threads and
 * (as JSON) the MQ consumers: task, apps, orgs, period, book type, currency, run kind and flags
 * derived from the data rule, detail-reconciliation selections, analyze-mode settings and the
 * task logger. Collections start empty so callers can add to them directly; the data type
 * defaults to OnlyStatus, the kind of run the reconciliation API performs.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconDataTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * The getters hand out the live collections, snapshot config and logger rather than copies.
 * Anything added through a getter, addAppId or addOrg is seen by every holder of this object. The
 * setters replace the reference outright and accept null.
 */
public class ReconciliationParamModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until it is set. Nothing here builds it.
     */
    private TaskInfo taskInfo;
    /**
     * These three sets start empty so that add calls work without a setter call first. Passing
     * null to setAppIds or setOrgIds makes addAppId or addOrg throw NullPointerException.
     */
    private Set<String> appIds = new HashSet<>();
    private Set<Long> orgIds = new HashSet<>();
    private Set<Long> bizOrgIds = new HashSet<>();
    private Long periodId;
    private Long bookTypeId;
    private Long currency;
    private Long accountTable;
    /**
     * Unlike the sets above, accountIds and accountNumbers have no initial value. Readers must
     * null-check them.
     */
    private Set<Long> accountIds;
    private List<String> accountNumbers;
    private DataTypeEnum dataType = DataTypeEnum.OnlyStatus;
    private DetailTypeEnum detailTypeEnum;
    private AssistTypeEnum assistTypeEnum;
    private ReconDataTypeEnum reconDataTypeEnum;
    private boolean init;
    private boolean api;
    private boolean enableMq;
    private boolean oriResult;
    /**
     * This is the one boolean here that starts true. Every other flag starts false.
     */
    private boolean localCurrency = true;
    private boolean showZeroRow;
    /**
     * These five flags are set one by one. Nothing in this class keeps them consistent with each
     * other or with dataType.
     */
    private boolean hasInit;
    private boolean hasStart;
    private boolean hasClose;
    private boolean hasDebit;
    private boolean hasCredit;
    private Long planDetailId;
    private String bizAssistTable;
    private String assist;
    /**
     * Null until it is set, unlike the collections initialised above.
     */
    private Map<String, Object> customParam;
    /**
     * Created eagerly, so getBizSnapshotConfig returns null only after setBizSnapshotConfig(null).
     */
    private BizSnapshotConfig bizSnapshotConfig = new BizSnapshotConfig();
    /**
     * There is no boolean setter for this flag. setAnalyzeMode() is the only way to turn it on,
     * and nothing on this object turns it back off.
     */
    private boolean analyzeMode;
    /**
     * Primitive longs, so an unset bill or voucher id reads as 0, never null.
     */
    private long analyzeBillId;
    private long analyzeVoucherId;
    private Set<Long> analyzeRuleIds = new HashSet<>();
    /**
     * This value reaches the logger only when setAnalyzeMode() copies it. The copy is taken once,
     * at that moment.
     */
    private boolean printDataSet;
    /**
     * Created eagerly together with the model. If setFrmLogger swaps it after setAnalyzeMode, the
     * enable and printDataSet settings made there are dropped unless the new logger carries its
     * own.
     */
    private FrmLogger frmLogger = new FrmLogger();

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    public AssistTypeEnum getAssistTypeEnum() {
        return assistTypeEnum;
    }

    public void setAssistTypeEnum(AssistTypeEnum assistTypeEnum) {
        this.assistTypeEnum = assistTypeEnum;
    }

    public ReconDataTypeEnum getReconDataTypeEnum() {
        return reconDataTypeEnum;
    }

    public void setReconDataTypeEnum(ReconDataTypeEnum reconDataTypeEnum) {
        this.reconDataTypeEnum = reconDataTypeEnum;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public boolean isShowZeroRow() {
        return showZeroRow;
    }

    public void setShowZeroRow(boolean showZeroRow) {
        this.showZeroRow = showZeroRow;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public boolean isHasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public boolean isHasClose() {
        return hasClose;
    }

    public void setHasClose(boolean hasClose) {
        this.hasClose = hasClose;
    }

    public boolean isHasDebit() {
        return hasDebit;
    }

    public void setHasDebit(boolean hasDebit) {
        this.hasDebit = hasDebit;
    }

    public boolean isHasCredit() {
        return hasCredit;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public String getBizAssistTable() {
        return bizAssistTable;
    }

    public void setBizAssistTable(String bizAssistTable) {
        this.bizAssistTable = bizAssistTable;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public BizSnapshotConfig getBizSnapshotConfig() {
        return bizSnapshotConfig;
    }

    public void setBizSnapshotConfig(BizSnapshotConfig bizSnapshotConfig) {
        this.bizSnapshotConfig = bizSnapshotConfig;
    }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        this.analyzeRuleIds = analyzeRuleIds;
    }

    public boolean getPrintDataSet() {
        return printDataSet;
    }

    /**
     * Changes only this field and leaves the logger untouched. To get data set dumps, call it
     * before setAnalyzeMode(), not after.
     */
    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public FrmLogger getFrmLogger() {
        return frmLogger;
    }

    public void setFrmLogger(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }
    /**
     * Writes into whichever set is current. Adding the same id twice leaves one entry.
     */
    public void addAppId(String appId) {
        appIds.add(appId);
    }

    public void addOrg(Long orgId) {
        orgIds.add(orgId);
    }

    /** Turns analyze mode on: the task logger collects messages and, if asked, data set dumps. */
    public void setAnalyzeMode() {
        // The order matters: the logger is enabled first, then given the current printDataSet
        // value. Example: setPrintDataSet(true) followed by setAnalyzeMode() makes logDataSet
        // write rows. In the reverse order the logger keeps printDataSet false.
        analyzeMode = true;
        frmLogger.setEnable(true);
        frmLogger.setPrintDataSet(printDataSet);
    }

    /**
     * FrmLogger.log always writes to the platform log. It adds the message to the collected list
     * only once setAnalyzeMode() has enabled the logger.
     */
    public void log(String message) {
        frmLogger.log(message);
    }
}
