/*
 * GL query of the account tab: account config and currencies.
 */
package kd.fi.frm.common.model.gldata;

import java.util.HashSet;
import java.util.Set;

/**
 * Inherits the common GL query fields from BaseGlDataParam and adds the account config, currencies
 * and a special-currency flag.
 */
public class GLDataParam extends kd.fi.frm.common.model.BaseGlDataParam {
    private static final long serialVersionUID = 1L;
    /**
     * Null until set, unlike currencyIds, so getAccountConfig().getAccountIds() throws before
     * setAccountConfig is called.
     */
    private GLAccountConfig accountConfig;
    /**
     * Never null by default; the setter replaces it with the caller's set, without copying it.
     */
    private Set<Long> currencyIds = new HashSet<>();
    /**
     * Defaults to false; the shown code only stores it.
     */
    private boolean specialCurrency;

    public GLAccountConfig getAccountConfig() { return accountConfig; }
    public void setAccountConfig(GLAccountConfig accountConfig) { this.accountConfig = accountConfig; }
    public Set<Long> getCurrencyIds() { return currencyIds; }
    public void setCurrencyIds(Set<Long> currencyIds) { this.currencyIds = currencyIds; }
    public boolean isSpecialCurrency() { return specialCurrency; }
    public void setSpecialCurrency(boolean specialCurrency) { this.specialCurrency = specialCurrency; }

}
