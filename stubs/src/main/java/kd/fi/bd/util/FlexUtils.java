/* Stand-in for the host platform: only the members this module calls. */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Assist-dimension (flex) helpers. A balance row's assist group values are stored as JSON text in column
 * assgrp_value (path "assgrp.value") of gl_balance, e.g. {"f0001":123,"f0002":"456"}.
 */
public class FlexUtils {

    /**
     * Balance entity and filters restricting each flex key to its value set (empty set = no restriction);
     * the third element lists the flex keys filtered on.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(Map<String, Set<Object>> flexFilter) {
        List<QFilter> filters = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (flexFilter != null) {
            for (Map.Entry<String, Set<Object>> e : flexFilter.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                keys.add(e.getKey());
                filters.add(new FlexValueFilter(e.getKey(), e.getValue()));
            }
        }
        return Triple.of(MainEntityType.of("gl_balance"), filters, keys);
    }

    /** regexp_like on the assist JSON: key maps to one of the values (quoted or not). */
    private static class FlexValueFilter extends QFilter {
        private static final long serialVersionUID = 1L;
        private final String pattern;

        FlexValueFilter(String flexKey, Set<Object> values) {
            super("assgrp.value", "like", null);
            StringBuilder alt = new StringBuilder();
            for (Object v : values) alt.append(alt.length() == 0 ? "" : "|").append(Pattern.quote(String.valueOf(v)));
            pattern = "\"" + Pattern.quote(flexKey) + "\"\\s*:\\s*\"?(" + alt + ")\"?\\s*[,}]";
        }

        @Override
        public String toSql(List<Object> params, Function<String, String> column) {
            params.add(pattern);
            return "(regexp_like(" + column.apply("assgrp.value") + ", ?))";
        }
    }
}
