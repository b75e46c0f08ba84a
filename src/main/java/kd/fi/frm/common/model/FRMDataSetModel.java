/*
 * Row layouts of the data sets the reconciliation builds: business rule rows (amounts with _app
 * suffix, assists assist1_app..assist8_app), GL balance rows, detail relation rows, the relation
 * rows of a DAP relation plug-in and the detail export sheet.
 */
package kd.fi.frm.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.frm.common.enums.DataTypeEnum;

public class FRMDataSetModel {
    /** Columns of the detail export: bill org, bill type, bill no, biz assist, bill amount, biz dc,
     * account, voucher no, voucher dc, biz amount, gl amount, difference, parent id. */
    public static final String[] EXPORT_FIELD = {"billorg", "billtype", "billno", "bizassist", "billamount", "bizdc",
        "account", "vchno", "vchdc", "bizamt", "glamt", "diff", "pid"};
    private static final DataType[] EXPORT_TYPE = {DataType.StringType, DataType.StringType, DataType.StringType,
        DataType.StringType, DataType.BigDecimalType, DataType.StringType, DataType.LongType, DataType.StringType,
        DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType};

    public static RowMeta getDetailExportRowMeta() {
        return new RowMeta(EXPORT_FIELD, EXPORT_TYPE);
    }

    /** Business rule rows: currency, 8 assists, rule ids, then the four amounts; the same for every run type. */
    public static RowMeta getBizRowMeta(DataTypeEnum dataType) {
        List<Field> f = new ArrayList<>();
        f.add(new Field("currency", DataType.LongType));
        for (int i = 1; i <= 8; i++) {
            f.add(new Field("assist" + i + "_app", DataType.LongType));
        }
        f.add(new Field("rule", DataType.StringType));
        for (String a : new String[]{"openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app"}) {
            f.add(new Field(a, DataType.BigDecimalType));
        }
        return new RowMeta(f.toArray(new Field[0]));
    }

    /** GL balance rows of the assist tabs: currency, 8 assists, four amounts, combination ids, accounts. */
    public static RowMeta getGLRowMeta() {
        List<Field> f = new ArrayList<>();
        f.add(new Field("currency_gl", DataType.LongType));
        for (int i = 1; i <= 8; i++) {
            f.add(new Field("assist" + i + "_gl", DataType.LongType));
        }
        addGlAmounts(f);
        f.add(new Field("glassgrps", DataType.StringType));
        f.add(new Field("account", DataType.StringType));
        return new RowMeta(f.toArray(new Field[0]));
    }

    /** GL balance rows of the account tab: currency and four amounts. */
    public static RowMeta getGLAcctRowMeta() {
        List<Field> f = new ArrayList<>();
        f.add(new Field("currency_gl", DataType.LongType));
        addGlAmounts(f);
        return new RowMeta(f.toArray(new Field[0]));
    }

    /** Detail rows of the entry-level reconciliation, in the slot order the detail service fills. */
    public static RowMeta getDetailRelateRowMeta() {
        return new RowMeta(new String[]{"currency", "billorg", "assist1_app", "assist2_app", "assist3_app",
            "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app", "billentity", "billid", "billno",
            "bizdc", "billamount", "account", "vchid", "vchdc", "glamount", "bizamt", "glamt", "diff", "pid", "id",
            "nodesize", "rptvchid", "rptvchno"},
            new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.StringType, DataType.LongType, DataType.StringType, DataType.IntegerType, DataType.BigDecimalType,
                DataType.LongType, DataType.StringType, DataType.IntegerType, DataType.BigDecimalType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType,
                DataType.LongType, DataType.IntegerType, DataType.StringType, DataType.StringType});
    }

    /** Relation rows of a DAP relation plug-in: source bill entity, voucher id, source bill id. */
    public static RowMeta getDapRelationRowMeta() {
        return new RowMeta(new String[]{"entity", "voucherid", "sourcebillid"},
            new DataType[]{DataType.StringType, DataType.LongType, DataType.LongType});
    }

    private static void addGlAmounts(List<Field> f) {
        for (String a : new String[]{"openingbalance", "debitamount", "creditamount", "closingbalance"}) {
            f.add(new Field(a + "_gl", DataType.BigDecimalType));
        }
    }
}
