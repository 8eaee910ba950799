/*
 * Exercises the warning-object template bill form end to end through the test host. The host opens
 * forms, routes clicks and custom events from the designer control, and records what each control
 * was last sent. Every test starts from freshly reset fixture data and opens stored template 1001,
 * preset 1002 or a new bill. It then walks the defineobj, definefield and filterdata tabs,
 * checking page-cache JSON lists, notifications, the current tab and the child rows persisted on
 * save. Helpers read cached lists and designer payloads, and fake the designer's getAllData answer
 * from the cached field tree.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;

class WarnObjectTplEditTest {

    /**
     * Relation the relation dialog returns in two tests: hr_org left-joined to hr_person, with
     * hr_person.org.id matched against hr_org.id.
     */
    private static final String ORG_RELATION = "{\"entityNumber\":\"hr_person\",\"entityAlias\":\"hr_person\","
            + "\"joinEntityNumber\":\"hr_org\",\"joinEntityAlias\":\"hr_org\",\"joinType\":\"LeftJoin\","
            + "\"conditions\":[{\"leftProp\":\"hr_person.org.id\",\"rightProp\":\"hr_org.id\"}]}";

    @BeforeEach
    void load() {
        // Resetting before loading means each test sees only the base fixture. Tests that need
        // scheme and scene references load objecttpl/refs.json on top of it.
        Host.reset();
        Host.loadData("objecttpl/data.json");
    }

    /**
     * A null pk with ADDNEW opens a blank bill. The requested status is not always the one the
     * bill ends in, as preset 1002 shows by staying in VIEW.
     */
    private static BaseView open(Long pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnobjtpl");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return Host.open(parameter);
    }

    /** Opens the stored template and steps to definefield, where the designer is built. */
    private static BaseView onDefineField(Long pk) {
        BaseView view = open(pk, OperationStatus.EDIT);
        view.itemClick("nextstepbtn", "nextstep");
        return view;
    }

    /**
     * The current tab key shows which wizard step the form is on.
     */
    private static String tab(BaseView view) {
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    /**
     * Page-cache values are JSON text. Parsing gives a fresh array, so edits a test makes to it do
     * not touch the cache itself.
     */
    private static JSONArray cached(BaseView view, String key) {
        return JSON.parseArray(view.getPageCache().get(key));
    }

    /**
     * Keeps array order, so the list assertions check order as well as content.
     */
    private static List<String> keys(JSONArray items, String key) {
        return items.stream().map(item -> ((JSONObject) item).getString(key)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sent(BaseView view, String control) {
        // Returns the last data the host recorded as sent to that control, viewed as a
        // string-keyed map.
        return (Map<String, Object>) view.getLastControlData(control);
    }

    private static JSONObject designer(BaseView view) {
        // Round-trips the designer payload through JSON text so nested maps and lists can be read
        // with JSONObject and JSONArray getters.
        return JSON.parseObject(JSON.toJSONString(sent(view, "customcontrolap")));
    }

    /** The designer answers getAllData: these entities, the tree fields with these aliases selected, these calculated fields. */
    private static void reply(BaseView view, String operate, JSONArray entities, JSONArray calFields, String... selected) {
        // Starts from the cached full field tree so the reply carries every field, with only the
        // selected flag rewritten.
        JSONArray fields = cached(view, "allFieldTreeNodes");
        // A node is marked selected exactly when its fieldAlias is among the given aliases, so
        // passing no aliases deselects every field.
        fields.forEach(node -> ((JSONObject) node).put("selected", Arrays.asList(selected).contains(((JSONObject) node).getString("fieldAlias"))));
        JSONObject data = new JSONObject().fluentPut("entityNodes", entities).fluentPut("queryFields", fields)
                .fluentPut("calFields", calFields).fluentPut("operate", operate);
        // Delivered as the designer's getAllData event. The plugin then carries out whichever
        // operate value was pending, which is nextStep, save or dataPreview in these tests.
        view.customEvent("customcontrolap", "getAllData", data.toJSONString());
    }

    private static void reply(BaseView view, String operate, String... selected) {
        // Replies with the cached entities and calculated fields left unchanged, varying only the
        // field selection.
        reply(view, operate, cached(view, "joinEntities"), cached(view, "calculateFields"), selected);
    }

    private static DynamicObject[] children(String entity, Object templateId) {
        // Reads persisted child rows of one child type for a template id, so save results can be
        // checked in storage rather than in the page cache.
        return WarnChildRecords.load(entity, templateId);
    }

    @Test
    void openingAStoredTemplateCachesItsListsAndHidesTheStepButtons() {
        // Opening 1001 fills the cache with its two join entities, its five query fields and its
        // calculated fields cal1 and cal2.
        BaseView view = open(1001L, OperationStatus.EDIT);
        JSONArray entities = cached(view, "joinEntities");
        assertEquals(Arrays.asList("hr_person", "hr_org"), keys(entities, "entityAlias"));
        assertEquals("LeftJoin", entities.getJSONObject(1).getJSONObject("entityRelation").getString("joinType"));
        // Five cached query fields match the five query-field inserts counted in the list export
        // test.
        assertEquals(5, cached(view, "queryFields").size());
        assertEquals(Arrays.asList("cal1", "cal2"), keys(cached(view, "calculateFields"), "fieldNumber"));
        assertEquals("false", view.getPageCache().get("warnObjRefByScheme"));
        // On the first step, the save, back and preview buttons are all hidden.
        assertFalse(view.getVisible("bar_save") || view.getVisible("laststepbtn") || view.getVisible("previewbtn"));
        assertEquals("containTarget:false", view.getLastControlData("hrfilterap"));
        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());

        // Preset 1002 is asked for in EDIT but lands in VIEW, and its cached relation carries no
        // join type.
        BaseView preset = open(1002L, OperationStatus.EDIT);
        assertEquals(BillOperationStatus.VIEW, preset.getBillStatus());
        assertNull(cached(preset, "entityRelations").getJSONObject(0).getString("joinType"));
    }

    @Test
    void aCopyGetsANewIdAndMarkedNameAndItsSaveLeavesTheSourceRows() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_warnobjtpl");
        parameter.setPkId(1001L);
        // The copy flag makes the form load 1001's content under a new id, which is also kept in
        // the page cache under copyWarnObjTplId.
        parameter.setCustomParam("iscopy", Boolean.TRUE);
        BaseView copy = Host.open(parameter);
        long newId = Long.parseLong(copy.getPageCache().get("copyWarnObjTplId"));
        assertEquals(newId, copy.getModel().getValue("id"));
        assertEquals("TPL01_copy", copy.getModel().getValue("number"));
        ILocaleString name = (ILocaleString) copy.getModel().getValue("name");
        assertEquals("人员模板_复制", name.getLocaleValue_zh_CN());
        assertEquals("Persons_复制", name.getLocaleValue_en());
        // The cached copy of each entity loses its row id and takes the new template id as
        // sourceId. This is what lets save insert new child rows instead of reusing 2001 and 2002.
        JSONObject entity = cached(copy, "joinEntities").getJSONObject(0);
        assertNull(entity.getString("id"));
        assertEquals(String.valueOf(newId), entity.getString("sourceId"));

        copy.itemClick("bar_save", "save");

        assertTrue(new HRBaseServiceHelper("hrcs_warnobjtpl").isExists(newId));
        DynamicObject[] copied = children(WarnChildRecords.JOIN_ENTITY, newId);
        assertEquals(2, copied.length);
        // The copied entities get fresh ids, and the copied relation's entityid points at the new
        // first entity rather than the source one.
        assertFalse(Arrays.asList(2001L, 2002L).contains(copied[0].getPkValue()));
        assertEquals(copied[0].getPkValue(), children(WarnChildRecords.ENTITY_RELATION, newId)[0].get("entityid"));
        // The source rows stay intact: 1001 still owns entity 2001 and its five query fields.
        assertEquals(2001L, children(WarnChildRecords.JOIN_ENTITY, 1001L)[0].getPkValue());
        assertEquals(5, children(WarnChildRecords.QUERY_FIELD, 1001L).length);
    }

    @Test
    void nextStepBuildsTheDesignerAndABadNumberStops() {
        BaseView view = onDefineField(1001L);
        JSONObject init = designer(view);
        assertEquals("init", init.getString("method"));
        // Selected keys list the selected tree fields in tree order, followed by the calculated
        // field numbers cal1 and cal2.
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "hr_person.org.name", "hr_org.name", "cal1", "cal2"),
                init.getJSONArray("selectedFieldKeys").toJavaList(String.class));
        assertEquals(Arrays.asList("hr_person", "hr_org"), keys(init.getJSONArray("fieldTreeNode"), "number"));
        assertEquals("人力资源", init.getJSONArray("clouds").getJSONObject(0).getString("name"));
        assertEquals("definefield", tab(view));
        assertTrue(view.getVisible("previewbtn") && !view.getVisible("bar_save"));

        // A hyphen fails the number check on next step. A tip is shown, nothing is sent to the
        // designer and the tab stays on defineobj.
        BaseView bad = open(null, OperationStatus.ADDNEW);
        bad.setValue("number", "a-b");
        bad.itemClick("nextstepbtn", "nextstep");
        assertEquals("tip: 编码仅支持英文大小写、数字与下划线。", bad.getNotifications().get(0));
        assertTrue(bad.getControlData("customcontrolap").isEmpty());
        assertEquals("defineobj", tab(bad));
    }

    @Test
    @SuppressWarnings("unchecked")
    void nextStepToFilterdataFeedsTheDataFilterAndTheSaveThereIsReadBack() {
        BaseView view = onDefineField(1001L);
        // From definefield, next step does not move at once. It asks the designer for its data
        // with operate nextStep, and the move happens only when the reply arrives.
        view.itemClick("nextstepbtn", "nextstep");
        assertEquals("nextStep", designer(view).getString("operate"));
        // Only the three person fields are selected, so hr_org.name drops out of the design.
        reply(view, "nextStep", "hr_person.name", "hr_person.gender", "hr_person.org.name");

        assertEquals("filterdata", tab(view));
        assertTrue(view.getVisible("bar_save") && !view.getVisible("nextstepbtn"));
        Map<String, Object> filter = sent(view, "hrfilterap");
        List<Map<String, String>> params = (List<Map<String, String>>) filter.get("param");
        // Gender reaches the filter as a combo parameter, with its two options listed under
        // valueParam.
        assertTrue(params.stream().anyMatch(p -> "hr_person.gender".equals(p.get("param")) && "combo".equals(p.get("type"))));
        assertEquals(2, ((Map<String, List<?>>) filter.get("valueParam")).get("hr_person.gender").size());
        assertEquals(view.getModel().getValue("datafilter"), filter.get("value"));

        // After this rule is set on the filter control, saving from filterdata writes it and the
        // current design.
        String rule = "{\"conditionList\":[{\"param\":\"hr_person.name\"}]}";
        ((RuleCondition) view.getControl("hrfilterap")).setValue(rule);
        view.itemClick("bar_save", "save");
        BaseView reopened = open(1001L, OperationStatus.EDIT);
        // The stored query fields are the three selected fields plus hr_person.org.id, which comes
        // last. The join entities keep ids 2001 and 2002, and the relation still points at 2001.
        assertEquals(Arrays.asList("hr_person.name", "hr_person.gender", "hr_person.org.name", "hr_person.org.id"),
                keys(cached(reopened, "queryFields"), "fieldAlias"));
        assertEquals(Arrays.asList("2001", "2002"), keys(cached(reopened, "joinEntities"), "id"));
        assertEquals("2001", cached(reopened, "entityRelations").getJSONObject(0).getString("entityId"));
        // Two next steps and a reply bring the reopened form to filterdata, where the saved rule
        // is sent back to the filter control.
        reopened.itemClick("nextstepbtn", "nextstep");
        reopened.itemClick("nextstepbtn", "nextstep");
        reply(reopened, "nextStep", "hr_person.name", "hr_person.gender", "hr_person.org.name");
        assertEquals(rule, sent(reopened, "hrfilterap").get("value"));

        // a filter cleared and saved stays cleared
        ((RuleCondition) reopened.getControl("hrfilterap")).setValue("");
        // An empty rule saved from the filter control is stored as an empty datafilter.
        reopened.itemClick("bar_save", "save");
        assertEquals("", open(1001L, OperationStatus.EDIT).getModel().getValue("datafilter"));
    }

    @Test
    void eachFieldDefinitionMistakeShowsItsTipAndStays() {
        // The extra references make some of 1001's fields unremovable; the fourth and fifth tips
        // name the schemes that use them.
        Host.loadData("objecttpl/refs.json");
        BaseView view = onDefineField(1001L);
        JSONArray entities = cached(view, "joinEntities");
        JSONArray calFields = cached(view, "calculateFields");
        String[] all = {"hr_person.name", "hr_person.gender", "hr_person.org.name", "hr_org.name"};

        // Five bad replies, each matched in order by one notification below: no entities; hr_org
        // without a relation; no field and no calculated field selected; gender dropped while a
        // scheme uses it; and gender and hr_org.name dropped together.
        reply(view, "nextStep", new JSONArray(), calFields, all);
        JSONArray noRelation = JSON.parseArray(entities.toJSONString());
        noRelation.getJSONObject(1).remove("entityRelation");
        reply(view, "nextStep", noRelation, calFields, all);
        reply(view, "nextStep", JSON.parseArray(entities.toJSONString()), new JSONArray());
        reply(view, "nextStep", JSON.parseArray(entities.toJSONString()), calFields, "hr_person.name", "hr_person.org.name", "hr_org.name");

        reply(view, "nextStep", JSON.parseArray(entities.toJSONString()), calFields, "hr_person.name", "hr_person.org.name");

        assertEquals(Arrays.asList("tip: 请选择业务对象后重试。", "tip: 存在业务对象未设置关联关系，请操作后重试。", "tip: 请勾选字段后重试。",
                "tip: “人员”业务对象中的“性别”字段取消选中失败，其已被预警方案“方案一”引用。"), view.getNotifications().subList(0, 4));
        // Two schemes are named and their order is not fixed, so both orders are accepted.
        assertTrue(Arrays.asList("tip: 修改失败，预警方案“方案一”、“方案二”引用了此预警对象字段。", "tip: 修改失败，预警方案“方案二”、“方案一”引用了此预警对象字段。")
                .contains(view.getNotifications().get(4)));
        // None of the five mistakes moves the form off definefield.
        assertEquals("definefield", tab(view));
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewShowsOneColumnPerSelectedFieldAndCalculatedField() {
        BaseView view = onDefineField(1001L);
        // Preview also goes through the designer first, with operate dataPreview, and the preview
        // form opens only on the reply.
        view.itemClick("previewbtn", "previewdata");
        assertEquals("dataPreview", designer(view).getString("operate"));
        reply(view, "dataPreview", "hr_person.name", "hr_person.org.name");

        FormShowParameter preview = view.getShownForm("hbp_datapreview");
        List<Map<String, String>> columns = (List<Map<String, String>>) preview.getCustomParam("columns");
        // The preview has one column per selected field, then hr_person.org.id, then both
        // calculated fields.
        assertEquals(Arrays.asList("hr_person.name", "hr_person.org.name", "hr_person.org.id", "cal1", "cal2"),
                columns.stream().map(c -> c.get("id")).collect(Collectors.toList()));
        HRComplexObjContext context = preview.getCustomParam("context");
        // The job key is PRE_ followed by the template's Chinese name, 人员模板, as shown in the copy
        // test.
        assertEquals("PRE_人员模板", context.getAlgoxJobKey());
        assertEquals("hr_person", context.getJoinEntities().get(0).getEntityAlias());
    }

    @Test
    void lastStepLocksTheReferencedFieldsAndGoesBack() {
        Host.loadData("objecttpl/refs.json");
        BaseView view = onDefineField(1001L);
        // With the references loaded, hr_org.name is already in the locked alias list when the
        // designer is initialised.
        assertTrue(designer(view).getJSONArray("filterFieldAliasList").contains("hr_org.name"));
        view.itemClick("laststepbtn", "laststep");

        JSONObject lock = designer(view);
        assertEquals("updateFilterFieldAliasList", lock.getString("method"));
        // Going back sends a recomputed lock list of hr_org.name and hr_person.gender. The list is
        // sorted here because its order is not fixed.
        assertEquals(Arrays.asList("hr_org.name", "hr_person.gender"), lock.getJSONArray("filterFieldAliasList").toJavaList(String.class)
                .stream().sorted().collect(Collectors.toList()));
        assertEquals("defineobj", tab(view));
        assertTrue(view.getVisible("nextstepbtn") && !view.getVisible("laststepbtn"));
    }

    @Test
    void aNewTemplateDesignedAndSavedOnDefinefieldIsReadBack() {
        BaseView view = open(null, OperationStatus.ADDNEW);
        view.setValue("number", "TPL09");
        view.setValue("name", new LocaleString("新模板"));
        view.itemClick("nextstepbtn", "nextstep");
        // The main entity gets long number 0, and the sub entity gets 0!1 with parent 0.
        view.customEvent("customcontrolap", "dragEntity", "{\"entityNumber\":\"hr_person\",\"entityAlias\":\"hr_person\",\"type\":\"main\",\"longNumber\":\"0\"}");
        view.customEvent("customcontrolap", "dragEntity", "{\"entityNumber\":\"hr_org\",\"entityAlias\":\"hr_org\",\"type\":\"sub\",\"longNumber\":\"0!1\",\"parentLongNumber\":\"0\"}");
        // The relation dialog is answered with ORG_RELATION, giving hr_org a left join before
        // save.
        view.customEvent("customcontrolap", "clickRelevance", "{}");
        view.closeChild("hbp_setentityrelation", ORG_RELATION);
        // Save on definefield also waits for the designer's reply with operate save. The bill is
        // written and switches to EDIT only after that reply.
        view.itemClick("bar_save", "save");
        assertEquals("save", designer(view).getString("operate"));
        reply(view, "save", cached(view, "joinEntities"), new JSONArray(), "hr_person.name", "hr_person.org.name", "hr_org.name");

        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());
        Object id = view.getModel().getValue("id");
        BaseView reopened = open((Long) id, OperationStatus.EDIT);
        // As in the filterdata save, hr_person.org.id is stored after the three selected fields.
        assertEquals(Arrays.asList("hr_person.name", "hr_person.org.name", "hr_org.name", "hr_person.org.id"),
                keys(cached(reopened, "queryFields"), "fieldAlias"));
        assertEquals("LeftJoin", cached(reopened, "entityRelations").getJSONObject(0).getString("joinType"));
    }

    @Test
    void draggedEntitiesGetFieldsARelationAndALockAndTheMainOneClearsAll() {
        BaseView view = open(null, OperationStatus.ADDNEW);
        view.customEvent("customcontrolap", "dragEntity", "{\"entityNumber\":\"hr_person\",\"entityAlias\":\"hr_person\",\"type\":\"main\",\"longNumber\":\"0\"}");
        view.customEvent("customcontrolap", "dragEntity", "{\"entityNumber\":\"hr_org\",\"entityAlias\":\"hr_org\",\"type\":\"sub\",\"longNumber\":\"0!1\",\"parentLongNumber\":\"0\"}");
        JSONObject added = designer(view);
        assertEquals("addEntity", added.getString("method"));
        // A dragged entity's tree node lists its fields as alias.field, here id, number and name
        // of hr_org.
        assertEquals(Arrays.asList("hr_org.id", "hr_org.number", "hr_org.name"), keys(added.getJSONObject("fieldTreeNode").getJSONArray("children"), "fieldAlias"));
        JSONObject org = cached(view, "joinEntities").getJSONObject(1);
        // A dragged sub entity starts as non-core, with a placeholder relation to the main entity
        // whose join type is none.
        assertFalse(org.getBooleanValue("core"));
        assertEquals("none", org.getJSONObject("entityRelation").getString("joinType"));
        assertEquals("hr_person", org.getJSONObject("entityRelation").getString("entityAlias"));

        // The relation dialog receives the main entity alias. Its returned JSON replaces the
        // cached relation and is pushed to the designer as setEntityRelation.
        view.customEvent("customcontrolap", "clickRelevance", org.getString("entityRelation"));
        FormShowParameter dialog = view.getShownForm("hbp_setentityrelation");
        assertEquals("hr_person", dialog.getCustomParam("mainEntityAlias"));
        view.closeChild("hbp_setentityrelation", ORG_RELATION);
        assertEquals("setEntityRelation", designer(view).getString("method"));
        assertEquals("LeftJoin", cached(view, "joinEntities").getJSONObject(1).getJSONObject("entityRelation").getString("joinType"));

        // Unlock is echoed to the designer. Lock then replaces the cached entity list with exactly
        // the JSON the designer sent.
        view.customEvent("customcontrolap", "unlock", org.toJSONString());
        assertEquals("unlock", designer(view).getString("method"));
        String locked = "[" + cached(view, "joinEntities").getJSONObject(0).toJSONString() + "]";
        view.customEvent("customcontrolap", "lock", locked);
        assertEquals(locked, view.getPageCache().get("joinEntities"));

        JSONObject person = cached(view, "joinEntities").getJSONObject(0);
        // Deleting the main entity asks for confirmation first. On yes, the designer is told the
        // main entity went, the entity list is emptied and the field tree cache is removed.
        view.customEvent("customcontrolap", "delEntity", new JSONObject().fluentPut("entityInfo", person).fluentPut("calFields", new JSONArray()).toJSONString());
        assertEquals("confirm: 删除该对象后，将清空所有配置，确定删除吗？", view.getNotifications().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("main", designer(view).getString("entityType"));
        assertEquals("[]", view.getPageCache().get("joinEntities"));
        assertNull(view.getPageCache().get("allFieldTreeNodes"));
    }

    @Test
    void unlockIsRefusedForACalculatedFieldOrASceneJoin() {
        BaseView view = open(1001L, OperationStatus.EDIT);
        // Unlocking hr_org on 1001 is refused with a tip, because a calculated field refers to its
        // fields.
        view.customEvent("customcontrolap", "unlock", cached(view, "joinEntities").getJSONObject(1).toJSONString());
        assertEquals("tip: 解锁失败，核心对象字段已有计算字段引用。", view.getNotifications().get(0));

        // With the references loaded, unlocking hr_person is refused because a scene's non-core
        // object joins it.
        Host.loadData("objecttpl/refs.json");
        view.customEvent("customcontrolap", "unlock", cached(view, "joinEntities").getJSONObject(0).toJSONString());
        assertEquals("tip: 操作失败，此核心对象已被场景非核心对象“场景组织”关联。", view.getNotifications().get(1));
    }

    @Test
    void deletingASubEntityTakesItsCalculatedFieldsAfterTheConfirm() {
        BaseView view = onDefineField(1001L);
        JSONArray entities = cached(view, "joinEntities");
        // Deleting hr_org while calculated fields refer to it raises a confirm before anything
        // changes.
        view.customEvent("customcontrolap", "delEntity", new JSONObject().fluentPut("entityInfo", entities.getJSONObject(1))
                .fluentPut("calFields", cached(view, "calculateFields")).toJSONString());
        assertEquals("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", view.getPendingConfirm());
        view.answerConfirm(MessageBoxResult.Yes);

        JSONObject deleted = designer(view);
        assertEquals("sub", deleted.getString("entityType"));
        // After yes, only hr_person is left, both calculated fields are removed and no hr_org
        // field remains in the cached tree.
        assertEquals(Arrays.asList("hr_person"), keys(deleted.getJSONArray("entityInfo"), "entityAlias"));
        assertTrue(deleted.getJSONArray("calFields").isEmpty());
        assertFalse(view.getPageCache().get("allFieldTreeNodes").contains("\"hr_org."));

        // Deleting hr_person afterwards is refused with a tip, because its fields are used by the
        // data filter.
        view.customEvent("customcontrolap", "delEntity", new JSONObject().fluentPut("entityInfo", entities.getJSONObject(0))
                .fluentPut("calFields", new JSONArray()).toJSONString());
        assertEquals("tip: 该实体或子实体下有字段被“数据过滤”引用。请先取消引用关系，再进行删除操作。", view.getNotifications().get(1));
    }

    @Test
    void aFieldASceneReceivesIsNotDeleted() {
        Host.loadData("objecttpl/refs.json");
        BaseView view = onDefineField(1001L);
        // The receiver reference from the loaded scene blocks deleting hr_org, so this is the only
        // notification and both entities stay.
        view.customEvent("customcontrolap", "delEntity", new JSONObject().fluentPut("entityInfo", cached(view, "joinEntities").getJSONObject(1))
                .fluentPut("calFields", new JSONArray()).toJSONString());
        assertEquals(Arrays.asList("tip: 该实体或子实体下有字段被“预警场景接收人”引用。请先取消引用关系，再进行删除操作。"), view.getNotifications());
        assertEquals(2, cached(view, "joinEntities").size());
    }

    @Test
    void aRenamedFieldKeepsItsNewName() {
        BaseView view = onDefineField(1001L);
        // Asking to rename a field opens the rename dialog. The dialog gets the event JSON
        // unchanged, together with the calculated field names.
        view.customEvent("customcontrolap", "modifyFieldName", "{\"fieldAlias\":\"hr_person.name\"}");
        FormShowParameter dialog = view.getShownForm("hbp_modifyfieldname");
        assertEquals("{\"fieldAlias\":\"hr_person.name\"}", dialog.getCustomParam("modifyFieldNameParams"));
        assertTrue(((String) dialog.getCustomParam("calFieldNames")).contains("部门标签"));
        ModifyFieldNameBo renamed = new ModifyFieldNameBo();
        renamed.setFieldAlias("hr_person.name");
        renamed.setName(new LocaleString("员工姓名"));
        // Closing the dialog with a ModifyFieldNameBo rewrites the zh_CN name in the cached query
        // fields, notifies the designer and records the alias as renamed.
        view.closeChild("hbp_modifyfieldname", renamed);

        assertEquals("modifyFieldName", designer(view).getString("method"));
        assertEquals("员工姓名", cached(view, "queryFields").getJSONObject(0).getJSONObject("fieldName").getString("zh_CN"));
        assertEquals("[\"hr_person.name\"]", view.getPageCache().get("changeNameQueryFieldAlias"));
    }

    @Test
    void theSourceFunctionIsChosenWithItsPermissionFieldsAndCleared() {
        BaseView view = open(null, OperationStatus.ADDNEW);
        // The F7 is asked to return ids that include the app id.
        FormShowParameter f7 = view.openF7("fromentity", -1);
        assertEquals("true", f7.getCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The selected row id joins the entity number and the app with a double underscore. The
        // form splits it into fromentity hr_person and bizapp hrapp.
        ListSelectedRow row = new ListSelectedRow("hr_person__hrapp");
        row.setName("人员");
        rows.add(row);
        view.closeChild(f7.getFormId(), rows);
        assertEquals("hr_person", ((DynamicObject) view.getModel().getValue("fromentity")).getPkValue());
        assertEquals("hrapp", view.getModel().getValue("bizapp"));
        // hr_person brings one permission row, for hr_person.org, and captions the entry with the
        // chosen name. Choosing hr_org instead leaves the entry empty.
        assertEquals("hr_person.org", view.getModel().getEntryEntity("warnpermentryentity").get(0).getString("warnfieldalias"));
        assertEquals("人员", view.getControlMetadata("warnpermentryentity").get("caption"));

        rows.get(0).setPrimaryKeyValue("hr_org");
        view.closeChild(f7.getFormId(), rows);
        assertEquals("hr_org", ((DynamicObject) view.getModel().getValue("fromentity")).getPkValue());
        assertTrue(view.getModel().getEntryEntity("warnpermentryentity").isEmpty());

        // Clearing fromentity also clears bizapp and blanks the entry caption.
        view.setValue("fromentity", null);
        assertNull(view.getModel().getValue("bizapp"));
        assertEquals("", view.getControlMetadata("warnpermentryentity").get("caption"));
    }

    @Test
    void aTypedDateGoesIntoTheDataFilter() {
        BaseView view = open(1001L, OperationStatus.EDIT);
        // A typed rule date is passed to the data filter as date:yyyy-MM-dd, and the date field is
        // emptied again.
        view.setValue("ruledate", java.sql.Date.valueOf("2024-05-01"));
        assertEquals("date:2024-05-01", view.getLastControlData("hrfilterap"));
        assertNull(view.getModel().getValue("ruledate"));
    }

    @Test
    void aPresetTemplateStaysInViewAfterAStep() {
        BaseView view = open(1002L, OperationStatus.EDIT);
        // The preset stays in VIEW after next step, and the designer is initialised with status
        // VIEW.
        view.itemClick("nextstepbtn", "nextstep");
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        assertEquals("VIEW", designer(view).getString("status"));
    }

    @Test
    void closingAfterAStepCopiesTheDataFilterAndReleasesThePage() {
        BaseView view = onDefineField(1001L);
        // After a step, closing the form copies the filter control's rule into datafilter before
        // the close confirm. Answering yes closes the view, and the host no longer knows its page
        // id.
        view.itemClick("previewbtn", "previewdata");
        String rule = "{\"conditionList\":[{\"param\":\"hr_org.name\"}]}";
        ((RuleCondition) view.getControl("hrfilterap")).setValue(rule);
        view.close();
        assertEquals(rule, view.getModel().getValue("datafilter"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        assertNull(Host.getView(view.getPageId()));
    }
}
