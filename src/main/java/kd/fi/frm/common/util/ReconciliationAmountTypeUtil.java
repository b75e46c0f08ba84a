/*
 * Status expressions of a result row by balance basis: 1 (passed) when every compared
 * difference column (business minus ledger) is zero, else 0.
 */
package kd.fi.frm.common.util;

import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public class ReconciliationAmountTypeUtil {

    public static String getBalanceExpr(ReconAmountTypeEnum balanceBasis) {
        String cond;
        if (balanceBasis == null) {
            balanceBasis = ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE;
        }
        switch (balanceBasis) {
            case DEBIT:
                cond = "debitamount_diff <> 0";
                break;
            case CREDIT:
                cond = "creditamount_diff <> 0";
                break;
            case DEBIT_CREDIT:
                cond = "debitamount_diff <> 0 or creditamount_diff <> 0";
                break;
            default:
                cond = "openingbalance_diff <> 0 or debitamount_diff <> 0 or creditamount_diff <> 0 or closingbalance_diff <> 0";
        }
        return "case when " + cond + " then 0 else 1 end";
    }
}
