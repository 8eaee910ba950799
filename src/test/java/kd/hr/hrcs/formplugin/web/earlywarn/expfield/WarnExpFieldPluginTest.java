/*
 * Drives the computed-field dialog hrcs_warnexpfield through the Host harness and checks how it
 * opens, how its two configuration ways switch, how plugin parameters are mapped through the field
 * picker, and what its ok operation returns or rejects. Every dialog is opened with custom
 * parameters built from the shared expfield.json fixture. Formula text is always set and read on
 * the nested function editor child view, not on the dialog itself. Most tests either read the
 * dialog's page cache and control state after opening, or fill the form, invoke ok, and then
 * inspect the return data or the last tip.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

class WarnExpFieldPluginTest {

    /**
     * Parsed once for the whole class. Tests read its store, fields and joinEntities entries as
     * raw strings, and read the calA, calB, calC and calP entries either as strings (the edited
     * field) or as objects (the other computed fields).
     */
    private static final JSONObject DATA;

    static {
        // A missing or unreadable resource is rethrown unchecked, so class initialisation fails
        // outright and DATA is never left unassigned.
        try {
            DATA = JSON.parseObject(Resources.toString(Resources.getResource("expfield.json"), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void reset() {
        // The harness is reset before the store is loaded, so each test starts from the fixture's
        // store and not from what an earlier test saved or changed.
        Host.reset();
        Store.get().load(DATA.getString("store"));
    }

    /** Opens the dialog as an opener does: the edited field (or none) and the other computed fields. */
    private static BaseView open(String current, String... calFields) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_warnexpfield");
        parameter.setCustomParam("fields", DATA.getString("fields"));
        parameter.setCustomParam("joinEntities", DATA.getString("joinEntities"));
        // The name field is always passed as hidden, which is why the page cache's field map later
        // marks hrpi_person.name with hide "true".
        parameter.setCustomParam("hideFields", Collections.singletonList("hrpi_person.name"));
        if (current != null) {
            // The edited field goes over as the fixture entry's JSON string, and only when one is
            // named; a null current opens the dialog for a new field.
            parameter.setCustomParam("currentCalField", DATA.getString(current));
        }
        if (calFields.length > 0) {
            // The named fixture objects are wrapped in one JSON array. For example, open("calP",
            // "calA", "calP") edits calP and passes both calA and calP as the computed fields.
            parameter.setCustomParam("calFields", new JSONArray(Arrays.stream(calFields).map(DATA::get)
                    .collect(Collectors.toList())).toJSONString());
        }
        return Host.open(parameter);
    }

    private static BaseView editor(BaseView dialog) {
        // The formula editor is a separate child view keyed hbp_funceditor, so its
        // displayfunctiontext value is separate from the dialog's own model.
        return dialog.getChildView("hbp_funceditor");
    }

    /** Fills in a new formula field and clicks ok. */
    private static BaseView ok(String name, String number, String type, String formula, String... calFields) {
        BaseView dialog = open(null, calFields);
        dialog.setValue("name", name);
        dialog.setValue("number", number);
        dialog.setValue("type", type);
        // Way "1" is the formula way (it shows functioncontentflex), so the text set next on the
        // editor is what ok validates.
        dialog.setValue("confway", "1");
        editor(dialog).setValue("displayfunctiontext", formula);
        dialog.invokeOperation("ok");
        return dialog;
    }

    private static String cancelledTip(BaseView dialog) {
        // A cancelled ok leaves no return data and keeps the dialog open. The last notification is
        // the tip behind that cancel, so a call with no notifications fails with an index error.
        assertNull(dialog.getReturnData());
        assertFalse(dialog.isClosed());
        List<String> notifications = dialog.getNotifications();
        return notifications.get(notifications.size() - 1);
    }

    private static DynamicObjectCollection rows(BaseView dialog) {
        // The pluginparams entry holds one row per plugin parameter, with the mapped field's name
        // and alias.
        return dialog.getModel().getEntryEntity("pluginparams");
    }

    @Test
    void opensANewFieldWithTheEditorOfferingTheSelectedFields() {
        BaseView dialog = open(null, "calA");
        // For a new field the number has no lock set (null), whereas an existing field comes back
        // as FALSE.
        assertNull(dialog.getEnable("number"));
        assertEquals(Boolean.TRUE, dialog.getVisible("pluginflex"));
        assertEquals("仅支持英文大小写、数字和下划线。",
                ((Map<?, ?>) dialog.getControlMetadata("number").get("item")).get("emptytip"));
        assertEquals("functionflex", editor(dialog).getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("", editor(dialog).getModel().getValue("displayfunctiontext"));
        JSONObject fieldMap = JSON.parseObject(dialog.getPageCache().get("fieldMapKey"));
        // The field map in the page cache joins the three query fields from the fixture with the
        // passed computed field calA.
        assertEquals(Sets.newHashSet("hrpi_person.age", "hrpi_person.name", "hrpi_empposorgrel.workyears", "calA"),
                fieldMap.keySet());
        assertEquals("true", fieldMap.getJSONObject("hrpi_person.name").get("hide"));
    }

    @Test
    void opensAnExistingFieldLockedWithItsRowsAndWithoutItInTheCache() {
        // When calP itself is edited, its rows are restored in order: row 0 is mapped to the age
        // field and row 1 has no alias.
        BaseView dialog = open("calP", "calA", "calP");
        assertEquals("丙", ((ILocaleString) dialog.getModel().getValue("name")).getLocaleValue());
        assertEquals("string", dialog.getModel().getValue("type"));
        assertEquals(Boolean.FALSE, dialog.getEnable("number"));
        assertEquals("年龄", rows(dialog).get(0).getString("inparamfieldname"));
        assertEquals("hrpi_person.age", rows(dialog).get(0).getString("inparamfieldalias"));
        assertNull(rows(dialog).get(1).getString("inparamfieldalias"));
        // The cached computed fields leave out the field being edited, so of calA and calP only
        // calA remains.
        assertEquals(Collections.singletonList("calA"), JSON.parseArray(dialog.getPageCache().get("calFields"))
                .stream().map(field -> ((JSONObject) field).getString("fieldNumber")).collect(Collectors.toList()));

        BaseView formula = open("calA", "calA", "calB");
        // The stored formula of calA is shown with the referenced field's name in brackets, and
        // the formula area is visible.
        assertEquals("[乙] + 1", editor(formula).getModel().getValue("displayfunctiontext"));
        assertEquals(Boolean.TRUE, formula.getVisible("functioncontentflex"));
    }

    @Test
    void switchingTheWayWithSomethingConfiguredAsksFirst() {
        // Picking a way on an empty dialog asks nothing. Once a formula or plugin service is
        // filled in, each switch raises the same confirm.
        BaseView dialog = open(null);
        dialog.setValue("confway", "1");
        assertNull(dialog.getPendingConfirm());
        assertEquals(Boolean.TRUE, dialog.getVisible("functioncontentflex"));
        editor(dialog).setValue("displayfunctiontext", "[年龄] + 1");

        dialog.setValue("confway", "2");
        assertEquals("修改配置方式，将清空规则配置，确定修改吗？", dialog.getPendingConfirm());
        // Answering No restores way "1" and keeps the formula text; Yes clears the text and shows
        // the plugin area.
        dialog.answerConfirm(MessageBoxResult.No);
        assertEquals("1", dialog.getModel().getValue("confway"));
        assertEquals("[年龄] + 1", editor(dialog).getModel().getValue("displayfunctiontext"));

        dialog.setValue("confway", "2");
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertEquals("", editor(dialog).getModel().getValue("displayfunctiontext"));
        assertEquals(Boolean.TRUE, dialog.getVisible("pluginflex"));

        dialog.setValue("pluginservice", 1001L);
        dialog.setValue("confway", "1");
        // Switching back after choosing service 1001 clears both the service and all of its
        // parameter rows.
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertNull(dialog.getModel().getValue("pluginservice"));
        assertTrue(rows(dialog).isEmpty());
        assertEquals(Boolean.TRUE, dialog.getVisible("functioncontentflex"));
    }

    @Test
    void clearingAMappedFieldClearsItsAliasAndAnotherServiceBringsItsRows() {
        BaseView dialog = open("calP", "calP");
        // Blanking the field name on row 0 also blanks that row's alias, so no alias is left
        // pointing at a removed field.
        dialog.setValue("inparamfieldname", "", 0);
        assertNull(rows(dialog).get(0).get("inparamfieldalias"));

        dialog.setValue("pluginservice", 1002L);
        // Choosing service 1002 replaces the rows with its single parameter, which is required and
        // string-typed.
        assertEquals(1, rows(dialog).size());
        DynamicObject row = rows(dialog).get(0);
        assertEquals(Arrays.asList("p_org", "组织", "string", true), Arrays.asList(row.get("paramnumber"),
                row.get("paramname"), row.get("paramdatatype"), row.get("mustinput")));
    }

    @Test
    void mapsAParameterToAFieldOfItsTypePickedByEntity() {
        // The picker opens modal and single-select, focused on the main entity, with the related
        // entity as a child node.
        BaseView dialog = open(null);
        dialog.setValue("confway", "2");
        dialog.setValue("pluginservice", 1001L);
        EntryGrid grid = dialog.getControl("pluginparams");
        grid.cellClick("inparamfieldname", 0, false);
        dialog.click("inparamfieldname");

        ListShowParameter shown = (ListShowParameter) dialog.getShownForm("hrcs_selectqueryfieldf7");
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertFalse(shown.isMultiSelect());
        ListView picker = (ListView) dialog.getChildView("hrcs_selectqueryfieldf7");
        TreeView tree = picker.getControl("treeview");
        assertEquals("人员", tree.getFocusNode().getText());
        assertEquals("任职经历", tree.getNodes().get(0).getChildren().get(0).getText());
        // Row 0 is offered the age and work-years fields, while row 1 is offered only the name
        // field, so the offer depends on the row.
        assertEquals(Arrays.asList("年龄", "工龄"), names(picker));

        // Clicking the related entity's node narrows the list to that entity's fields only.
        tree.nodeClick("hrpi_person!hrpi_empposorgrel");
        assertEquals(Collections.singletonList("工龄"), names(picker));
        picker.selectRows(picker.getListRows().get(0).getPkValue());
        // The grid's focused row is another one when the picker returns: the alias still goes to row 0.
        dialog.getModel().setEntryCurrentRowIndex("pluginparams", 1);
        picker.close();
        assertEquals(Arrays.asList("工龄", "hrpi_empposorgrel.workyears"), Arrays.asList(
                rows(dialog).get(0).get("inparamfieldname"), rows(dialog).get(0).get("inparamfieldalias")));
        assertNull(rows(dialog).get(1).get("inparamfieldalias"));

        // Closing the picker with no selection leaves row 1's field name empty.
        grid.cellClick("inparamfieldname", 1, false);
        dialog.click("inparamfieldname");
        assertEquals(Collections.singletonList("姓名"), names((ListView) dialog.getChildView("hrcs_selectqueryfieldf7")));
        dialog.getChildView("hrcs_selectqueryfieldf7").close();
        assertNull(rows(dialog).get(1).get("inparamfieldname"));
    }

    private static List<Object> names(ListView picker) {
        // Returns the picker's row names in list order.
        return picker.getListRows().stream().map(row -> row.get("name")).collect(Collectors.toList());
    }

    @Test
    void okReturnsAllFieldsSortedWithTheNewOne() {
        // Passes calA and calB, then adds ageplus as a third field.
        BaseView dialog = ok("年龄加一", "ageplus", "integer", "IF([年龄] > 60, [年龄] + 1, 0)", "calA", "calB");
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) dialog.getReturnData();
        List<WarnCalFieldBo> all = JSON.parseArray(back.get("RETURN_LIST_EXP_FIELD_KEY"), WarnCalFieldBo.class);
        // The returned list keeps the passed fields first and the new one last, with orders
        // starting at 0.
        assertEquals(Arrays.asList("calA", "calB", "ageplus"),
                all.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toList()));
        assertEquals(0, all.stream().mapToInt(WarnCalFieldBo::getOrder).min().getAsInt());
        WarnCalFieldBo current = JSON.parseObject(back.get("RETURN_CURRENT_EXP_FIELD_KEY"), WarnCalFieldBo.class);
        // The new field's index 2 is its position in that list.
        assertEquals(2, current.getIndex());
        // Bracketed names in the typed formula become aliases, written as $alias$ in expr and as
        // [alias] in viewExpr.
        assertEquals("IF($hrpi_person.age$ > 60, $hrpi_person.age$ + 1, 0)", current.getExpr());
        assertEquals("IF([hrpi_person.age] > 60, [hrpi_person.age] + 1, 0)", current.getViewExpr());
        // Type is always "complex", the control type is the chosen type, and the title joins the
        // name and number with " | ".
        assertEquals(Arrays.asList("complex", "integer", "年龄加一 | ageplus"),
                Arrays.asList(current.getType(), current.getControlType(), current.getTitle()));
        assertTrue(dialog.isClosed());
    }

    @Test
    void eachMistakeEndsInItsTipAndACancel() {
        // Each call breaks exactly one rule, so each tip is the one that rule raises.
        assertEquals("tip: 请填写“名称”。", cancelledTip(ok("", "abc", "integer", "[年龄] + 1")));
        assertEquals("tip: 请填写“编码”。", cancelledTip(ok("甲乙", "", "integer", "[年龄] + 1")));
        assertEquals("tip: 编码不能以数字开头，请修改。", cancelledTip(ok("甲乙", "1abc", "integer", "[年龄] + 1")));
        // The name of an existing query field counts as taken.
        assertEquals("tip: 名称已存在，请修改。", cancelledTip(ok("工龄", "abc", "integer", "[年龄] + 1")));
        // Number clashes ignore case: CALB collides with the passed calB.
        assertEquals("tip: 编码已存在，请修改。", cancelledTip(ok("戊", "CALB", "integer", "[年龄] + 1", "calB")));
        // A formula of only spaces counts as empty.
        assertEquals("tip: 表达式不能为空。", cancelledTip(ok("戊", "abc", "integer", " ")));
        // A text formula fails when integer is chosen as the type.
        assertEquals("tip: 当前计算结果类型与已选字段类型不一致，请修改后重试。",
                cancelledTip(ok("戊", "abc", "integer", "[姓名] + \"先生\"")));
        // Only the tip's prefix is checked, because the rest of a syntax error message depends on
        // the formula.
        assertTrue(cancelledTip(ok("戊", "abc", "integer", "[年龄] +")).startsWith("tip: 表达式有误"));

        BaseView plugin = open(null);
        plugin.setValue("name", "戊");
        plugin.setValue("number", "abc");
        plugin.setValue("confway", "2");
        plugin.setValue("pluginservice", 1001L);
        plugin.invokeOperation("ok");
        // Service 1001 has a required parameter, and leaving it unmapped blocks ok.
        assertEquals("tip: 请配置必填的入参字段。", cancelledTip(plugin));

        BaseView cycle = open("calB", "calA", "calB");
        editor(cycle).setValue("displayfunctiontext", "[甲] + 1");
        cycle.invokeOperation("ok");
        // Making calB refer to calA, whose formula refers back to calB, closes a loop. The tip
        // lists the names along that path, starting and ending at the same field.
        assertEquals("tip: [乙, 甲, 乙]存在循环计算，请修改后重试。", cancelledTip(cycle));
    }

    @Test
    void aFieldReachedByTwoPathsIsNoCycle() {
        // With calC also passed, calB's new formula uses only the age field. The dialog closes
        // with no tip, so a field reached by two paths is accepted.
        BaseView dialog = open("calB", "calA", "calB", "calC");
        editor(dialog).setValue("displayfunctiontext", "[年龄] * 3");
        dialog.invokeOperation("ok");
        assertTrue(dialog.isClosed());
        assertTrue(dialog.getNotifications().isEmpty());
    }
}
