/*
 * Stand-in for the platform, not the platform: the metadata of a drop-down field and its items.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {
    private List<ComboItem> items = new ArrayList<>();

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    protected void extra(Map<String, Object> map) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("seq", item.getSeq());
            one.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
            one.put("value", item.getValue());
            one.put("imageKey", item.getImageKey());
            list.add(one);
        }
        map.put("items", list);
    }
}
