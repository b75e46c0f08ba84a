/*
 * GL query of the assist tabs: account/assist config.
 */
package kd.fi.frm.common.model2;

import java.util.*;
import kd.fi.frm.common.model.BaseGlDataParam;
import java.math.BigDecimal;

public class GLDataParam2 extends kd.fi.frm.common.model.BaseGlDataParam {
    private static final long serialVersionUID = 1L;
    private GLAccountConfig2 accountConfig;

    public GLAccountConfig2 getAccountConfig() { return accountConfig; }
    public void setAccountConfig(GLAccountConfig2 accountConfig) { this.accountConfig = accountConfig; }

}
