/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** A named, typed column of a RowMeta. */
public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
