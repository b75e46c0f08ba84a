/* Business metrics of the frm app: each metric point is written to the log. */
package kd.fi.frm.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FrmMetricsServiceHelper {
    private static final Log logger = LogFactory.getLog(FrmMetricsServiceHelper.class);

    public static void bizMetrics(String metric, Date time, Map<String, String> labels, double value) {
        logger.info("metric " + metric + " at " + time + " " + labels + " = " + value);
    }
}
