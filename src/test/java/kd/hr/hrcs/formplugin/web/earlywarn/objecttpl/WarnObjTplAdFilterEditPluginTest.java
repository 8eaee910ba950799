/*
 * Exercises the advanced-filter part of the object template form hrcs_warnobjtpl, opened in edit
 * status. It checks the field tree and the field keys sent to the condition editor, saving a
 * condition as a calculated field and restoring it on reopening, and how the editor is refreshed
 * when the filter step is reached with a new field selection. Each test works from the data last
 * sent to the conditioneditor control.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

class WarnObjTplAdFilterEditPluginTest {

    /**
     * Fields are written by display name. On save, the gender field and the department tag become
     * the alias hr_person.gender and the calculated field cal1.
     */
    private static final String CONDITION = "[性别] = \"1\" and [部门标签] != \"x\"";

    @BeforeEach
    void load() {
        Host.reset();
        // Every test loads the template data; the first test also loads adfilter.json on top of
        // it.
        Host.loadData("objecttpl/data.json");
    }

    private static BaseView open(Long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnobjtpl");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return Host.open(parameter);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> editor(BaseView view) {
        // The most recent payload sent to the condition editor: a map carrying the method, the
        // value and the key data.
        return (Map<String, Object>) view.getLastControlData("conditioneditor");
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> fieldKeys(BaseView view) {
        // The bracketed names the editor accepts, read from key.fieldItemKey.
        return (Collection<String>) ((Map<String, Object>) editor(view).get("key")).get("fieldItemKey");
    }

    @Test
    void theTreeHoldsTheCoreEntitiesChosenFieldsAndAClickInsertsOne() {
        Host.loadData("adfilter.json");
        BaseView view = open(1001L);
        TreeView tree = view.getControl("fieldtree");
        // Top-level nodes are the core entity, then a node for calculated fields. The entity's
        // children are only the fields chosen on the template.
        assertEquals(Arrays.asList("hr_person", "calculatefields"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "hr_person.org"),
                tree.getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // The keys include a related entity's field as [部门.名称] and a calculated field by its own
        // name, but not the bare [名称].
        assertFalse(fieldKeys(view).contains("[名称]"));
        assertTrue(fieldKeys(view).containsAll(Arrays.asList("[部门.名称]", "[全称]")));

        tree.nodeClick("hr_person.gender");
        assertEquals("insertValue", editor(view).get("method"));
        // A tree click sends an insertValue with the field's bracketed display name.
        assertEquals("[性别]", editor(view).get("value"));
    }

    @Test
    void aConditionSavedOnTheTemplateIsShownOnReopening() {
        BaseView view = open(1001L);
        // The editor's change event carries the condition text, and saving stores it as a
        // calculated field of the template.
        view.customEvent("conditioneditor", "change", CONDITION);
        view.itemClick("bar_save", "save");

        WarnCalFieldBo saved = WarnCalcFieldService.getInstance().loadObjTplADConditionCalFieldsForBo(view.getModel().getDataEntity(), true).get(0);
        // The saved field's view expression uses aliases. It also records the calculated fields
        // and the entity fields it refers to, and its order is 2.
        assertEquals("[hr_person.gender] = \"1\" and [cal1] != \"x\"", saved.getViewExpr());
        assertEquals("cal1", saved.getRefCalculateFields().get(0).getFieldNumber());
        assertEquals(Arrays.asList("hr_person.gender"), saved.getRefEntityFields());
        assertEquals(2, saved.getOrder());
        // After the save, template 1001 has two calculated fields.
        assertEquals(2, WarnCalcFieldService.getInstance().loadAllFieldCalFieldsBySourceId(1001L).length);

        BaseView reopened = open(1001L);
        // Reopening sends init with the condition translated back to display names.
        assertEquals("init", editor(reopened).get("method"));
        assertEquals(CONDITION, editor(reopened).get("value"));
        // Template 1002 is sent to the editor as read-only.
        assertEquals("true", editor(open(1002L)).get("readOnly"));
    }

    @Test
    void reachingFilterdataRefreshesTheEditorWithTheFieldsNowChosen() {
        BaseView view = open(1001L);
        // The second nextstep reaches the filter step. The getAllData event below then sends the
        // designer's state back with only the name field marked as selected.
        view.itemClick("nextstepbtn", "nextstep");
        view.itemClick("nextstepbtn", "nextstep");
        JSONArray fields = JSON.parseArray(view.getPageCache().get("allFieldTreeNodes"));
        fields.forEach(node -> ((JSONObject) node).put("selected", "hr_person.name".equals(((JSONObject) node).getString("fieldAlias"))));
        view.customEvent("customcontrolap", "getAllData", new JSONObject().fluentPut("operate", "nextStep")
                .fluentPut("entityNodes", JSON.parseArray(view.getPageCache().get("joinEntities"))).fluentPut("queryFields", fields)
                .fluentPut("calFields", JSON.parseArray(view.getPageCache().get("calculateFields"))).toJSONString());

        // The editor receives refreshKey without a value, so its text is kept while its keys
        // follow the new selection: name is in and gender is out.
        assertEquals("refreshKey", editor(view).get("method"));
        assertFalse(editor(view).containsKey("value"));
        assertTrue(fieldKeys(view).contains("[姓名]") && !fieldKeys(view).contains("[性别]"));
    }
}
