/*
 * Checks how the scheme form embeds the must-condition child form, with data from
 * mustcondition.json. The child is shown in the mustconditiondynflex container and gets the query
 * fields as a JSON custom parameter. It is rebuilt when the scene or business object changes. Its
 * save runs before the scheme's, so conditions are stored only when every field is filled. The
 * scheme and rows helpers and the CHILD id are also used by the other scheme tests in this
 * package.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;

class WarnSchemeBizMustConditionPluginTest {
    /**
     * The child's form id, used both to find the shown form and to find its view.
     */
    static final String CHILD = "hrcs_warnscheme_bizmustcd";

    @BeforeEach
    void reset() {
        Host.reset();
        Host.loadData("mustcondition.json");
    }

    /**
     * Opens the scheme bill by id with no status set. The walk-through tests reuse it to reach the
     * scheme form's buttons.
     */
    static BaseView scheme(long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnscheme");
        parameter.setPkId(id);
        return Host.open(parameter);
    }

    /** The query fields the child was opened with, as alias=name. */
    static List<String> rows(BaseView child) {
        return JSON.parseArray((String) child.getFormShowParameter().getCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE"))
                .stream().map(o -> ((JSONObject) o).getString("fieldAlias") + "="
                        + ((JSONObject) o).getJSONObject("fieldName").getString("zh_CN")).collect(Collectors.toList());
    }

    @Test
    void sceneEmbedsOneRowPerPermissionFieldAndNeitherHidesTheContainer() {
        // Scheme 1301's scene gives two permission fields, and they become rows in order. Scheme
        // 1304 gives none, so the container is hidden and no child opens.
        BaseView scheme = scheme(1301L);
        FormShowParameter shown = scheme.getShownForm(CHILD);
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("mustconditiondynflex", shown.getOpenStyle().getTargetKey());
        assertTrue(scheme.getVisible("mustconditiondynflex"));
        assertEquals(Arrays.asList("hr_person.org.id=部门权限", "hr_person.gender=性别"), rows(scheme.getChildView(CHILD)));

        BaseView none = scheme(1304L);
        assertFalse(none.getVisible("mustconditiondynflex"));
        assertNull(none.getChildView(CHILD));
    }

    @Test
    void businessObjectEmbedsTheMainOrgAndTheFieldsOfAcceptedDimensions() {
        // Scheme 1303 uses a business object. The main org comes first, with its name suffixed
        // ".id", followed by the fields of the accepted dimensions.
        BaseView scheme = scheme(1303L);
        // team's org-team dimension is of another team type and name maps to no dimension
        assertEquals(Arrays.asList("org.id=业务组织.id", "dept.id=行政组织", "workentry.post.id=HR业务单元"),
                rows(scheme.getChildView(CHILD)));
    }

    @Test
    void changingSceneOrBusinessObjectClearsTheConditionsAndRebuildsTheChild() {
        BaseView scheme = scheme(1302L);
        BaseView first = scheme.getChildView(CHILD);
        // Changing the scene clears the stored conditions, closes the old child, drops the
        // condition cache and opens a new child with the new scene's fields.
        scheme.setValue("warnscene", 1202L);
        assertNull(scheme.getModel().getValue("mustconditiondata"));
        assertTrue(first.isClosed());
        assertNull(scheme.getPageCache().get("CACHE_KEY_OF_MUST_CONDITION_DATA"));
        assertEquals(Arrays.asList("hr_person.name=姓名权限"), rows(scheme.getChildView(CHILD)));

        // Clearing the scene and choosing business object test_bizemp rebuilds the child with
        // three fields.
        scheme.setValue("warnscene", null);
        scheme.setValue("warnbizobj", "test_bizemp");
        assertEquals(3, rows(scheme.getChildView(CHILD)).size());
    }

    @Test
    void saveRunsTheChildSaveFirstAndKeepsTheConditions() {
        BaseView scheme = scheme(1301L);
        BaseView child = scheme.getChildView(CHILD);
        // With only one of the two fields filled, save fails with a tip and nothing is stored for
        // the scheme.
        child.setValue("hr_person.org.id", new Object[]{501L});

        assertFalse(scheme.invokeOperation("save").isSuccess());
        assertTrue(scheme.getNotifications().contains("tip: 请按要求填写“必要条件”。"));
        assertNull(Store.get().find("hrcs_warnscheme", 1301L).get("mustconditiondata"));

        child.setValue("hr_person.gender", ",2,");
        assertTrue(scheme.invokeOperation("save").isSuccess());
        // The stored conditions are a JSON array in field order. Picked org ids become "501", and
        // combo text keeps its surrounding commas.
        List<String> saved = JSON.parseArray(Store.get().find("hrcs_warnscheme", 1301L).getString("mustconditiondata"))
                .stream().map(o -> ((JSONObject) o).getString("fieldAlias") + "=" + ((JSONObject) o).getString("value"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("hr_person.org.id=501", "hr_person.gender=,2,"), saved);
    }
}
