package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * An entity of a warning object template or scene, as placed in the entity designer. JSON bean.
 */
public class WarnJoinEntityBo extends JoinEntityCommonBo {

    /**
     * Id of the stored row.
     */
    private String id;

    /**
     * True for an entity of the template core; a scene adds non-core entities around it.
     */
    private boolean core;

    /**
     * Long number of the entity this one hangs under; empty for the main entity.
     */
    private String parentLongNumber;

    /**
     * Depth in the designer tree, 0 for a root.
     */
    private Integer level;

    /**
     * Where the entity was placed, e.g. "warnobjtpl" or "warnscene".
     */
    private String source;

    /**
     * Id of the template or scene it belongs to.
     */
    private String sourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isCore() {
        return core;
    }

    public void setCore(boolean core) {
        this.core = core;
    }

    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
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

    /**
     * Read from JSON, the relation is a warning relation, so that its source and record ids stay.
     */
    public void setEntityRelation(WarnEntityRelationBo entityRelation) {
        super.setEntityRelation(entityRelation);
    }
}
