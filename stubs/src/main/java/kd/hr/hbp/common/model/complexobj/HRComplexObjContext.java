/*
 * Stand-in for the HR platform library, not the library itself: the description of a complex
 * object query that the data preview runs.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class HRComplexObjContext {

    /**
     * The entities of the query, the main one first, and how each joined one is joined.
     */
    private List<JoinEntityCommonBo> joinEntities = new ArrayList<>();

    private List<EntityRelationCommonBo> entityRelations = new ArrayList<>();

    private List<QueryFieldCommonBo> queryFields = new ArrayList<>();

    /**
     * The calculated columns in evaluation order, each {number, expr, valueType}.
     */
    private List<Map<String, String>> calculateFields = new ArrayList<>();

    private List<QFilter> filters = new ArrayList<>();

    /**
     * Key of the background query job.
     */
    private String algoxJobKey;

    /**
     * Whether the query result is passed through the field value transfer.
     */
    private boolean transferField;

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

    public List<JoinEntityCommonBo> getJoinEntities() {
        return joinEntities;
    }

    public void setJoinEntities(List<JoinEntityCommonBo> joinEntities) {
        this.joinEntities = joinEntities;
    }

    public void setEntityRelations(List<EntityRelationCommonBo> entityRelations) {
        this.entityRelations = entityRelations;
    }

    public void setQueryFields(List<QueryFieldCommonBo> queryFields) {
        this.queryFields = queryFields;
    }

    public void setCalculateFields(List<Map<String, String>> calculateFields) {
        this.calculateFields = calculateFields;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
