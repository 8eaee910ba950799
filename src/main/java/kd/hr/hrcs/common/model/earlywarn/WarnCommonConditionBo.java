package kd.hr.hrcs.common.model.earlywarn;

/**
 * A common condition of a warning scene: a field that warning schemes may filter on. JSON bean.
 */
public class WarnCommonConditionBo {

    /**
     * Where the field comes from; "warnObject" for a query field of the scene.
     */
    private String source;

    /**
     * The field, as its alias.
     */
    private String ruleValue;

    /**
     * Unique key of the condition; schemes refer to the condition by it.
     */
    private String ruleValueUnique;

    /**
     * True when a warning scheme uses the condition, so it cannot be changed.
     */
    private boolean lock;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(String ruleValue) {
        this.ruleValue = ruleValue;
    }

    public String getRuleValueUnique() {
        return ruleValueUnique;
    }

    public void setRuleValueUnique(String ruleValueUnique) {
        this.ruleValueUnique = ruleValueUnique;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
