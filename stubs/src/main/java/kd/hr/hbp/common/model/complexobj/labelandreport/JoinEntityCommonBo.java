/*
 * Stand-in for the HR platform library, not the library itself: one entity taking part in a
 * complex object query, as placed in the entity designer. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class JoinEntityCommonBo {

    private String entityNumber;

    /**
     * Alias of the entity inside the query; field aliases start with it.
     */
    private String entityAlias;

    private String displayName;

    private boolean virtualEntity;

    private int index;

    /**
     * "main" for the main entity, "sub" for a joined one.
     */
    private String type;

    /**
     * Position in the designer tree, "!"-separated.
     */
    private String longNumber;

    /**
     * How this entity is joined; null for the main entity.
     */
    private EntityRelationCommonBo entityRelation;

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }
}
