/*
 * GL query of the assist tabs: account/assist config.
 */
package kd.fi.frm.common.model2;

import kd.fi.frm.common.model.BaseGlDataParam;

public class GLDataParam2 extends BaseGlDataParam {
    private static final long serialVersionUID = 1L;
    /**
     * Null until set; holds GLAccountConfig2, which carries assist dimensions and value ranges
     * besides accounts, unlike GLDataParam's GLAccountConfig.
     */
    private GLAccountConfig2 accountConfig;

    public GLAccountConfig2 getAccountConfig() { return accountConfig; }
    public void setAccountConfig(GLAccountConfig2 accountConfig) { this.accountConfig = accountConfig; }

}
