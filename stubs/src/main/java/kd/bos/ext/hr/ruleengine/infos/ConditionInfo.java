/*
 * Stand-in for the platform, not the platform: one condition of a rule condition; its param is the
 * name of the parameter (field) it tests. JSON bean.
 */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {
    private String param;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
