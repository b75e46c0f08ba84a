/*
 * Stages of a reconciliation task whose elapsed time is recorded per task (and plan detail),
 * numbered in the order they run.
 */
package kd.fi.frm.common.enums;

public enum FrmTaskStageEnum {
    GET_BIZ_ORG_ID(1),
    BUILD_PLAN_MODEL(2),
    CHECK_DATA_RULE(3),
    PRE_QUERY_BASE_DATA(4),
    CAL_SHARDING_QUERY(5),
    DEAL_ASSIST(6),
    CUSTOM_PARAM(7),
    BUILD_DATA_RULE_MODEL(8),
    QUERY_BIZ_DATA(9),
    QUERY_GL_DATA(10),
    BIZ_GL_COMPARE(11);

    private final int value;

    FrmTaskStageEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
