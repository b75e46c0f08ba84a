-- Platform tables of the stand-in (entity key = table; entry entity a of entity e = table e_a with parentid/seq;
-- "a.b" paths of non-entry references are denormalised columns a_b). Columns are those the module reads.
CREATE TABLE IF NOT EXISTS bos_org (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(255));
COMMENT ON TABLE bos_org IS '组织';
-- business apps: ids are text in the platform
CREATE TABLE IF NOT EXISTS bos_devportal_bizapp (id VARCHAR(64) PRIMARY KEY, number VARCHAR(100), name VARCHAR(255));
CREATE TABLE IF NOT EXISTS bd_currency (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(255));
COMMENT ON TABLE bd_currency IS '币别';
CREATE TABLE IF NOT EXISTS bd_period (id BIGINT PRIMARY KEY, number VARCHAR(50), begindate TIMESTAMP, enddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS bd_accountview (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(255), masterid BIGINT,
  dc INT, accounttable BIGINT, isleaf BOOLEAN, startdate TIMESTAMP, enddate TIMESTAMP);
COMMENT ON TABLE bd_accountview IS '科目';
CREATE TABLE IF NOT EXISTS bd_accountview_checkitementry (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, asstactitem BIGINT);
CREATE TABLE IF NOT EXISTS gl_accountbook (id BIGINT PRIMARY KEY, org BIGINT, bookstype BIGINT, bookstype_accounttype VARCHAR(10),
  accounttable BIGINT, enable BOOLEAN, isendinit BOOLEAN, startperiod BIGINT, basecurrency BIGINT);
-- apps registered with the ledger's account-book service (BookRegisterService)
CREATE TABLE IF NOT EXISTS gl_bookregister (id BIGINT PRIMARY KEY, bizapp VARCHAR(100), bookentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS gl_voucher (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT, period BIGINT, billno VARCHAR(100),
  billstatus VARCHAR(10), sourcebilltype VARCHAR(100), vouchertype BIGINT, vouchertype_name VARCHAR(255));
CREATE TABLE IF NOT EXISTS gl_voucher_entries (id BIGINT PRIMARY KEY, parentid BIGINT, seq INT, eorg BIGINT, eperiod BIGINT,
  account BIGINT, account_masterid BIGINT, assgrp BIGINT, assgrp_value VARCHAR(2000), currency BIGINT, entrydc VARCHAR(10), debitlocal DECIMAL(23,10), creditlocal DECIMAL(23,10),
  debitori DECIMAL(23,10), creditori DECIMAL(23,10));
-- balances: one row per org/book type/period/account/assist group/currency; assgrp_value = assist JSON {"flexkey":id}
CREATE TABLE IF NOT EXISTS gl_balance (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT, period BIGINT, account BIGINT,
  account_masterid BIGINT, assgrp BIGINT, assgrp_value VARCHAR(2000), currency BIGINT,
  beginlocal DECIMAL(23,10), debitlocal DECIMAL(23,10), creditlocal DECIMAL(23,10), endlocal DECIMAL(23,10),
  beginfor DECIMAL(23,10), debitfor DECIMAL(23,10), creditfor DECIMAL(23,10), endfor DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS bos_flex_property (id BIGINT PRIMARY KEY, valuesource VARCHAR(100), valuesource_number VARCHAR(100));
CREATE TABLE IF NOT EXISTS bos_assistantdatagroup (id BIGINT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS bos_assistantdata_detail (id BIGINT PRIMARY KEY, masterid BIGINT, number VARCHAR(100), name VARCHAR(255));

-- app -> accounting book link configs (configtype 1 = by business book, 2 = by business org)
CREATE TABLE IF NOT EXISTS dap_bookconfig (id BIGINT PRIMARY KEY, appnumber VARCHAR(50), configtype VARCHAR(1), bizbookentity VARCHAR(100), acctbookentrytable VARCHAR(100));
-- business org -> accounting org
CREATE TABLE IF NOT EXISTS bos_org_acctrelation (id BIGINT PRIMARY KEY, bizorg BIGINT, acctorg BIGINT);
-- entity display names (number = entity key)
CREATE TABLE IF NOT EXISTS bos_entityobject (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(255));
-- DAP tracker: bill -> voucher relations (reverse = retrieved by a downstream relation)
CREATE TABLE IF NOT EXISTS ai_daptracker (id BIGINT PRIMARY KEY, sourcebillid BIGINT, sourcebilltype VARCHAR(100), voucherid BIGINT, org BIGINT, period BIGINT, reverse BOOLEAN DEFAULT FALSE);
-- account tree: parent account
ALTER TABLE bd_accountview ADD COLUMN IF NOT EXISTS parent BIGINT DEFAULT 0;
