/*
 * Stand-in for the platform, not the platform: the rule-condition (data filter) control. It holds
 * the condition JSON the user builds in it; what a plugin sends it (its parameters, a picked date,
 * the target switch) is recorded on the view, in order. A control whose definition names a
 * "field" keeps its value in that field of the model too, so a save stores it.
 */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class RuleCondition extends Control {
    private String value;

    public void setContainTarget(boolean containTarget) {
        record("containTarget:" + containTarget);
    }

    /** The condition JSON the control holds; the front end changes it as the user edits. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        JSONObject spec = ((BaseView) view).getFormDefinition().getControlSpec(key);
        if (spec != null && spec.getString("field") != null) {
            getModel().setValue(spec.getString("field"), value);
        }
    }

    /** Puts a date, as text, into the condition being edited. */
    public void setDate(String date) {
        record("date:" + date);
    }

    public void setData(Map<String, Object> data) {
        record(data);
    }
}
