/*
 * Stand-in for the platform, not the platform: the metadata of a yes/no field and how it shows.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.entity.property.BooleanProp;

public class CheckBoxField extends Field<BooleanProp> {
    private int showStyle;

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    protected void extra(Map<String, Object> map) {
        map.put("showStyle", showStyle);
    }
}
