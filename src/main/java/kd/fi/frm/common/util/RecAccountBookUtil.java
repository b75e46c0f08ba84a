/*
 * Resolves the accounting book (platform table gl_accountbook: org, bookstype, enable,
 * basecurrency, ...) a reconciliation runs against, from a business book or business org, and
 * the business ids (business books / orgs) that belong to that book. The links come from the
 * app's AppBookConfig entry table (parentid = business book / org id, acctbook = book id).
 * Codes: Pass, noBook (nothing found), moreBook (books of several book types), notonly (several
 * books of the requested type).
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParam;

public class RecAccountBookUtil {

    private static final String BOOK = "gl_accountbook";
    private static final String BOOK_FIELDS = "id,org,bookstype";

    /** New account-book mode (apps register their books with BookRegisterService). */
    public static boolean isNewAccountBook() {
        return FaBillParamUtils.getBooleanValue(0L, "frm_new_accountbook");
    }

    public static Map<String, AppBookConfig> getAppConfig() {
        return DapCache.getAppConfig();
    }

    public static Map<String, AppBookConfig> getOrgConfig() {
        return DapCache.getOrgConfig();
    }

    /**
     * New mode: the enabled books of the request's org (of the requested book type when given).
     * Pass carries the book type, the org and the business book plus org as business ids.
     */
    public static RecAccountBookResult checkNewAcctBooksTypeId(ReconciliationParam param, String appId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", param.getOrgId()));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (param.getAcctBookTypeId() != null && param.getAcctBookTypeId() != 0L) {
            filters.add(new QFilter("bookstype", "=", param.getAcctBookTypeId()));
        }
        RecAccountBookResult result = evaluate(QueryServiceHelper.query(BOOK, BOOK_FIELDS, filters.toArray(new QFilter[0])), null);
        if (ReconcilationResultEnum.Pass == result.getCode()) {
            Set<Long> bizIds = new HashSet<>(4);
            if (param.getBizBookId() != null) {
                bizIds.add(param.getBizBookId());
            }
            bizIds.add(param.getOrgId());
            result.setBizIds(bizIds);
        }
        return result;
    }

    public static RecAccountBookResult getAcctBookFromBiz(String entryTable, Long bizId) {
        return getAcctBookFromBiz(entryTable, bizId, null);
    }

    /**
     * The enabled books linked to the business book / org bizId in entryTable (of the given book
     * type when not null/0). On Pass the business ids are all ids linked to the found book.
     */
    public static RecAccountBookResult getAcctBookFromBiz(String entryTable, Long bizId, Long acctBookTypeId) {
        if (entryTable == null || bizId == null) {
            return new RecAccountBookResult(ReconcilationResultEnum.noBook);
        }
        Set<Long> bookIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entryTable, "acctbook",
                new QFilter[] {new QFilter("parentid", "=", bizId)})) {
            bookIds.add(row.getLong("acctbook"));
        }
        bookIds.remove(0L);
        if (bookIds.isEmpty()) {
            return new RecAccountBookResult(ReconcilationResultEnum.noBook);
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "in", bookIds));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (acctBookTypeId != null && acctBookTypeId != 0L) {
            filters.add(new QFilter("bookstype", "=", acctBookTypeId));
        }
        RecAccountBookResult result = evaluate(QueryServiceHelper.query(BOOK, BOOK_FIELDS, filters.toArray(new QFilter[0])), null);
        if (ReconcilationResultEnum.Pass == result.getCode()) {
            Set<Long> bizIds = linkedBizIds(entryTable, result.getAcctBookId());
            bizIds.add(bizId);
            result.setBizIds(bizIds);
        }
        return result;
    }

    /**
     * Adds to bizIds the orgs of the business books among them (app config with a business book
     * entity); returns the same set.
     */
    public static Set<Long> getBizBookOrgIds(String appNumber, Set<Long> bizIds) {
        AppBookConfig cfg = getAppConfig().get(appNumber);
        if (bizIds == null || bizIds.isEmpty() || cfg == null || cfg.bizBookEntity == null || cfg.bizBookEntity.isEmpty()) {
            return bizIds;
        }
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(cfg.bizBookEntity, "org",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(bizIds))})) {
            orgIds.add(row.getLong("org"));
        }
        orgIds.remove(0L);
        bizIds.addAll(orgIds);
        return bizIds;
    }

    /**
     * App-config fallback: enabled books of the org (and its accounting orgs, per orgFilter) that
     * some business book of the app links to. Their book types go into acctBookTypeIds; the code
     * stays null when books were found, else noBook.
     */
    public static RecAccountBookResult getAcctBookByBizBook(String appNumber, Long orgId, QFilter orgFilter,
            QFilter enableFilter, Set<Long> acctBookTypeIds) {
        AppBookConfig cfg = getAppConfig().get(appNumber);
        Set<Long> linked = null;
        if (cfg != null && cfg.acctBookEnryTableName != null) {
            linked = new HashSet<>(8);
            for (DynamicObject row : QueryServiceHelper.query(cfg.acctBookEnryTableName, "acctbook", new QFilter[0])) {
                linked.add(row.getLong("acctbook"));
            }
        }
        DynamicObjectCollection books = QueryServiceHelper.query(BOOK, BOOK_FIELDS, new QFilter[] {orgFilter, enableFilter});
        List<DynamicObject> found = new ArrayList<>(books.size());
        for (DynamicObject book : books) {
            if (linked == null || linked.contains(book.getLong("id"))) {
                found.add(book);
            }
        }
        return collectTypes(found, orgId, acctBookTypeIds, null);
    }

    /**
     * Org-based lookup: enabled books of the org and its accounting orgs (orgFilter); with an entry
     * table only the books linked to bizOrgId there. Book types go into acctBookTypeIds. Success
     * gives Pass without table name and a null code with one; nothing found gives noBook.
     */
    public static RecAccountBookResult getAcctBook4Org(String entryTable, Long bizOrgId, QFilter orgFilter,
            QFilter enableFilter, Set<Long> acctBookTypeIds) {
        Set<Long> linked = null;
        if (entryTable != null) {
            linked = new HashSet<>(8);
            for (DynamicObject row : QueryServiceHelper.query(entryTable, "acctbook",
                    new QFilter[] {new QFilter("parentid", "=", bizOrgId)})) {
                linked.add(row.getLong("acctbook"));
            }
        }
        List<DynamicObject> found = new ArrayList<>(8);
        for (DynamicObject book : QueryServiceHelper.query(BOOK, BOOK_FIELDS, new QFilter[] {orgFilter, enableFilter})) {
            if (linked == null || linked.contains(book.getLong("id"))) {
                found.add(book);
            }
        }
        return collectTypes(found, bizOrgId, acctBookTypeIds, entryTable == null ? ReconcilationResultEnum.Pass : null);
    }

    /**
     * Business orgs of a (non-API) task: the enabled book of the accounting org and book type, and
     * the business books / orgs the app's config links to it. Without book: code noBook and the
     * org itself as business id; without config or links: the org itself.
     */
    public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long orgId, Long bookTypeId) {
        RecAccountBookResult result = new RecAccountBookResult();
        Set<Long> bizIds = new LinkedHashSet<>(8);
        bizIds.add(orgId);
        result.setBizIds(bizIds);
        result.setAcctOrgId(orgId);
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, BOOK_FIELDS, new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            result.setCode(ReconcilationResultEnum.noBook);
            return result;
        }
        result.setAcctBookId(book.getLong("id"));
        result.setAcctBookTypeId(book.getLong("bookstype"));
        AppBookConfig cfg = getAppConfig().get(appNumber);
        if (cfg == null) {
            cfg = getOrgConfig().get(appNumber);
        }
        if (cfg != null && cfg.acctBookEnryTableName != null) {
            bizIds.addAll(linkedBizIds(cfg.acctBookEnryTableName, book.getLong("id")));
            getBizBookOrgIds(appNumber, bizIds);
        }
        return result;
    }

    /** Ids (parentid) of the business books / orgs linked to the book in the entry table. */
    private static Set<Long> linkedBizIds(String entryTable, Long bookId) {
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entryTable, "parentid",
                new QFilter[] {new QFilter("acctbook", "=", bookId)})) {
            ids.add(row.getLong("parentid"));
        }
        ids.remove(0L);
        return ids;
    }

    /** Single-type check on the books found: noBook, moreBook, notonly or Pass. */
    private static RecAccountBookResult evaluate(DynamicObjectCollection books, Long orgId) {
        if (books == null || books.isEmpty()) {
            return new RecAccountBookResult(ReconcilationResultEnum.noBook);
        }
        Set<Long> types = new HashSet<>(4);
        for (DynamicObject book : books) {
            types.add(book.getLong("bookstype"));
        }
        if (types.size() > 1) {
            return new RecAccountBookResult(ReconcilationResultEnum.moreBook);
        }
        if (books.size() > 1) {
            return new RecAccountBookResult(ReconcilationResultEnum.notonly);
        }
        DynamicObject book = books.get(0);
        RecAccountBookResult result = new RecAccountBookResult(ReconcilationResultEnum.Pass);
        result.setAcctBookId(book.getLong("id"));
        result.setAcctBookTypeId(book.getLong("bookstype"));
        result.setAcctOrgId(book.getLong("org"));
        return result;
    }

    /** Collects book types; the org's own book (else the first) gives book, type and org. */
    private static RecAccountBookResult collectTypes(List<DynamicObject> books, Long orgId, Set<Long> acctBookTypeIds,
            ReconcilationResultEnum okCode) {
        if (books.isEmpty()) {
            return new RecAccountBookResult(ReconcilationResultEnum.noBook);
        }
        DynamicObject chosen = books.get(0);
        for (DynamicObject book : books) {
            acctBookTypeIds.add(book.getLong("bookstype"));
            if (orgId != null && orgId == book.getLong("org")) {
                chosen = book;
            }
        }
        RecAccountBookResult result = new RecAccountBookResult(okCode);
        result.setAcctBookId(chosen.getLong("id"));
        result.setAcctBookTypeId(chosen.getLong("bookstype"));
        result.setAcctOrgId(chosen.getLong("org"));
        return result;
    }
}
