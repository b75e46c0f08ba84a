-- Example data of the start (HostExample): one accounting org with one book and period, receivable
-- accounts, a customer assist, a reconciliation plan with account, account+assist and assist details,
-- its data-fetch rule over two business documents, and the ledger balances. Account totals agree, so the
-- account detail passes; the receipt of 80 is booked to customer C02 in business but to C01 in the
-- ledger, so the account+assist and assist details fail.
MERGE INTO bos_org KEY(id) VALUES (100, '100', 'Example org');
MERGE INTO bos_devportal_bizapp KEY(id) VALUES ('ar01', 'ar', 'Receivables');
MERGE INTO bd_currency KEY(id) VALUES (1, 'CNY', 'Renminbi');
MERGE INTO bd_period KEY(id) VALUES (202612, '202612', TIMESTAMP '2026-12-01 00:00:00', TIMESTAMP '2026-12-31 23:59:59');
MERGE INTO gl_accountbook (id, org, bookstype, bookstype_accounttype, accounttable, enable, isendinit, startperiod, basecurrency)
  KEY(id) VALUES (700, 100, 7, '1', 5, TRUE, TRUE, 202612, 1);
MERGE INTO bd_accountview (id, number, name, masterid, dc, accounttable, isleaf, startdate, enddate, parent) KEY(id) VALUES
  (5001, '1122', 'Accounts receivable', 5001, 1, 5, TRUE, TIMESTAMP '2000-01-01 00:00:00', TIMESTAMP '2999-12-31 00:00:00', 0),
  (5002, '2203', 'Advances from customers', 5002, -1, 5, TRUE, TIMESTAMP '2000-01-01 00:00:00', TIMESTAMP '2999-12-31 00:00:00', 0);
MERGE INTO bd_accountview_checkitementry KEY(id) VALUES (5101, 5001, 1, 9001);
MERGE INTO bos_flex_property KEY(id) VALUES (9001, 'bd_customer', 'bd_customer');
CREATE TABLE IF NOT EXISTS bd_customer (id BIGINT PRIMARY KEY, masterid BIGINT, number VARCHAR(50), name VARCHAR(255));
MERGE INTO bd_customer KEY(id) VALUES (801, 801, 'C01', 'Customer one'), (802, 802, 'C02', 'Customer two');

-- ledger balances of account 1122 per customer
MERGE INTO gl_balance (id, org, booktype, period, account, account_masterid, assgrp, assgrp_value, currency,
  beginlocal, debitlocal, creditlocal, endlocal, beginfor, debitfor, creditfor, endfor) KEY(id) VALUES
  (1001, 100, 7, 202612, 5001, 5001, 1, '{"9001":801}', 1, 0, 100, 80, 20, 0, 100, 80, 20),
  (1002, 100, 7, 202612, 5001, 5001, 2, '{"9001":802}', 1, 0, 250, 0, 250, 0, 250, 0, 250);

-- business documents: receivable bills (debit), receipts (credit), initial bills (none)
CREATE TABLE IF NOT EXISTS ar_finarbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), org BIGINT, period BIGINT,
  bizdate TIMESTAMP, currency BIGINT, customer BIGINT, amount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS ar_receivingbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), org BIGINT, period BIGINT,
  bizdate TIMESTAMP, currency BIGINT, customer BIGINT, amount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS ar_initbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), org BIGINT, period BIGINT,
  bizdate TIMESTAMP, currency BIGINT, customer BIGINT, amount DECIMAL(23,10));
MERGE INTO ar_finarbill KEY(id) VALUES
  (3001, 'AR-001', 100, 202612, TIMESTAMP '2026-12-05 00:00:00', 1, 801, 100),
  (3002, 'AR-002', 100, 202612, TIMESTAMP '2026-12-06 00:00:00', 1, 802, 250);
MERGE INTO ar_receivingbill KEY(id) VALUES
  (3101, 'RC-001', 100, 202612, TIMESTAMP '2026-12-20 00:00:00', 1, 802, 80);

-- data-fetch rule: amount type 1 = debit (receivable bills), 2 = credit (receipts)
MERGE INTO frm_commonfilter KEY(id) VALUES (501, 'AR', 'period', 'bizdate');
MERGE INTO frm_commonfilter_fieldmapentry KEY(id) VALUES (5011, 501, 1, '1', 'bd_customer', 'customer');
MERGE INTO frm_datarule (id, number, bizapp) KEY(id) VALUES (401, 'AR-RULE', 'ar01');
MERGE INTO frm_datarule_entryentity (id, parentid, seq, bizobj, bizobj_number, bizobj_name, datatype, amttype, amount_tag, commonfilter, disable)
  KEY(id) VALUES
  (411, 401, 1, 601, 'ar_finarbill', 'Receivable bill', 4, 1, 'amount', 501, FALSE),
  (412, 401, 2, 602, 'ar_receivingbill', 'Receipt', 5, 2, 'amount', 501, FALSE),
  (413, 401, 3, 603, 'ar_initbill', 'Initial bill', 1, 1, 'amount', 501, FALSE),
  (414, 401, 4, 603, 'ar_initbill', 'Initial bill', 2, 1, 'amount', 501, FALSE);
-- start balances of ar come from the business-period snapshot (saved by passing API runs)
MERGE INTO frm_sysparam (id, number, org, value) KEY(id) VALUES (1, 'balance_from_snapshot', 0, 'true');

-- reconciliation plan of the org, book type 7 and app ar (debit and credit compared, period close on)
MERGE INTO frm_reconciliation_scheme (id, number, name, org, booktype, bizapp, accounttable, reconciliactionconfig,
  reconamounttype, balancebasis, closeparam, enable) KEY(id) VALUES (201, 'AR-PLAN', 'Receivables plan', 100, 7, 'ar01', 5, 401, '1', '2', TRUE, '1');
MERGE INTO frm_reconciliation_scheme_modularentryentity (id, parentid, seq, amounttype, account, currency, balancedc, closeparam, enable)
  KEY(id) VALUES (301, 201, 1, '1,2', '5001', '1', '1', TRUE, TRUE);
MERGE INTO frm_reconciliation_scheme_assistentry (id, parentid, seq, amounttype1, account1, assisttype, bizassist, closeparam1, enable1)
  KEY(id) VALUES (311, 201, 1, '1,2', '5001', '9001', '9001', TRUE, TRUE);
MERGE INTO frm_reconciliation_scheme_basedataentry (id, parentid, seq, amounttype2, account2, basedatatype, bizassist2, closeparam2, enable2)
  KEY(id) VALUES (321, 201, 1, '1,2', '', '9001', '9001', TRUE, TRUE);

-- audited vouchers of 202612, as the balances sum them (read instead of the balances when the module's
-- parameter frm_query_gl_balance_by_service is false)
MERGE INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcebilltype, vouchertype, vouchertype_name) KEY(id) VALUES
  (4201, 100, 7, 202612, 'V-201', 'C', 'ar_finarbill', 1, 'Memo'),
  (4202, 100, 7, 202612, 'V-202', 'C', 'ar_receivingbill', 1, 'Memo'),
  (4203, 100, 7, 202612, 'V-203', 'C', 'ar_finarbill', 1, 'Memo');
MERGE INTO gl_voucher_entries (id, parentid, seq, eorg, eperiod, account, assgrp, assgrp_value, currency, entrydc,
  debitlocal, creditlocal, debitori, creditori) KEY(id) VALUES
  (4211, 4201, 1, 100, 202612, 5001, 1, '{"9001":801}', 1, '1', 100, 0, 100, 0),
  (4221, 4202, 1, 100, 202612, 5001, 1, '{"9001":801}', 1, '-1', 0, 80, 0, 80),
  (4231, 4203, 1, 100, 202612, 5001, 2, '{"9001":802}', 1, '1', 250, 0, 250, 0);

-- detail reconciliation (HostExample's detail run, plan detail 301, period 202701): AR-101 has one voucher of the
-- same amount (equal), AR-102 and AR-103 share one voucher of 90 against 100 (not equal), receipt RC-101 has no
-- voucher (bill only) and voucher V-003 no document (voucher only)
MERGE INTO bd_period KEY(id) VALUES (202701, '202701', TIMESTAMP '2027-01-01 00:00:00', TIMESTAMP '2027-01-31 23:59:59');
MERGE INTO ar_finarbill KEY(id) VALUES
  (3201, 'AR-101', 100, 202701, TIMESTAMP '2027-01-05 00:00:00', 1, 801, 120),
  (3202, 'AR-102', 100, 202701, TIMESTAMP '2027-01-06 00:00:00', 1, 802, 60),
  (3203, 'AR-103', 100, 202701, TIMESTAMP '2027-01-07 00:00:00', 1, 801, 40);
MERGE INTO ar_receivingbill KEY(id) VALUES
  (3301, 'RC-101', 100, 202701, TIMESTAMP '2027-01-20 00:00:00', 1, 802, 30);
MERGE INTO gl_voucher KEY(id) VALUES
  (4001, 100, 7, 202701, 'V-001', 'C', 'ar_finarbill', 1, 'Memo'),
  (4002, 100, 7, 202701, 'V-002', 'C', 'ar_finarbill', 1, 'Memo'),
  (4003, 100, 7, 202701, 'V-003', 'C', '', 1, 'Memo');
MERGE INTO gl_voucher_entries (id, parentid, seq, eorg, eperiod, account, assgrp, currency, entrydc, debitlocal,
  creditlocal, debitori, creditori) KEY(id) VALUES
  (4011, 4001, 1, 100, 202701, 5001, 1, 1, '1', 120, 0, 120, 0),
  (4021, 4002, 1, 100, 202701, 5001, 2, 1, '1', 90, 0, 90, 0),
  (4031, 4003, 1, 100, 202701, 5001, 1, 1, '1', 50, 0, 50, 0);
MERGE INTO ai_daptracker (id, sourcebillid, sourcebilltype, voucherid, org, period) KEY(id) VALUES
  (4101, 3201, 'ar_finarbill', 4001, 100, 202701),
  (4102, 3202, 'ar_finarbill', 4002, 100, 202701),
  (4103, 3203, 'ar_finarbill', 4002, 100, 202701);

-- the data rule's app number (denormalised copy of bizapp.number)
MERGE INTO frm_datarule (id, bizapp_number) KEY(id) VALUES (401, 'ar');
