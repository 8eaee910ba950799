/*
 * Stand-in for the platform, not the platform: a column of a mobile table: the field it shows, its
 * caption and font size, and custom properties kept with it.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class MobTableColumn extends Control {
    private String id;
    private String fieldKey;
    private LocaleString caption;
    private IDataModel model;
    private int fontSize;
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }
}
