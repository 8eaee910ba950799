/*
 * Stand-in for the platform, not the platform: the edit control of a field.
 */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getFieldKey());
    }
}
