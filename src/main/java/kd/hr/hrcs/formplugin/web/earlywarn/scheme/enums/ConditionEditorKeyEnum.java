package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

/**
 * Other keys of the advanced-condition editor. The alias is the text the editor recognises.
 */
public enum ConditionEditorKeyEnum {

    /**
     * The double quote that opens and closes a text literal.
     */
    QUOT("\"");

    private final String alias;

    ConditionEditorKeyEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
