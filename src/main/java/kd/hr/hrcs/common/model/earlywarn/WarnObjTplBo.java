package kd.hr.hrcs.common.model.earlywarn;

/**
 * A warning object template as offered in the scene designer. JSON bean.
 */
public class WarnObjTplBo {

    private String id;

    private String name;

    /**
     * True for the template the scene uses.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
