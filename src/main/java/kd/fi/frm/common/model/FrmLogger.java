/*
 * Log of one reconciliation task. Every message goes to the platform log; in analyze mode the
 * messages are also collected (getLogs), and data sets are dumped row by row when printing of
 * data sets is on. Worker threads are tagged against the thread that submitted them.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FrmLogger implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(FrmLogger.class);
    /** At most this many rows of a data set are written by logDataSet. */
    private static final int MAX_DATASET_ROWS = 1000;

    private boolean enable;
    private boolean printDataSet;
    private String parentThread;
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    public void log(String message) {
        logger.info(message);
        if (enable) {
            String thread = String.valueOf(Thread.currentThread().getId());
            logs.add((thread.equals(parentThread) || parentThread == null ? "" : "[" + parentThread + "/" + thread + "] ") + message);
        }
    }

    /** Writes the rows of a copy of the data set, so the caller's data set stays unread. */
    public void logDataSet(String title, DataSet dataSet) {
        if (!enable || !printDataSet || dataSet == null) {
            return;
        }
        String[] fields = dataSet.getRowMeta().getFieldNames();
        StringBuilder text = new StringBuilder(title).append('\n').append(String.join(",", fields));
        int count = 0;
        for (Row row : dataSet.copy()) {
            if (count++ >= MAX_DATASET_ROWS) {
                text.append("\n...");
                break;
            }
            text.append('\n');
            for (int i = 0; i < fields.length; i++) {
                text.append(i == 0 ? "" : ",").append(row.get(fields[i]));
            }
        }
        log(text.toString());
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isPrintDataSet() {
        return printDataSet;
    }

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public String getParentThread() {
        return parentThread;
    }

    public void setParentThread(String parentThread) {
        this.parentThread = parentThread;
    }

    public List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
