/*
 * Stand-in for the platform, not the platform: the layout metadata of a control built at run time.
 * createControl gives what the client is sent (a map), buildRuntimeControl the server-side control.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private Style style;
    private String customeStyles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** Custom styles, as the designer encodes them. */
    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    /** The control's client metadata: its type (the class name), id, key and the layout set. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.put("id", id);
        map.put("key", key);
        putText(map, "name", name);
        putText(map, "width", width);
        putText(map, "height", height);
        if (style != null) {
            map.put("s", style.createControl());
        }
        if (customeStyles != null) {
            map.put("customeStyles", customeStyles);
        }
        return map;
    }

    protected static void putText(Map<String, Object> map, String key, LocaleString text) {
        if (text != null) {
            map.put(key, text.getLocaleValue());
        }
    }

    /** The server-side control of this layout, keyed as the layout is. */
    public abstract Control buildRuntimeControl();
}
