/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** A data source for a JobSession (see kd.bos.algo.input.OrmInput). */
public interface Input {
    /** The source's rows as a DataSet. */
    DataSet toDataSet();
}
