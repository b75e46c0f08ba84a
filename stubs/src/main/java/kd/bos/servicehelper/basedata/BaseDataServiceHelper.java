/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data queries. The stand-in has no base data sharing control: orgId does not restrict the rows,
 * so every row matching the filter counts as usable by the org.
 */
public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : new QFilter[]{filter});
    }
}
