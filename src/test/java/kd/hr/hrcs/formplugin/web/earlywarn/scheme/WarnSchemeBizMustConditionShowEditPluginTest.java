/*
 * Checks the must-condition child form, opened either by a scheme from mustcondition.json or on
 * its own with query fields and saved conditions as JSON custom parameters. It builds one input
 * row per field, choosing the control by control type. It shows saved conditions again and writes
 * each edit into the parent's page cache under CACHE_KEY_OF_MUST_CONDITION_DATA. Its unlimited
 * checkbox clears and locks a field and saves All. It narrows org pickers by org function and view
 * scheme, and it drops the cache when closed.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.CHILD;
import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

class WarnSchemeBizMustConditionShowEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Host.loadData("mustcondition.json");
    }

    /**
     * Builds one hr_person query field. fieldPath is the alias after its first dot, so p.dept.id
     * gives dept.id, and the zh_CN name is the alias itself.
     */
    private static JSONObject field(String alias, String controlType, String complexType, String baseDataNum) {
        return new JSONObject().fluentPut("fieldAlias", alias).fluentPut("entityNumber", "hr_person")
                .fluentPut("fieldPath", alias.substring(alias.indexOf('.') + 1))
                .fluentPut("fieldName", new JSONObject().fluentPut("zh_CN", alias)).fluentPut("controlType", controlType)
                .fluentPut("complexType", complexType).fluentPut("baseDataNum", baseDataNum);
    }

    /** The editor opened on its own with these query fields and saved conditions. */
    private static BaseView editor(String conditions, JSONObject... fields) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CHILD);
        parameter.setCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE", JSON.toJSONString(fields));
        parameter.setCustomParam("CUSTOM_KEY_MUST_CONDITIONS_VALUE", conditions);
        return Host.open(parameter);
    }

    /**
     * Reads a multi-basedata value as the ids in its rows, in row order.
     */
    private static List<Object> ids(BaseView view, String key) {
        return ((DynamicObjectCollection) view.getModel().getValue(key)).stream()
                .map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    private static JSONArray cache(BaseView scheme) {
        return JSON.parseArray(scheme.getPageCache().get("CACHE_KEY_OF_MUST_CONDITION_DATA"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsOneInputRowPerField() {
        // One field for each control type tried: text, integer, date, combo, basedata and org.
        BaseView view = editor(null, field("p.name", "text", "normal", null), field("p.age", "integer", "normal", null),
                field("p.birthday", "date", "normal", null), field("hr_person.gender", "combo", "normal", null),
                field("p.dept.id", "basedata", "basedata", "hr_org"), field("p.org", "org", "normal", "bos_org"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) view.getControlMetadata("contentflex").get("items");
        // Each row is summarised as key:type of its first field:item count; a row's key is its
        // alias plus "_row".
        List<String> built = rows.stream().map(row -> {
            List<Map<String, Object>> items = (List<Map<String, Object>>) row.get("items");
            return row.get("key") + ":" + ((Map<String, Object>) items.get(0).get("field")).get("type") + ":" + items.size();
        }).collect(Collectors.toList());
        // Types map as text to TextField, integer to BigIntField, date to DateField, combo to
        // MulComboField, basedata to MulBasedataField and org to OrgField. Only the basedata and
        // org rows hold a second item.
        assertEquals(Arrays.asList("p.name_row:TextField:1", "p.age_row:BigIntField:1", "p.birthday_row:DateField:1",
                "hr_person.gender_row:MulComboField:1", "p.dept.id_row:MulBasedataField:2", "p.org_row:OrgField:2"), built);
        // The gender combo's field metadata lists two items, and the org row's unlimited checkbox
        // allcbx_p.org starts as false.
        assertEquals(2, ((List<?>) ((Map<String, Object>) ((List<Map<String, Object>>) rows.get(3).get("items")).get(0)
                .get("field")).get("items")).size());
        assertEquals(Boolean.FALSE, view.getModel().getValue("allcbx_p.org"));
        assertTrue(view.getControl("p.dept.id") instanceof BasedataEdit);
    }

    @Test
    void showsTheSavedConditionsAgain() {
        // Scheme 1302 saved orgs 501 and 502 and gender ",1,". The org field shows them as ids,
        // and the combo shows its text with the commas.
        BaseView child = scheme(1302L).getChildView(CHILD);
        assertEquals(Arrays.asList(501L, 502L), ids(child, "hr_person.org.id"));
        assertEquals(",1,", child.getModel().getValue("hr_person.gender"));

        // a combo keeps its text whatever its complex type, and the conditions after it still show
        BaseView view = editor("[{\"fieldAlias\":\"p.kind\",\"value\":\",A,B,\",\"controlType\":\"combo\",\"complexType\":\"basedata\","
                        + "\"baseDataNumber\":\"hr_org\"},{\"fieldAlias\":\"p.dept.id\",\"value\":\"All\"},"
                        + "{\"fieldAlias\":\"p.birthday\",\"value\":\"86400000\",\"controlType\":\"date\"}]",
                field("p.kind", "combo", "basedata", "hr_org"), field("p.dept.id", "basedata", "basedata", "hr_org"),
                field("p.birthday", "date", "normal", null));
        // "All" on a basedata field ticks its unlimited checkbox and disables the field. A date
        // saved as the millisecond string "86400000" comes back as a Date with that time.
        assertEquals(",A,B,", view.getModel().getValue("p.kind"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("allcbx_p.dept.id"));
        assertFalse(view.getEnable("p.dept.id"));
        assertEquals(86400000L, ((java.util.Date) view.getModel().getValue("p.birthday")).getTime());
    }

    @Test
    void eachEditIsWrittenToTheParentsConditionCache() {
        BaseView scheme = scheme(1301L);
        BaseView child = scheme.getChildView(CHILD);
        // Each edit rewrites the parent's cache. Several ids are joined with commas, as in
        // "501,502", next to the field name and base data number.
        child.setValue("hr_person.org.id", new Object[]{501L, 502L});
        JSONObject org = cache(scheme).getJSONObject(0);
        assertEquals("501,502", org.getString("value"));
        assertEquals("部门权限", org.getString("fieldName"));
        assertEquals("hr_org", org.getString("baseDataNumber"));

        child.setValue("hr_person.gender", ",1,");
        // The cache keeps field order, not edit order: after editing gender and then org, org's
        // entry stays first.
        child.setValue("hr_person.org.id", new Object[]{502L});
        assertEquals(Arrays.asList("502", ",1,"),
                cache(scheme).stream().map(o -> ((JSONObject) o).getString("value")).collect(Collectors.toList()));
    }

    @Test
    void unlimitedClearsAndLocksTheFieldAndSavesAll() {
        BaseView scheme = scheme(1301L);
        BaseView child = scheme.getChildView(CHILD);
        child.setValue("hr_person.org.id", new Object[]{501L});
        // Ticking unlimited clears the field and disables it, and unticking enables it again.
        child.setValue("allcbx_hr_person.org.id", true);
        assertNull(child.getModel().getValue("hr_person.org.id"));
        assertFalse(child.getEnable("hr_person.org.id"));
        child.setValue("allcbx_hr_person.org.id", false);
        assertTrue(child.getEnable("hr_person.org.id"));

        // With org unlimited and gender filled, save passes and the stored org value is "All".
        child.setValue("allcbx_hr_person.org.id", true);
        child.setValue("hr_person.gender", ",1,");
        assertTrue(scheme.invokeOperation("save").isSuccess());
        assertEquals("All", JSON.parseArray((String) scheme.getModel().getValue("mustconditiondata")).getJSONObject(0).getString("value"));
    }

    @Test
    void theOrgPickerIsNarrowedToTheFieldsOrgFunctionAndViewScheme() {
        BaseView child = scheme(1303L).getChildView(CHILD);
        // -1 is passed as the row. On scheme 1303, org.id's picker gets orgFuncId "01" and view
        // scheme "VS01", while dept.id's picker gets no org function.
        ListShowParameter org = child.openF7("org.id", -1);
        assertEquals("bos_org", org.getFormId());
        assertEquals("01", org.getCustomParam("orgFuncId"));
        assertEquals("VS01", org.getCustomParam("orgViewSchemeNumber"));
        assertNull(child.openF7("dept.id", -1).getCustomParam("orgFuncId"));
    }

    @Test
    void anOrgRowPicksItsOrgIntoTheConditions() {
        BaseView scheme = scheme(1305L);
        BaseView child = scheme.getChildView(CHILD);
        // Scheme 1305 has an org-type row. Closing its bos_org picker with id 601 writes "601"
        // into the parent's cache.
        assertEquals("bos_org", child.openF7("hr_person.payorg.id", -1).getFormId());
        child.closeChild("bos_org", Collections.singletonList(601L));
        assertEquals("601", cache(scheme).getJSONObject(0).getString("value"));
    }

    @Test
    void closingDropsTheConditionCache() {
        BaseView scheme = scheme(1302L);
        // Opening scheme 1302 puts its two saved conditions in the cache, and closing the child
        // removes the key.
        assertEquals(2, cache(scheme).size());
        scheme.getChildView(CHILD).close();
        assertNull(scheme.getPageCache().get("CACHE_KEY_OF_MUST_CONDITION_DATA"));
    }
}
