/*
 * Org helpers for the accounting-book lookup: the accounting orgs a business org posts to
 * (platform table bos_org_acctrelation: bizorg -> acctorg), always including the org itself.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapUtil {

    public static Set<Long> getAcctOrgIncludeSelf(Long bizOrgId) {
        Set<Long> orgs = new HashSet<>(8);
        if (bizOrgId == null) {
            return orgs;
        }
        orgs.add(bizOrgId);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_acctrelation", "acctorg",
                new QFilter[] {new QFilter("bizorg", "=", bizOrgId)})) {
            orgs.add(row.getLong("acctorg"));
        }
        return orgs;
    }
}
