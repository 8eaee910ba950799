/*
 * Checks the advanced condition editor on the scheme form, with data from adfilter.json. The field
 * tree and the editor's field keys follow the chosen business object, and tree clicks and operator
 * buttons insert text into the editor. Save turns a condition written with display names into a
 * calculated field over entity field paths. A condition that is not true or false, or that names
 * an unknown field, is refused; an empty one removes the stored field; and a preset scheme opens
 * read-only.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

class WarnSchemeAdFilterEditPluginTest {

    /**
     * The fields are written by display name in brackets; save rewrites them as entity field
     * paths.
     */
    private static final String CONDITION = "[Age] > 30 and [Name] = \"x\"";

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadData("adfilter.json");
    }

    /**
     * A null pk opens a new scheme, and any other pk opens that scheme for edit.
     */
    private static BaseView open(Long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnscheme");
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.open(parameter);
    }

    /**
     * Returns the last data pushed to the condition editor control, which carries method, value,
     * key and readOnly entries.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> editor(BaseView view) {
        return (Map<String, Object>) view.getLastControlData("conditioneditor");
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> fieldKeys(BaseView view) {
        return (Collection<String>) ((Map<String, Object>) editor(view).get("key")).get("fieldItemKey");
    }

    /**
     * Loads scheme 5001 afresh, so the count reflects what save stored and not what the open page
     * holds.
     */
    private static int storedConditions() {
        return WarnCalcFieldService.getInstance().loadAllSchemeCalFieldsForBo(open(5001L).getModel().getDataEntity()).size();
    }

    @Test
    void theTreeFollowsTheBusinessObjectAndTheEditorIsCleared() {
        BaseView view = open(null);
        // A business-object warning on test_adperson fills the tree with that entity's fields and
        // refreshes the editor with an empty value. The editor's keys are bracketed display names,
        // compared as a set, so their order is not checked.
        view.setValue("warntype", "bizobj");
        view.setValue("warnbizobj", "test_adperson");
        TreeView tree = view.getControl("fieldtree");
        TreeNode entity = tree.getNodes().get(0);
        assertEquals(Arrays.asList("test_adperson.id", "test_adperson.name", "test_adperson.age"),
                entity.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("refreshKey", editor(view).get("method"));
        assertEquals("", editor(view).get("value"));
        assertEquals(new HashSet<>(Arrays.asList("[id]", "[Name]", "[Age]")), new HashSet<>(fieldKeys(view)));

        // Clicking a field node inserts its bracketed display name, not its path.
        tree.nodeClick("test_adperson.age");
        assertEquals("insertValue", editor(view).get("method"));
        assertEquals("[Age]", editor(view).get("value"));

        // Switching to a scene warning on hr_person empties both the tree and the editor's keys.
        view.setValue("warntype", "scene");
        view.setValue("warnbizobj", "hr_person");
        assertTrue(tree.getNodes().isEmpty());
        assertTrue(fieldKeys(view).isEmpty());
    }

    @Test
    void eachKindOfOperatorButtonInsertsItsText() {
        BaseView view = open(5001L);
        // Each pair is a button key and the exact text it inserts, spaces included: for example "
        // + " for plus and " (" for a left parenthesis.
        String[][] buttons = {{"oper_plus", " + "}, {"oper_gtorequal", " >= "}, {"oper_leftparenthesis", " ("},
            {"oper_dublequotationmark", "\"\""}, {"oper_or", " or "}};
        for (String[] button : buttons) {
            view.click(button[0]);
            assertEquals("insertValue", editor(view).get("method"));
            assertEquals(button[1], editor(view).get("value"));
        }
    }

    @Test
    void aTrueFalseConditionIsSavedAndShownOnReopening() {
        BaseView view = open(5001L);
        view.customEvent("conditioneditor", "change", CONDITION);
        // The change event alone copies the text into adconditionviewexpr, before any save.
        assertEquals(CONDITION, view.getModel().getValue("adconditionviewexpr"));
        assertTrue(view.invokeOperation("save").isSuccess());

        // After save, the page cache holds the calculated field as JSON. Its expression uses field
        // paths, its field number is fixed, its referenced fields follow their order in the text,
        // and its value type is boolean.
        WarnCalFieldBo cached = JSON.parseObject(view.getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD"), WarnCalFieldBo.class);
        assertEquals("[test_adperson.age] > 30 and [test_adperson.name] = \"x\"", cached.getViewExpr());
        assertEquals("AD_CONDITION_CAL_FIELD_NUMBER_warnSchemeAD", cached.getFieldNumber());
        assertEquals(Arrays.asList("test_adperson.age", "test_adperson.name"), cached.getRefEntityFields());
        assertEquals("boolean", cached.getValueType());

        // Reopening initialises the editor with the display-name text, not the stored path form.
        BaseView reopened = open(5001L);
        assertEquals("init", editor(reopened).get("method"));
        assertEquals(CONDITION, editor(reopened).get("value"));
        assertEquals(CONDITION, reopened.getModel().getValue("adconditionviewexpr"));
    }

    @Test
    void aConditionNotTrueOrFalseOrWithAnUnknownFieldIsRefusedAndAnEmptyOneRemovesIt() {
        BaseView view = open(5001L);
        // "[Age] + 1" gives a number, not true or false, and Salary is not a field. Both saves
        // fail with these errors in this order, and nothing is stored.
        view.customEvent("conditioneditor", "change", "[Age] + 1");
        assertFalse(view.invokeOperation("save").isSuccess());
        view.customEvent("conditioneditor", "change", "[Age] > 1 and [Salary] > 2");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("error: 请检查高级条件公式，仅支持返回结果“true”或“false”。", "error: 字段“Salary”不存在。"),
                view.getNotifications());
        assertEquals(0, storedConditions());

        view.customEvent("conditioneditor", "change", CONDITION);
        view.invokeOperation("save");
        assertEquals(1, storedConditions());
        // An empty condition saves successfully and removes both the stored field and its
        // page-cache entry.
        view.customEvent("conditioneditor", "change", "");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(0, storedConditions());
        assertNull(view.getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD"));
    }

    @Test
    void aPresetSchemeOpensReadOnly() {
        // Scheme 5002 opens in view status, with the editor's readOnly set to the string "true".
        BaseView view = open(5002L);
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        assertEquals("true", editor(view).get("readOnly"));
    }
}
