/*
 * Stand-in for the platform, not the platform: the type of a main entity (a bill, base data or a form's model).
 */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private final PermissionControlType permissionControlType = new PermissionControlType();

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * A copy of the type with its own property list (the properties themselves are shared), so a
     * property added to the copy leaves this type as it is.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setMainOrg(mainOrg);
        copy.getPermissionControlType().setDataDimensionField(permissionControlType.getDataDimensionField());
        copy.setDisplayName(getDisplayName());
        copy.setAlias(getAlias());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    /** The field holding the record's main business organisation (metadata "mainorg"), or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** How data permission is controlled on the entity (metadata "datadimension"). */
    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }
}
