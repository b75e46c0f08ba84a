/*
 * Totals of one detail reconciliation batch, split by direction (dc 1 = debit, anything else
 * = credit): amounts that matched, and the business and ledger amounts that did not.
 * Serialised to JSON and appended to the task's ".detail.summery" cache list.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.frm.common.enums.DetailDcEnum;

public class ReconDiffSummeryModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal debitEqualAmount = BigDecimal.ZERO;
    private BigDecimal creditEqualAmount = BigDecimal.ZERO;
    private BigDecimal debitBizDiffAmount = BigDecimal.ZERO;
    private BigDecimal creditBizDiffAmount = BigDecimal.ZERO;
    private BigDecimal debitGlDiffAmount = BigDecimal.ZERO;
    private BigDecimal creditGlDiffAmount = BigDecimal.ZERO;

    /**
     * Adds an amount: equal adds to the matched total, otherwise biz chooses the business or the
     * ledger difference. A null amount adds nothing.
     */
    public synchronized void incrAmount(int dc, boolean equal, boolean biz, BigDecimal amount) {
        if (amount == null) {
            return;
        }
        boolean debit = dc == DetailDcEnum.DEBIT.getValue();
        if (equal) {
            if (debit) {
                debitEqualAmount = debitEqualAmount.add(amount);
            } else {
                creditEqualAmount = creditEqualAmount.add(amount);
            }
        } else if (biz) {
            if (debit) {
                debitBizDiffAmount = debitBizDiffAmount.add(amount);
            } else {
                creditBizDiffAmount = creditBizDiffAmount.add(amount);
            }
        } else if (debit) {
            debitGlDiffAmount = debitGlDiffAmount.add(amount);
        } else {
            creditGlDiffAmount = creditGlDiffAmount.add(amount);
        }
    }

    public BigDecimal getDebitEqualAmount() {
        return debitEqualAmount;
    }

    public BigDecimal getCreditEqualAmount() {
        return creditEqualAmount;
    }

    public BigDecimal getDebitBizDiffAmount() {
        return debitBizDiffAmount;
    }

    public BigDecimal getCreditBizDiffAmount() {
        return creditBizDiffAmount;
    }

    public BigDecimal getDebitGlDiffAmount() {
        return debitGlDiffAmount;
    }

    public BigDecimal getCreditGlDiffAmount() {
        return creditGlDiffAmount;
    }
}
