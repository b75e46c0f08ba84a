
-- snapshot
-- Business-period balance snapshot: header per org/plan entry/period, rows in frm_bizperiodsnapshot_row.
CREATE TABLE IF NOT EXISTS frm_bizperiodsnapshot (
  id BIGINT PRIMARY KEY, org BIGINT, bizorgids VARCHAR(2000), period BIGINT, plan BIGINT, planentry BIGINT,
  rule BIGINT, appid VARCHAR(64), assistindex VARCHAR(2000), enable CHAR(1) DEFAULT '0', disabled CHAR(1) DEFAULT '0',
  disablereason VARCHAR(64), remark VARCHAR(255), createtime TIMESTAMP, modifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS frm_bizperiodsnapshot_row (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, currency BIGINT,
  assist1 VARCHAR(255), assist2 VARCHAR(255), assist3 VARCHAR(255), assist4 VARCHAR(255),
  assist5 VARCHAR(255), assist6 VARCHAR(255), assist7 VARCHAR(255), assist8 VARCHAR(255), rules VARCHAR(2000),
  openingbalance DECIMAL(23,10), debitamount DECIMAL(23,10), creditamount DECIMAL(23,10), closingbalance DECIMAL(23,10));

-- assist mapping (read by AssistMappingUtil) and business sharding config (read by BizShardingHelper)
CREATE TABLE IF NOT EXISTS frm_assistmapping (id BIGINT PRIMARY KEY, number VARCHAR(64), org BIGINT);
CREATE TABLE IF NOT EXISTS frm_assistmapping_entry (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT,
  bizassistkeys VARCHAR(1000), bizvalues VARCHAR(2000), glvalue BIGINT);
CREATE TABLE IF NOT EXISTS frm_bizshardingcfg (id BIGINT PRIMARY KEY, appnumber VARCHAR(64), entitykey VARCHAR(128),
  shardingfield VARCHAR(128), strategy VARCHAR(64));

-- task (TaskDao): header, plan entries (one per plan detail), rule entries (one per data-rule entry of a plan entry),
-- stage times (TaskTimeCacheHandler). execstatus: 0 waiting, 1 running, 2 finished, 3 error.
CREATE TABLE IF NOT EXISTS frm_task (
  id BIGINT PRIMARY KEY, org BIGINT, createorg BIGINT, creator BIGINT, createtime TIMESTAMP, init BOOLEAN,
  taskstatus VARCHAR(8), reconresulttype VARCHAR(8), reconresult VARCHAR(8), suppinst VARCHAR(128), consinst VARCHAR(128),
  batchno VARCHAR(32), begintime TIMESTAMP, endtime TIMESTAMP, period BIGINT, bizapp VARCHAR(64), booktype BIGINT,
  reconplan BIGINT, datarule BIGINT, glappcfg BIGINT, percent INT DEFAULT 0, totalstep INT DEFAULT 0, exedstep INT DEFAULT 0,
  error VARCHAR(255), error_tag CLOB, apiparam VARCHAR(255), apiparam_tag CLOB);
CREATE TABLE IF NOT EXISTS frm_task_entryentity (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, planentryid BIGINT, execstatus VARCHAR(8), reconresult VARCHAR(8),
  error CLOB, begintime TIMESTAMP, endtime TIMESTAMP);
CREATE TABLE IF NOT EXISTS frm_task_ruleentity (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, taskid BIGINT, ruleentryid BIGINT, execstatus VARCHAR(8),
  datacount INT DEFAULT 0, datasetid VARCHAR(255));
CREATE TABLE IF NOT EXISTS frm_task_timeentry (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, stage INT, planentryid BIGINT, ruleid BIGINT,
  starttime TIMESTAMP, endtime TIMESTAMP, cost BIGINT);

-- reconciliation plan (scheme): header + entries per tab (account, assist, base data); bizassist: business assist
-- flex ids, assistmapping: JSON ledger flex id -> frm_assistmapping id, assistfilterinfo_tag: JSON rows assist key -> ids
CREATE TABLE IF NOT EXISTS frm_reconciliation_scheme (
  id BIGINT PRIMARY KEY, number VARCHAR(64), name VARCHAR(255), org BIGINT, booktype BIGINT, bizapp VARCHAR(64), accounttable BIGINT,
  reconciliactionconfig BIGINT, reconamounttype VARCHAR(8), balancebasis VARCHAR(8), closeparam BOOLEAN DEFAULT FALSE,
  enable CHAR(1) DEFAULT '1', status CHAR(1) DEFAULT 'C');
CREATE TABLE IF NOT EXISTS frm_reconciliation_scheme_modularentryentity (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, amounttype VARCHAR(255), account VARCHAR(2000), currency VARCHAR(2000),
  balancedc1 VARCHAR(8), closeparam BOOLEAN DEFAULT FALSE, enable BOOLEAN DEFAULT TRUE, assistfilterinfo_tag CLOB);
CREATE TABLE IF NOT EXISTS frm_reconciliation_scheme_assistentry (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, amounttype1 VARCHAR(255), account1 VARCHAR(2000), assisttype VARCHAR(2000),
  bizassist VARCHAR(2000), assistmapping VARCHAR(2000), assistrange CLOB, ignoreempty BOOLEAN DEFAULT FALSE, closeparam1 BOOLEAN DEFAULT FALSE,
  enable1 BOOLEAN DEFAULT TRUE);
CREATE TABLE IF NOT EXISTS frm_reconciliation_scheme_basedataentry (
  id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, amounttype2 VARCHAR(255), account2 VARCHAR(2000), basedatatype VARCHAR(255),
  bizassist2 VARCHAR(2000), assistmapping2 VARCHAR(2000), closeparam2 BOOLEAN DEFAULT FALSE, enable2 BOOLEAN DEFAULT TRUE);

-- system parameters (SystemParamHelper): org 0 = all orgs, empty app = all apps
CREATE TABLE IF NOT EXISTS frm_sysparam (id BIGINT PRIMARY KEY, number VARCHAR(128), org BIGINT DEFAULT 0, app VARCHAR(64),
  value VARCHAR(2000));

-- data-fetch rule (bizapp_number: the number of app bizapp): per entry a business object, data type (BizDataTypeEnum), amount type and common filter
CREATE TABLE IF NOT EXISTS frm_datarule (id BIGINT PRIMARY KEY, number VARCHAR(64), bizapp VARCHAR(64), bizapp_number VARCHAR(100), customparam CLOB);
CREATE TABLE IF NOT EXISTS frm_datarule_entryentity (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, bizobj BIGINT,
  bizobj_number VARCHAR(128), bizobj_name VARCHAR(128), datatype INT, amttype BIGINT, amount_tag CLOB, commonfilter BIGINT, disable BOOLEAN DEFAULT FALSE);

-- common filter of a business object: period / business date properties and the assist dimension properties
CREATE TABLE IF NOT EXISTS frm_commonfilter (id BIGINT PRIMARY KEY, number VARCHAR(64), period VARCHAR(128), bizdate VARCHAR(128));
CREATE TABLE IF NOT EXISTS frm_commonfilter_fieldmapentry (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT,
  datatype VARCHAR(8), entityid VARCHAR(128), fieldkey VARCHAR(128));

-- report app config (RptBizAppConfigServiceHelper): ledger reference and query plug-ins of an app
CREATE TABLE IF NOT EXISTS frm_rpt_app (id BIGINT PRIMARY KEY, appid VARCHAR(64), originsys BIGINT, enable BOOLEAN DEFAULT TRUE,
  isgl BOOLEAN DEFAULT FALSE, refglapp BIGINT, vchidtype VARCHAR(8));
CREATE TABLE IF NOT EXISTS frm_rpt_app_pluginentry (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, applytype VARCHAR(8),
  plugindisable BOOLEAN DEFAULT FALSE, pluginclass VARCHAR(255), pluginmethod VARCHAR(128), resulttype VARCHAR(8));
