package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * The edit controls of query fields on a form built at run time.
 */
public final class FieldUtils {

    private FieldUtils() {
    }

    /**
     * The edit of the field, keyed with its alias on the plugin's view: a base-data edit (with its
     * picker) for a field holding references, a plain edit otherwise.
     */
    public static FieldEdit getEdit(WarnQueryFieldBo queryField, AbstractFormPlugin plugin) {
        FieldEdit edit = FieldPropUtils.isReference(queryField) ? new BasedataEdit() : new FieldEdit();
        edit.setKey(queryField.getFieldAlias());
        edit.setView(plugin.getView());
        return edit;
    }
}
