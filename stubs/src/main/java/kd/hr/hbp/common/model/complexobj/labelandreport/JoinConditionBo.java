/*
 * Stand-in for the HR platform library, not the library itself: one "left = right" condition of a
 * join between two entities. Each side is a property path such as "alias.field".
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class JoinConditionBo {

    private String leftProp;

    private String rightProp;

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }
}
