/*
 * Exercises the warning scene bill form, which builds on a warning-object template. A scene shows
 * the template's core entities first, then its own entities, query fields and calculated fields.
 * Each test loads the template and scene fixtures and opens scene 9001, which a scheme uses, scene
 * 9002, or a new scene. It then drives the same wizard steps and designer events as the template
 * form, along with the calculated-field dialog, the hrwarnscene condition control and the message
 * editors. Helpers build the designer's replies and the dialog input from the page cache, so the
 * cache is the state each step is checked against.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;

class WarnSceneCommonEditTest {

    /**
     * A sub entity hr_org aliased org2 at long number 0!2 under the main entity. One test rewrites
     * it into a deeper org3 node.
     */
    private static final String ORG_SUB = "{\"entityNumber\":\"hr_org\",\"entityAlias\":\"org2\",\"type\":\"sub\",\"longNumber\":\"0!2\",\"parentLongNumber\":\"0\"}";

    @BeforeEach
    void load() {
        // Both fixtures are loaded because the scenes refer to templates 1001 and 1002 from the
        // template data.
        Host.reset();
        Host.loadData("objecttpl/data.json");
        Host.loadData("scene/data.json");
    }

    /**
     * A null pk opens a new scene in ADDNEW, and any other pk opens in EDIT. The copy flag is
     * passed here as the string true.
     */
    private static BaseView open(Long pk, boolean copy) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnscene");
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            parameter.setCustomParam("iscopy", "true");
        }
        return Host.open(parameter);
    }

    private static BaseView onDefineField(Long pk) {
        BaseView view = open(pk, false);
        view.itemClick("nextstepbtn", "nextstep");
        return view;
    }

    private static JSONArray cached(BaseView view, String key) {
        return JSON.parseArray(view.getPageCache().get(key));
    }

    private static List<String> keys(JSONArray items, String key) {
        return items.stream().map(item -> ((JSONObject) item).getString(key)).collect(Collectors.toList());
    }

    private static JSONObject sent(BaseView view, String control) {
        // Round-trips the control's last data through JSON text so it can be read with JSONObject
        // getters.
        return JSON.parseObject(JSON.toJSONString(view.getLastControlData(control)));
    }

    private static String tab(BaseView view) {
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    /** The designer answers getAllData with its entities, the tree fields of these aliases selected and its calculated fields (none on a new scene). */
    private static void reply(BaseView view, String operate, String... selected) {
        // Every cached tree node is sent, and a node is selected exactly when its alias is among
        // the given ones.
        JSONArray fields = cached(view, "allFieldTreeNodes");
        fields.forEach(node -> ((JSONObject) node).put("selected", Arrays.asList(selected).contains(((JSONObject) node).getString("fieldAlias"))));
        view.customEvent("customcontrolap", "getAllData", new JSONObject().fluentPut("entityNodes", cached(view, "joinEntities"))
                .fluentPut("queryFields", fields).fluentPut("calFields", Optional.ofNullable(cached(view, "calculateFields")).orElseGet(JSONArray::new)).fluentPut("operate", operate).toJSONString());
    }

    /** The designer opens the calculated-field dialog on its selected fields and calculated fields. */
    private static BaseView calField(BaseView view, Object current) {
        JSONArray selected = cached(view, "allFieldTreeNodes");
        // Only the fields already marked selected in the cached tree are offered to the dialog.
        selected.removeIf(node -> !((JSONObject) node).getBooleanValue("selected"));
        view.customEvent("customcontrolap", "editCalField", new JSONObject().fluentPut("fieldNodes", selected)
                .fluentPut("calFields", cached(view, "calculateFields")).fluentPut("currentCalField", current).toJSONString());
        // Returns the calculated-field dialog that the event opened as a child view, so tests can
        // fill it in.
        return view.getChildView("hrcs_warnexpfield");
    }

    /** A new string field of that formula, confirmed in the dialog. */
    private static BaseView newField(BaseView view, String number, String formula) {
        BaseView dialog = calField(view, null);
        dialog.setValue("name", number);
        dialog.setValue("number", number);
        // Every field made by this helper has type string and confway 1, so only the name, number
        // and formula vary.
        dialog.setValue("type", "string");
        dialog.setValue("confway", "1");
        return formula(dialog, formula);
    }

    private static BaseView formula(BaseView dialog, String formula) {
        // The formula is typed into the nested function editor and ok is invoked on the dialog.
        // The dialog is returned so a test can see whether it closed or showed a tip.
        dialog.getChildView("hbp_funceditor").setValue("displayfunctiontext", formula);
        dialog.invokeOperation("ok");
        return dialog;
    }

    private static void delete(BaseView view, int entity, JSONArray calFields) {
        // Deletes the entity at that index of the cached list, passing alongside the calculated
        // fields the designer would send.
        view.customEvent("customcontrolap", "delEntity", new JSONObject().fluentPut("entityInfo", cached(view, "joinEntities").get(entity))
                .fluentPut("calFields", calFields).toJSONString());
    }

    @Test
    void openingAStoredSceneCachesTheTemplatesCoreEntitiesThenItsOwn() {
        BaseView view = open(9001L, false);
        JSONArray entities = cached(view, "joinEntities");
        // The template's entities come first, followed by the scene's own sc_org.
        assertEquals(Arrays.asList("hr_person", "hr_org", "sc_org"), keys(entities, "entityAlias"));
        JSONObject relation = entities.getJSONObject(2).getJSONObject("entityRelation");
        // sc_org's relation has no join type, yet its condition still matches on sc_org.id.
        assertNull(relation.getString("joinType"));
        assertEquals("sc_org.id", relation.getJSONArray("conditions").getJSONObject(0).getString("rightProp"));
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "sc_org.name"), keys(cached(view, "queryFields"), "fieldAlias"));
        assertEquals(Arrays.asList("scal"), keys(cached(view, "calculateFields"), "fieldNumber"));
        // Alongside the scene's own three query fields, the cache keeps the two relations and the
        // template's five query fields under a separate key.
        assertEquals(2, cached(view, "entityRelations").size());
        assertEquals(5, cached(view, "queryObjTplFields").size());
        // 9001 is marked as used by a scheme, and the first step shows next but not save.
        assertEquals("true", view.getPageCache().get("warnObjRefByScheme"));
        assertTrue(view.getVisible("nextstepbtn") && !view.getVisible("bar_save"));
    }

    @Test
    void aCopyIsLoadedAsTheNewScenesAndItsSaveLeavesTheSourceRows() {
        BaseView copy = open(9001L, true);
        Object newId = copy.getModel().getValue("id");
        JSONArray entities = cached(copy, "joinEntities");
        // In the copy, the two template entities keep sourceId 1001, while the scene's own entity
        // and query fields take the new scene id.
        assertEquals(Arrays.asList("1001", "1001", String.valueOf(newId)), keys(entities, "sourceId"));
        assertEquals(String.valueOf(newId), cached(copy, "queryFields").getJSONObject(0).getString("sourceId"));

        copy.itemClick("bar_save", "save");
        // Save writes only the scene's own rows under the new id: one entity and three query
        // fields. Source rows 9101 and 9301 stay with 9001.
        assertEquals(1, WarnChildRecords.load(WarnChildRecords.JOIN_ENTITY, newId).length);
        assertEquals(3, WarnChildRecords.load(WarnChildRecords.QUERY_FIELD, newId).length);
        assertEquals(9101L, WarnChildRecords.load(WarnChildRecords.JOIN_ENTITY, 9001L)[0].getPkValue());
        assertEquals(9301L, WarnChildRecords.load(WarnChildRecords.CAL_FIELD, 9001L)[0].getPkValue());
    }

    @Test
    void nextStepBuildsTheDesignerWithTheFieldsSchemesUseLocked() {
        BaseView view = onDefineField(9001L);
        JSONObject init = sent(view, "customcontrolap");
        assertEquals("init", init.getString("method"));
        assertEquals("warnscene", init.getString("form"));
        // The designer is initialised for the warnscene form, with the scene's template marked
        // selected in the template list.
        assertTrue(init.getJSONArray("warnObjTplSource").getJSONObject(0).getBooleanValue("selected"));
        // Fields used by the scheme are locked; the list is sorted because its order is not fixed.
        assertEquals(Arrays.asList("hr_person.gender", "hr_person.name", "sc_org.name"),
                init.getJSONArray("filterFieldAliasList").toJavaList(String.class).stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "sc_org.name", "scal"), init.getJSONArray("selectedFieldKeys").toJavaList(String.class));
        JSONArray person = init.getJSONArray("fieldTreeNode").getJSONObject(0).getJSONArray("children");
        // The template's person fields appear under its entity, and gender, which is in the locked
        // list, is sent disabled.
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "hr_person.org"), keys(person, "fieldAlias"));
        assertTrue(person.getJSONObject(1).getBooleanValue("disabled"));
        assertEquals("definefield", tab(view));

        // Going back and then forward again sends toStep2 rather than a fresh init.
        view.itemClick("laststepbtn", "laststep");
        view.itemClick("nextstepbtn", "nextstep");
        assertEquals("toStep2", sent(view, "customcontrolap").getString("method"));
    }

    @Test
    void aTemplateIsBoundAndReplacedOnlyWhenNoSchemeUsesTheScene() {
        BaseView fresh = open(null, false);
        // A new scene with no template refuses entity drags with a tip.
        fresh.customEvent("customcontrolap", "dragEntity", ORG_SUB);
        assertEquals("tip: 请先拖入预警对象模板。", fresh.getNotifications().get(0));
        // Clicking template 1001 resets the designer and caches that template's two entities, but
        // no query fields yet.
        fresh.customEvent("customcontrolap", "clickWarnObjTpl", "1001");
        assertEquals("reset", sent(fresh, "customcontrolap").getString("method"));
        assertEquals(Arrays.asList("hr_person", "hr_org"), keys(cached(fresh, "joinEntities"), "entityAlias"));
        assertNull(fresh.getPageCache().get("queryFields"));

        // 9001 is used by a scheme, so switching it to 1002 is refused with an error and the
        // template stays 1001.
        BaseView used = open(9001L, false);
        used.customEvent("customcontrolap", "clickWarnObjTpl", "1002");
        assertEquals("error: 修改失败，预警方案“离职方案”引用了此预警对象字段。", used.getNotifications().get(0));
        assertEquals(1001L, ((DynamicObject) used.getModel().getValue("warnobjtpl")).getPkValue());

        // 9002 can switch, but only after a confirm. No keeps 1001, while yes binds 1002, resets
        // the designer and caches entities sourced from 1002.
        BaseView free = open(9002L, false);
        free.customEvent("customcontrolap", "clickWarnObjTpl", "1002");
        assertEquals("重新拖入预警对象模板后，将会清空所有配置，确定继续操作吗？", free.getPendingConfirm());
        free.answerConfirm(MessageBoxResult.No);
        assertEquals(1001L, ((DynamicObject) free.getModel().getValue("warnobjtpl")).getPkValue());
        free.customEvent("customcontrolap", "clickWarnObjTpl", "1002");
        free.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1002L, ((DynamicObject) free.getModel().getValue("warnobjtpl")).getPkValue());
        assertEquals("reset", sent(free, "customcontrolap").getString("method"));
        assertEquals("1002", cached(free, "joinEntities").getJSONObject(0).getString("sourceId"));
    }

    @Test
    void draggedEntitiesGetFieldsAndRelationsAndGoWithTheirSubEntitiesAndCalculatedFields() {
        BaseView view = onDefineField(9002L);
        view.customEvent("customcontrolap", "dragEntity", ORG_SUB);
        // org3 is dragged under org2 with long number 0!102!1 and parent 0!102.
        view.customEvent("customcontrolap", "dragEntity", ORG_SUB.replace("org2", "org3").replace("\"0!2\"", "\"0!102!1\"").replace("\"0\"}", "\"0!102\"}"));
        JSONObject added = sent(view, "customcontrolap");
        assertEquals("addEntity", added.getString("method"));
        assertEquals("org3.name", added.getJSONObject("fieldTreeNode").getJSONArray("children").getJSONObject(2).getString("fieldAlias"));
        JSONArray entities = cached(view, "joinEntities");
        // The scene's own long numbers are cached with 100 added after the root: org2's 0!2 became
        // 0!102, and org3's 0!102!1 became 0!102!101. The template's 0!1 is unchanged.
        assertEquals(Arrays.asList("0", "0!1", "0!102", "0!102!101"), keys(entities, "longNumber"));
        assertEquals("none", entities.getJSONObject(2).getJSONObject("entityRelation").getString("joinType"));
        // org3's placeholder relation points at its parent org2, not at the main entity.
        assertEquals("org2", entities.getJSONObject(3).getJSONObject("entityRelation").getString("entityAlias"));

        // c1 uses org3.name and c2 uses c1. Deleting org2 therefore takes org3 and both fields, so
        // two numbers are cached while the confirm is pending.
        delete(view, 2, JSON.parseArray("[{\"fieldNumber\":\"c1\",\"refEntityFields\":[\"org3.name\"],\"refCalculateFields\":[]},"
                + "{\"fieldNumber\":\"c2\",\"refEntityFields\":[],\"refCalculateFields\":[{\"fieldNumber\":\"c1\"}]}]"));
        assertEquals("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", view.getPendingConfirm());
        assertEquals(2, cached(view, "delRefCalculateFieldNums").size());
        // After yes, confirmDelete goes to the designer, org2 and org3 leave the cache and the
        // pending number list is removed.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("confirmDelete", sent(view, "customcontrolap").getString("method"));
        assertEquals(2, cached(view, "joinEntities").size());
        assertNull(view.getPageCache().get("delRefCalculateFieldNums"));
    }

    @Test
    void anEntityWhoseFieldsASchemeUsesIsNotDeleted() {
        BaseView view = onDefineField(9001L);
        // Both scene entity sc_org and template entity hr_person are refused, because the scheme
        // uses their fields. hr_person's tip also names the common-condition use, and all three
        // entities remain.
        delete(view, 2, new JSONArray());
        assertEquals("tip: “场景组织”业务对象删除失败，其字段已被预警方案“离职方案”引用。", view.getNotifications().get(0));
        delete(view, 0, new JSONArray());
        assertEquals("tip: “人员”业务对象删除失败，其字段已被预警方案“离职方案”引用，并被用于常用条件配置。", view.getNotifications().get(1));
        assertEquals(3, cached(view, "joinEntities").size());
    }

    @Test
    void aRelationIsEditedInItsDialogAndATemplateRelationOnlyShown() {
        BaseView view = onDefineField(9001L);
        JSONArray entities = cached(view, "joinEntities");
        // For the scene's own relation, the dialog gets the main alias and hides the right join
        // type, and no pageStatus is set. The returned relation is then cached and sent as
        // setEntityRelation.
        view.customEvent("customcontrolap", "clickRelevance", entities.getJSONObject(2).getString("entityRelation"));
        FormShowParameter dialog = view.getShownForm("hbp_setentityrelation");
        assertEquals("hr_person", dialog.getCustomParam("mainEntityAlias"));
        assertEquals("right", dialog.getCustomParam("hideJoinType"));
        assertNull(dialog.getCustomParam("pageStatus"));
        view.closeChild("hbp_setentityrelation", "{\"entityAlias\":\"hr_person\",\"joinEntityAlias\":\"sc_org\",\"joinType\":\"LeftJoin\"}");
        assertEquals("setEntityRelation", sent(view, "customcontrolap").getString("method"));
        assertEquals("LeftJoin", cached(view, "joinEntities").getJSONObject(2).getJSONObject("entityRelation").getString("joinType"));

        // A relation marked as coming from warnobjtpl opens only in VIEW.
        view.customEvent("customcontrolap", "clickRelevance", "{\"source\":\"warnobjtpl\"}");
        assertEquals(OperationStatus.VIEW, view.getShownForm("hbp_setentityrelation").getStatus());
    }

    @Test
    void aRenamedFieldKeepsItsNewName() {
        BaseView view = onDefineField(9001L);
        view.customEvent("customcontrolap", "modifyFieldName", "{\"fieldAlias\":\"sc_org.name\"}");
        // The rename dialog's calculated field names include scal's label, shown by the string
        // match.
        assertTrue(((String) view.getShownForm("hbp_modifyfieldname").getCustomParam("calFieldNames")).contains("组织标签"));
        ModifyFieldNameBo renamed = new ModifyFieldNameBo();
        renamed.setFieldAlias("sc_org.name");
        renamed.setName(new LocaleString("部门"));
        view.closeChild("hbp_modifyfieldname", renamed);
        assertEquals("modifyFieldName", sent(view, "customcontrolap").getString("method"));
        // Index 2 is sc_org.name, the scene's own field, which now carries the new zh_CN name.
        assertEquals("部门", cached(view, "queryFields").getJSONObject(2).getJSONObject("fieldName").getString("zh_CN"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFilterStepFillsBothConditionControlsAndTheSavedDesignIsReadBack() {
        BaseView view = onDefineField(9001L);
        view.itemClick("nextstepbtn", "nextstep");
        assertEquals("nextStep", sent(view, "customcontrolap").getString("operate"));
        // The reply selects the template's three person fields plus sc_org.name.
        reply(view, "nextStep", "hr_person.name", "hr_person.gender", "hr_person.org.name", "sc_org.name");

        assertEquals("filterdata", tab(view));
        assertTrue(view.getVisible("bar_save") && !view.getVisible("nextstepbtn"));
        Map<String, Object> filter = (Map<String, Object>) view.getLastControlData("hrfilterap");
        assertTrue(((List<Map<String, String>>) filter.get("param")).stream().anyMatch(p -> "sc_org.name".equals(p.get("param"))));
        // The hrwarnscene condition control is initialised with its first condition locked and
        // gender's two combo items. hr_person.org.id is left out of its fields.
        JSONObject conditions = sent(view, "hrwarnscene");
        assertEquals("initControl", conditions.getString("method"));
        assertTrue(conditions.getJSONArray("conditionBos").getJSONObject(0).getBooleanValue("lock"));
        assertEquals(2, conditions.getJSONArray("queryFieldBos").getJSONObject(1).getJSONArray("comboItems").size());
        assertFalse(keys(conditions.getJSONArray("queryFieldBos"), "fieldAlias").contains("hr_person.org.id"));
        // An empty condition list comes back from the control, which is why commoncondition saves
        // as [].
        view.customEvent("hrwarnscene", "updateCondition", "[]");
        String rule = "{\"conditionList\":[{\"param\":\"sc_org.name\"}]}";
        ((RuleCondition) view.getControl("hrfilterap")).setValue(rule);

        // Save writes the rule, the selected fields with hr_person.org.id appended, and the
        // unchanged entities and calculated field.
        view.itemClick("bar_save", "save");
        BaseView reopened = open(9001L, false);
        assertEquals(rule, reopened.getModel().getValue("datafilter"));
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "hr_person.org.name", "sc_org.name", "hr_person.org.id"),
                keys(cached(reopened, "queryFields"), "fieldAlias"));
        assertEquals(Arrays.asList("hr_person", "hr_org", "sc_org"), keys(cached(reopened, "joinEntities"), "entityAlias"));
        assertEquals("2001", cached(reopened, "entityRelations").getJSONObject(1).getString("entityId"));
        assertEquals(Arrays.asList("scal"), keys(cached(reopened, "calculateFields"), "fieldNumber"));
        assertEquals("[]", reopened.getModel().getValue("commoncondition"));

        // After a next step, going back sends the recomputed lock list and returns to defineobj.
        reopened.itemClick("nextstepbtn", "nextstep");
        reopened.itemClick("laststepbtn", "laststep");
        assertEquals("updateFilterFieldAliasList", sent(reopened, "customcontrolap").getString("method"));
        assertEquals("defineobj", tab(reopened));
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewShowsOneColumnPerFieldAndSelectedCalculatedField() {
        BaseView view = onDefineField(9001L);
        view.itemClick("previewbtn", "previewdata");
        // The preview shows the two selected fields and then scal, and its context lists sc_org as
        // the third join entity. The loading flag is cleared once the preview opens.
        reply(view, "dataPreview", "hr_person.name", "sc_org.name");
        FormShowParameter preview = view.getShownForm("hbp_datapreview");
        List<Map<String, String>> columns = (List<Map<String, String>>) preview.getCustomParam("columns");
        assertEquals(Arrays.asList("hr_person.name", "sc_org.name", "scal"), columns.stream().map(c -> c.get("id")).collect(Collectors.toList()));
        HRComplexObjContext context = preview.getCustomParam("context");
        assertEquals("sc_org", context.getJoinEntities().get(2).getEntityAlias());
        assertFalse(view.isLoading());
    }

    @Test
    void theSourceFunctionIsChosenWithItsPermissionFieldsAndCleared() {
        // On a stored scene, the source-function F7 fills bizapp and the permission entry the same
        // way as on a template. Clearing fromentity clears bizapp again.
        BaseView view = open(9002L, false);
        FormShowParameter f7 = view.openF7("fromentity", -1);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow("hr_person__hrapp");
        row.setName("人员");
        rows.add(row);
        view.closeChild(f7.getFormId(), rows);
        assertEquals("hrapp", view.getModel().getValue("bizapp"));
        assertEquals("hr_person.org", view.getModel().getEntryEntity("warnpermentryentity").get(0).getString("warnfieldalias"));
        assertEquals("人员", view.getControlMetadata("warnpermentryentity").get("caption"));
        view.setValue("fromentity", null);
        assertNull(view.getModel().getValue("bizapp"));
    }

    @Test
    void aScenesEditedMessageIsStoredOnSaveAndShownOnReopeningAnUneditedOneLeavesNothing() {
        BaseView scene = open(9001L, false);
        // The sms editor is opened and closed without edits, so nothing is stored for sms; the
        // final check expects an empty id.
        WarnSceneMsgPluginTest.editor(scene, "sms").close();
        BaseView editor = WarnSceneMsgPluginTest.editor(scene, "email");
        // The editor receives the scene id as schemeId.
        assertEquals(9001L, (Long) editor.getFormShowParameter().getCustomParam("schemeId"));
        // The title refers to a field by the #alias token, and the table has one row whose data
        // line is sc_org.name.
        editor.customEvent("msgtitle", "returnMsgTitleText", "[#sc_org.name]变动");
        editor.customEvent("maintable", "getAllMainTableData", "{\"dataSource\":[{\"titleline\":\"组织\",\"datalineRes\":\"sc_org.name\"}]}");
        editor.close();
        assertTrue(scene.itemClick("bar_save", "save").isSuccess());

        editor = WarnSceneMsgPluginTest.editor(open(9001L, false), "email");
        // On reopening, the title shows the field's display name in brackets in place of the
        // #alias token.
        assertEquals("[场景组织名称]变动", sent(editor, "msgtitle").getString("text"));
        assertEquals("组织", sent(editor, "maintable").getJSONArray("data").getJSONObject(0).getString("titleline"));
        // The stored source type and title are read together as one string, the form id followed
        // by the raw title.
        assertEquals("hrcs_warnscene [#sc_org.name]变动", WarnSceneMsgPluginTest.stored("hrcs_warnmsgconf", 9001, "email", "sourcetype", "msgtitle"));
        assertEquals("#sc_org.name", WarnSceneMsgPluginTest.stored("hrcs_warnmsgtable", 9001, "email", "dataline"));
        assertEquals("", WarnSceneMsgPluginTest.stored("hrcs_warnmsgconf", 9001, "sms", "id"));
    }

    @Test
    void aCalculatedFieldAddedFromTheDesignerIsSavedAndReadBack() {
        BaseView view = onDefineField(9001L);
        // The formula names a field by its display name in brackets, while the saved viewExpr
        // holds its alias instead.
        BaseView dialog = newField(view, "salute", "[员工] + \"先生\"");
        // The dialog is given the selected fields as JSON, including the scene's own sc_org.name.
        assertTrue(((String) dialog.getFormShowParameter().getCustomParam("fields")).contains("\"fieldNumber\":\"sc_org.name\""));
        assertTrue(dialog.isClosed());
        JSONObject sent = sent(view, "customcontrolap");
        assertEquals("setCalFields", sent.getString("method"));
        // Ok appends salute after scal and sends setCalFields, with the aliases the calculated
        // fields refer to.
        assertEquals(Arrays.asList("scal", "salute"), keys(sent.getJSONArray("calFields"), "fieldNumber"));
        assertEquals(Arrays.asList("sc_org.name", "hr_person.name"), sent.getJSONArray("refFieldAliasList").toJavaList(String.class));

        // The save waits for the designer's reply. The new field is then stored and read back
        // after scal.
        view.itemClick("bar_save", "save");
        reply(view, "save", "hr_person.name", "sc_org.name");
        JSONArray saved = cached(open(9001L, false), "calculateFields");
        assertEquals(Arrays.asList("scal", "salute"), keys(saved, "fieldNumber"));
        assertEquals("[hr_person.name] + \"先生\"", saved.getJSONObject(1).getString("viewExpr"));
    }

    @Test
    void aCalculatedFieldIsEditedWithoutTheFieldsUsingItAndAFormulaErrorKeepsTheDialogOpen() {
        BaseView view = onDefineField(9001L);
        // salute refers to scal by its display name.
        newField(view, "salute", "[组织标签] + \"先生\"");
        // Editing scal hides salute from the dialog, since salute refers to scal.
        BaseView dialog = calField(view, cached(view, "calculateFields").get(0));
        assertEquals(Arrays.asList("salute"), dialog.getFormShowParameter().getCustomParam("hideFields"));
        // A formula that ends in an operator gives an expression tip and keeps the dialog open. A
        // valid one closes the dialog and updates scal's viewExpr.
        formula(dialog, "[场景组织名称] +");
        assertTrue(dialog.getNotifications().get(0).startsWith("tip: 表达式有误"));
        assertFalse(dialog.isClosed());
        formula(dialog, "[场景组织名称] + \"部\"");
        assertTrue(dialog.isClosed());
        assertEquals("[sc_org.name] + \"部\"", cached(view, "calculateFields").getJSONObject(0).getString("viewExpr"));
    }

    @Test
    void aCalculatedFieldDialogClosedWithoutOkChangesNothing() {
        BaseView view = onDefineField(9001L);
        // Closing the dialog without ok leaves the cached calculated fields byte for byte
        // unchanged, and the designer's last message is still init.
        String calFields = view.getPageCache().get("calculateFields");
        BaseView dialog = calField(view, null);
        dialog.setValue("number", "salute");
        dialog.close();
        assertTrue(dialog.isClosed());
        assertEquals(calFields, view.getPageCache().get("calculateFields"));
        assertEquals("init", sent(view, "customcontrolap").getString("method"));
    }

    @Test
    void aTemplateRelationOpensReadOnlyAfterADrag() {
        BaseView view = onDefineField(9002L);
        // After a drag, clicking the template's hr_org relation opens the dialog in VIEW with
        // pageStatus view.
        view.customEvent("customcontrolap", "dragEntity", ORG_SUB);
        view.customEvent("customcontrolap", "clickRelevance", cached(view, "joinEntities").getJSONObject(1).getString("entityRelation"));
        assertEquals(OperationStatus.VIEW, view.getShownForm("hbp_setentityrelation").getStatus());
        assertEquals("view", view.getShownForm("hbp_setentityrelation").getCustomParam("pageStatus"));
    }

    @Test
    void aTemplatePickedOnTheFirstStepGivesEachFieldOnce() {
        BaseView view = open(null, false);
        // Picking the template on step one and moving on builds a field tree with no repeated
        // alias.
        view.setValue("warnobjtpl", 1001L);
        view.itemClick("nextstepbtn", "nextstep");
        List<String> aliases = keys(cached(view, "allFieldTreeNodes"), "fieldAlias");
        assertEquals(aliases.stream().distinct().count(), aliases.size());
        // Only the two selected fields are stored as query fields of the new scene.
        view.itemClick("bar_save", "save");
        reply(view, "save", "hr_person.name", "hr_org.name");
        assertEquals(2, WarnChildRecords.load(WarnChildRecords.QUERY_FIELD, view.getModel().getValue("id")).length);
    }

    @Test
    void aNewScenesTableRowIsTitledByTheFieldsNameAndStoredInTheSessionsLanguage() {
        BaseView view = open(null, false);
        view.setValue("warnobjtpl", 1001L);
        view.itemClick("nextstepbtn", "nextstep");
        // A new scene's email table row for a selected field is titled by that field's name.
        reply(view, "nextStep", "hr_person.name");
        assertEquals("姓名", WarnSceneMsgPluginTest.tableRow(view, "hr_person.name"));
        view.itemClick("bar_save", "save");
        reply(view, "save", "hr_person.name");
        long id = (Long) view.getModel().getValue("id");
        // The saved row keeps that title, and the message configuration stores zh_CN as its
        // locale.
        assertEquals("姓名", WarnSceneMsgPluginTest.stored("hrcs_warnmsgtable", id, "email", "titleline"));
        assertEquals("zh_CN", WarnSceneMsgPluginTest.stored("hrcs_warnmsgconf", id, "email", "localeid"));
    }
}
