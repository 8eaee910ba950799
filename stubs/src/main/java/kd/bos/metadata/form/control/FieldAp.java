/*
 * Stand-in for the platform, not the platform: the layout of a field's edit control.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field<?> field;
    private boolean fireUpdEvt;
    private String labelDirection;
    private String textAlign;
    private boolean quickAddNew = true;
    private LocaleString labelWidth;

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** Whether each change of the value reaches the server at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** "h" puts the label beside the value, "v" above it. */
    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** Whether a base-data field offers adding a new record from its picker. */
    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (fireUpdEvt) {
            map.put("fireUpdEvt", true);
        }
        if (!quickAddNew) {
            map.put("quickAddNew", false);
        }
        if (labelDirection != null) {
            map.put("labelDirection", labelDirection);
            map.put("textAlign", textAlign);
        }
        putText(map, "labelWidth", labelWidth);
        if (field != null) {
            map.put("field", field.createControl());
        }
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        if (field != null) {
            edit.setFieldKey(field.getKey());
        }
        return edit;
    }
}
