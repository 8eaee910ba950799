/*
 * Stand-in for the HR platform library, not the library itself: how a joined entity is joined to
 * the entity it hangs under. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;

public class EntityRelationCommonBo {

    /**
     * Number and alias of the entity on the left of the join.
     */
    private String entityNumber;

    private String entityAlias;

    /**
     * Kind of join, e.g. "RightJoin"; "none" or empty while not set.
     */
    private String joinType;

    /**
     * Number and alias of the joined entity.
     */
    private String joinEntityNumber;

    private String joinEntityAlias;

    private List<JoinConditionBo> conditions = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
