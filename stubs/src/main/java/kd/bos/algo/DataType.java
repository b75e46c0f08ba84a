/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** Column type of a DataSet field, with the H2 column type used when rows are materialised. */
public enum DataType {
    StringType("VARCHAR"), LongType("BIGINT"), IntegerType("INTEGER"), BigDecimalType("DECFLOAT"),
    BooleanType("BOOLEAN"), DateType("TIMESTAMP");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /** Maps a JDBC type code (java.sql.Types) of a query column to a DataType. */
    static DataType ofJdbc(int t) {
        switch (t) {
            case java.sql.Types.BIGINT: return LongType;
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return IntegerType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT: case java.sql.Types.REAL: return BigDecimalType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return BooleanType;
            case java.sql.Types.DATE: case java.sql.Types.TIMESTAMP: case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return DateType;
            default: return StringType;
        }
    }
}
