package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

/**
 * How an entity of a warning object template or scene is joined to the entity it hangs under.
 * JSON bean.
 */
public class WarnEntityRelationBo extends EntityRelationCommonBo {

    /**
     * Ids of the stored rows of the left and of the joined entity.
     */
    private String entityId;

    private String joinEntityId;

    /**
     * Where the relation was set, e.g. "warnobjtpl" or "warnscene".
     */
    private String source;

    /**
     * Id of the template or scene it belongs to.
     */
    private String sourceId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getJoinEntityId() {
        return joinEntityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
