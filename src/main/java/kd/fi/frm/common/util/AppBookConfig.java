/*
 * How an app links its business side to accounting books (one row of the platform table
 * dap_bookconfig): by business book ("app" config, the business book entity has an org field) or
 * by business org ("org" config). acctBookEnryTableName is the entry entity whose rows
 * (parentid = business book / org id, acctbook = gl_accountbook id) list the accounting books.
 */
package kd.fi.frm.common.util;

public class AppBookConfig {
    /** Config kind of an org config in dap_bookconfig.configtype; other kinds are app configs. */
    public static final String TYPE_ORG = "2";

    public String appNumber;
    public String configType;
    /** Entity of the business book (app config only), e.g. its org column gives the business org. */
    public String bizBookEntity;
    public String acctBookEnryTableName;
}
