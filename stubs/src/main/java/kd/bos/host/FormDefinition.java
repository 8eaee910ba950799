/*
 * Stand-in for the platform, not the platform: a form definition read from forms/<formId>.json:
 *   {"caption": text, "type": "form" | "bill" | "list" | "mobile", "entity": entity number,
 *    "plugins": [class names, in order],
 *    "controls": {key: control class | {"type": control class, "items": [keys],
 *                  "operation": operation key run on a click, ...}},
 *    "operations": {operation key: [operation plugin class names]},
 *    "mustinput": [keys of the fields an operation needs filled]}
 * A control class is a simple name from the platform's control packages or a full class name.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public final class FormDefinition {
    private static final Map<String, FormDefinition> CACHE = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.ext.hr.ruleengine.controls.",
        "kd.bos.form.mcontrol.mobtable.", "kd.bos.form.mcontrol."};

    private final String formId;
    private final JSONObject json;

    private FormDefinition(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The definition of the form, or null when the classpath has none. */
    public static FormDefinition find(String formId) {
        if (formId == null) {
            return null;
        }
        FormDefinition definition = CACHE.get(formId);
        if (definition == null) {
            JSONObject json = EntityMetadataCache.readJson("forms/" + formId + ".json");
            if (json == null) {
                return null;
            }
            definition = new FormDefinition(formId, json);
            CACHE.put(formId, definition);
        }
        return definition;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        String caption = json.getString("caption");
        return caption == null ? formId : caption;
    }

    public String getType() {
        String type = json.getString("type");
        return type == null ? "form" : type;
    }

    public String getEntity() {
        return json.getString("entity");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    public List<String> getOperationPlugins(String operationKey) {
        JSONObject operations = json.getJSONObject("operations");
        return operations == null ? Collections.emptyList() : strings(operations.getJSONArray(operationKey));
    }

    public List<String> getMustInputFields() {
        return strings(json.getJSONArray("mustinput"));
    }

    public boolean hasControl(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls != null && controls.containsKey(key);
    }

    /** The control's entry: its class in "type" and whatever else the definition gives it. */
    public JSONObject getControlSpec(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec == null) {
            return null;
        }
        return spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
    }

    public List<String> getItemKeys(String key) {
        JSONObject spec = getControlSpec(key);
        return spec == null ? Collections.emptyList() : strings(spec.getJSONArray("items"));
    }

    public Class<?> getControlClass(String key) {
        JSONObject spec = getControlSpec(key);
        if (spec == null) {
            return null;
        }
        String type = spec.getString("type");
        if (type.contains(".")) {
            return load(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("no control class " + type + " for " + key + " on " + formId);
    }

    static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
