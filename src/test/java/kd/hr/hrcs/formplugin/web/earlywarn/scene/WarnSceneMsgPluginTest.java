/*
 * Tests the warning message editor page "hrcs_warnmsgedit" by opening it from a scheme or scene
 * record form in a test host, either with custom parameters or through the parent's per-channel
 * button. The editor is then driven with custom events and tree double-clicks, as its front end
 * would drive it. The tests check the control data last pushed to the page, the page cache, and
 * the hidden model fields. After the parent saves, they also check the child rows stored for each
 * channel. Every test starts from the same fixture, and the helpers below share the
 * open-then-fetch-child-view pattern.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;

class WarnSceneMsgPluginTest {

    /**
     * Resets the host and reloads the fixture before each test, so rows saved by one test (the
     * save tests write to scheme 7001) are not seen by another.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        Host.loadData("scene/msg.json");
    }

    /** The record of the form, or a new one for pk 0. */
    private static BaseView parent(String form, long pk) {
        BillShowParameter parent = new BillShowParameter();
        parent.setFormId(form);
        // A pk of 0 becomes a null pk id, which opens an unsaved record; the new-scheme test reads
        // the generated id only after saving.
        parent.setPkId(pk == 0 ? null : pk);
        return Host.open(parent);
    }

    /** The message page of the channel, opened from the parent as an opener does. */
    private static BaseView open(BaseView parent, String entity, String channel, Object schemeId, String msgContentSrc) {
        // The editor takes its channel, scheme id, owning entity and optional message JSON from
        // these custom parameters; a null schemeId or msgContentSrc is passed through as is.
        FormShowParameter page = new FormShowParameter();
        page.setFormId("hrcs_warnmsgedit");
        page.setCustomParam("pushchannel", channel);
        page.setCustomParam("schemeId", schemeId);
        page.setCustomParam("entity", entity);
        page.setCustomParam("msgContentSrc", msgContentSrc);
        parent.showForm(page);
        // The child view is looked up by form id after the parent shows it, so only one editor per
        // parent is reachable at a time.
        return parent.getChildView("hrcs_warnmsgedit");
    }

    private static BaseView openScheme(long schemePk, String channel, Object schemeId, String msgContentSrc) {
        return open(parent("hrcs_warnscheme", schemePk), "hrcs_warnscheme", channel, schemeId, msgContentSrc);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> last(BaseView view, String key) {
        // The map holds what the editor last sent to the control, such as its "method", "text" or
        // "data".
        return (Map<String, Object>) view.getLastControlData(key);
    }

    /** The message editor of the channel, opened by the form's button. */
    static BaseView editor(BaseView form, String channel) {
        // The button key is "msg_" plus the channel, e.g. "msg_email"; an editor opened this way
        // gets its entity from the parent, as the save test asserts for "hrcs_warnscheme".
        form.click("msg_" + channel);
        return form.getChildView("hrcs_warnmsgedit");
    }

    /** The field double-clicked into the email message's table and the row handed back as the table does; the row's title. */
    static Object tableRow(BaseView form, String alias) {
        BaseView editor = editor(form, "email");
        // Focus must be on "maintable" first, otherwise the double-click would not add a table
        // row.
        editor.customEvent("maintable", "returnCurFocusText", "maintable");
        ((TreeView) editor.getControl("queryfieldtree")).nodeDoubleClick(alias);
        Object title = last(editor, "maintable").get("titleContent");
        // Hands the one row back as the front-end table reports it, titled with the pushed
        // titleContent and keyed by the alias, so the parent holds it on close.
        editor.customEvent("maintable", "getAllMainTableData", new JSONObject().fluentPut("dataSource",
                Collections.singletonList(new JSONObject().fluentPut("titleline", title).fluentPut("datalineRes", alias))).toJSONString());
        editor.close();
        return title;
    }

    /** The stored rows of the record's channel, each as its values of the fields. */
    static String stored(String entity, long id, String channel, String... fields) {
        // Each stored row of the record and channel becomes its field values joined by spaces, and
        // the rows are joined by "|". A null value prints as "null" and no rows give "", e.g.
        // "8001 人员清单" for id and msgtabletitle.
        return Arrays.stream(WarnChildRecords.load(entity, id, new QFilter("channel", "=", channel)))
                .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining(" ")))
                .collect(Collectors.joining("|"));
    }

    private static String tree(BaseView view, String key) {
        // Each top node renders as its text followed by the list of its children's texts, with
        // nodes separated by ";", e.g. "系统参数[消息接收人 | sys_receiver]".
        return ((TreeView) view.getControl(key)).getNodes().stream().map(node -> node.getText() + node.getChildren().stream()
                .map(TreeNode::getText).collect(Collectors.toList())).collect(Collectors.joining(";"));
    }

    @Test
    void opensTheEmailChannelOfAStoredSchemeOrThePassedMessage() {
        BaseView view = openScheme(7001, "email", 7001L, null);
        assertEquals("邮件标题", view.getText("titlelab"));
        assertEquals("邮件结束语", view.getText("contentlab"));
        assertFalse(view.getVisible("attachmenttab"));
        // The hidden field keeps the "[#alias]" form, while the visible editor below shows the
        // field name instead, "[姓名]".
        assertEquals("[#hr_person.name]的预警", view.getModel().getValue("msgtitlehide"));
        assertEquals("人员[姓名 | hr_person.name];组织[名称 | hr_org.name];计算字段[部门标签 | cal1, 全称 | cal10]",
                tree(view, "queryfieldtree"));
        assertEquals("系统参数[消息接收人 | sys_receiver]", tree(view, "sysparamtree"));
        assertEquals("[姓名]的预警", last(view, "msgtitle").get("text"));
        assertEquals("所属：[名称]", last(view, "msgmain").get("text"));
        assertEquals("[全称]，请处理", last(view, "msgcontent").get("text"));
        assertEquals("init", last(view, "msgcontent").get("method"));
        Map<String, Object> table = last(view, "maintable");
        assertEquals("init", table.get("method"));
        // MapSortField fixes the key order so the JSON comparison does not depend on map ordering;
        // dataline pairs the title with the alias as "姓名 | hr_person.name".
        assertEquals("[{\"dataline\":\"姓名 | hr_person.name\",\"datalineRes\":\"hr_person.name\",\"seqrule\":\"asc\",\"titleline\":\"姓名\"}]",
                JSON.toJSONString(table.get("data"), SerializerFeature.MapSortField));
        assertTrue(view.getPageCache().get("mainTableData").contains("hr_person.name"));

        // A passed message replaces the stored one, so "[#hr_org.name]提醒" is shown as "[名称]提醒",
        // and no mainTableData is cached for it.
        String passed = "[{\"channel\":\"email\",\"msgTitle\":\"[#hr_org.name]提醒\",\"msgMain\":\"\",\"msgConclusion\":\"\","
                + "\"msgMainTable\":[{\"titleline\":\"名称\",\"datalineRes\":\"hr_org.name\"}]}]";
        view = openScheme(7001, "email", 7001L, passed);
        assertEquals("[名称]提醒", last(view, "msgtitle").get("text"));
        assertEquals("hr_org.name", ((Map<?, ?>) ((List<?>) last(view, "maintable").get("data")).get(0)).get("datalineRes"));
        assertNull(view.getPageCache().get("mainTableData"));
    }

    @Test
    void opensSmsWithItsLabelsAndWithoutSchemeEmptyTexts() {
        // With no schemeId the texts and table start empty, even though scheme 7001 has a stored
        // sms row ("8002 短信预警").
        BaseView view = openScheme(7001, "sms", null, null);
        assertEquals("短信标题", view.getText("titlelab"));
        assertEquals("短信正文", view.getText("mainlab"));
        assertEquals("", last(view, "msgtitle").get("text"));
        assertEquals("", last(view, "msgcontent").get("text"));
        assertTrue(((List<?>) last(view, "maintable").get("data")).isEmpty());
    }

    @Test
    void aDoubleClickedLeafGoesToTheFocusedEditorOrTableButNoSystemParameterToTheTable() {
        BaseView view = openScheme(7001, "email", 7001L, null);
        TreeView fields = view.getControl("queryfieldtree");
        // Nothing has focus yet, so the double-click pushes nothing and msgmain keeps only its
        // init data.
        fields.nodeDoubleClick("hr_person.name");
        assertEquals(1, view.getControlData("msgmain").size());

        view.customEvent("msgmain", "returnCurFocusText", "msgmain");
        assertEquals("msgmain", view.getPageCache().get("CurFocusTextKey"));
        fields.nodeDoubleClick("hr_person.name");
        assertEquals("insert", last(view, "msgmain").get("method"));
        // The inserted token is the field name wrapped in brackets with a space on each side.
        assertEquals(" [姓名] ", last(view, "msgmain").get("text"));
        // "hr_person" is a group node rather than a leaf, so it adds nothing and the count stays
        // at 2.
        fields.nodeDoubleClick("hr_person");
        assertEquals(2, view.getControlData("msgmain").size());

        view.customEvent("maintable", "returnCurFocusText", "maintable");
        fields.nodeDoubleClick("hr_person.name");
        Map<String, Object> added = last(view, "maintable");
        assertEquals("treeNodeDoubleClick", added.get("method"));
        // The title arrives as "Name", matching the en_US locale that this scheme's email row is
        // stored with.
        assertEquals("Name", added.get("titleContent"));
        assertEquals("hr_person.name", added.get("datalineRes"));
        ((TreeView) view.getControl("sysparamtree")).nodeDoubleClick("sys_receiver");
        assertEquals("tip: 不允许添加系统参数至表格中。", view.getNotifications().get(0));
        // The refused system parameter pushes nothing to the table, which keeps its init data plus
        // the one added row.
        assertEquals(2, view.getControlData("maintable").size());
    }

    @Test
    void editedTextsReachTheHiddenFields() {
        BaseView view = openScheme(7001, "email", 7001L, null);
        // Each return event writes its raw text into the matching hidden field; msgcontent pairs
        // with msgconclusionhide.
        view.customEvent("msgtitle", "returnMsgTitleText", "[#hr_org.name]");
        view.customEvent("msgmain", "returnMsgMainText", "正文");
        view.customEvent("msgcontent", "returnMsgContentText", "结束");
        assertEquals("[#hr_org.name]", view.getModel().getValue("msgtitlehide"));
        assertEquals("正文", view.getModel().getValue("msgmainhide"));
        assertEquals("结束", view.getModel().getValue("msgconclusionhide"));
    }

    @Test
    void tableRowsReachThePageCache() {
        BaseView view = openScheme(7001, "email", 7001L, null);
        String rows = "{\"dataSource\":[{\"titleline\":\"名称\",\"datalineRes\":\"hr_org.name\"}]}";
        // The refresh event stores the dataSource array verbatim under mainTableAllData, while the
        // plain event updates mainTableData.
        view.customEvent("maintable", "getAllMainTableDataByRefresh", rows);
        assertEquals("[{\"titleline\":\"名称\",\"datalineRes\":\"hr_org.name\"}]", view.getPageCache().get("mainTableAllData"));
        view.customEvent("maintable", "getAllMainTableData", rows.replace("名称", "组织名称"));
        assertTrue(view.getPageCache().get("mainTableData").contains("组织名称"));
    }

    @Test
    void fromASceneTheFieldsAreThoseTheSceneFormCachedWithItsJoinEntities() {
        // From a scene, the field tree is built from the scene form's cached join entities, query
        // fields and calculated fields. The group is headed by the join entity's displayName "员工",
        // not by the field's entityName "人员".
        BaseView scene = parent("test_warnsceneparent", 5001);
        String joinEntities = "[{\"entityAlias\":\"hr_person\",\"entityNumber\":\"hr_person\",\"displayName\":\"员工\"}]";
        scene.getPageCache().put("joinEntities", joinEntities);
        scene.getPageCache().put("queryFields", "[{\"fieldAlias\":\"hr_person.name\",\"fieldName\":{\"zh_CN\":\"姓名\"},"
                + "\"entityNumber\":\"hr_person\",\"entityName\":\"人员\"}]");
        scene.getPageCache().put("calculateFields", "[{\"fieldNumber\":\"cal1\",\"fieldName\":{\"zh_CN\":\"部门标签\"},\"selected\":true}]");
        BaseView view = open(scene, "hrcs_warnscene", "email", 5001L, null);
        assertEquals(joinEntities, view.getPageCache().get("joinEntities"));
        assertEquals("员工[姓名 | hr_person.name];计算字段[部门标签 | cal1]", tree(view, "queryfieldtree"));
    }

    @Test
    void aSchemeOfABusinessObjectOffersTheObjectsFields() {
        // Scheme 7002 is bound to a business object, so its tree lists that object's fields,
        // including nested ones such as "部门.名称 | hr_person.org.name".
        BaseView view = openScheme(7002, "email", 7002L, null);
        String fields = tree(view, "queryfieldtree");
        assertTrue(fields.startsWith("人员[id | hr_person.id, 工号 | hr_person.number, 姓名 | hr_person.name"), fields);
        assertTrue(fields.contains("部门.名称 | hr_person.org.name"), fields);
    }

    @Test
    void aSchemesEditedEmailMessageIsShownAgainAndStoredOnSaveWhileSmsKeepsItsOwn() {
        BaseView scheme = parent("hrcs_warnscheme", 7001);
        BaseView editor = editor(scheme, "email");
        assertEquals("hrcs_warnscheme", editor.getFormShowParameter().getCustomParam("entity"));
        editor.customEvent("msgtitle", "returnMsgTitleText", "[#hr_org.name]提醒");
        editor.customEvent("msgmain", "returnMsgMainText", "[#hr_person.name]属于[#hr_org.name]");
        editor.customEvent("maintable", "getAllMainTableData", "{\"dataSource\":[{\"titleline\":\"姓名\",\"datalineRes\":"
                + "\"hr_person.name\",\"seqrule\":\"asc\"},{\"titleline\":\"组织\",\"datalineRes\":\"hr_org.name\"}]}");
        editor.close();
        // The closed editor's edits are held by the scheme before any save and are shown again on
        // reopen.
        assertEquals("[名称]提醒", last(editor(scheme, "email"), "msgtitle").get("text"));
        assertTrue(scheme.invokeOperation("save").isSuccess());

        editor = editor(parent("hrcs_warnscheme", 7001), "email");
        assertEquals("[姓名]属于[名称]", last(editor, "msgmain").get("text"));
        assertEquals(2, ((List<?>) last(editor, "maintable").get("data")).size());
        // The save writes the edited texts in the raw "[#alias]" form and keeps the untouched
        // conclusion "[#cal10]，请处理" and the row's locale.
        assertEquals("en_US [#hr_org.name]提醒 [#hr_person.name]属于[#hr_org.name] [#cal10]，请处理",
                stored("hrcs_warnmsgconf", 7001, "email", "localeid", "msgtitle", "msgmain", "msgconclusion"));
        // Table datalines are stored with a "#" before the alias, and a row without a seqrule
        // stores null.
        assertEquals("姓名 #hr_person.name asc|组织 #hr_org.name null", stored("hrcs_warnmsgtable", 7001, "email", "titleline", "dataline", "seqrule"));
        assertEquals("8002 短信预警", stored("hrcs_warnmsgconf", 7001, "sms", "id", "msgtitle"));
    }

    @Test
    void closingTheEditorWithNothingEditedChangesNothing() {
        BaseView scheme = parent("hrcs_warnscheme", 7001);
        // Closing twice with no edits must neither duplicate nor alter the stored title, main text
        // or single table row.
        editor(scheme, "email").close();
        editor(scheme, "email").close();
        BaseView editor = editor(scheme, "email");
        assertEquals("[姓名]的预警", last(editor, "msgtitle").get("text"));
        assertEquals(1, ((List<?>) last(editor, "maintable").get("data")).size());
        scheme.invokeOperation("save");
        assertEquals("[#hr_person.name]的预警 所属：[#hr_org.name]", stored("hrcs_warnmsgconf", 7001, "email", "msgtitle", "msgmain"));
        assertEquals("姓名 #hr_person.name asc", stored("hrcs_warnmsgtable", 7001, "email", "titleline", "dataline", "seqrule"));

        BaseView other = parent("hrcs_warnscheme", 7002);
        editor(other, "sms").close();
        other.invokeOperation("save");
        // Scheme 7002 has no sms message, so closing an unedited sms editor and saving stores no
        // sms row.
        assertEquals("", stored("hrcs_warnmsgconf", 7002, "sms", "id"));
    }

    @Test
    void fromTheSceneFormADoubleClickedFieldAddsATableRowInTheScenesLanguage() {
        BaseView scene = parent("hrcs_warnscene", 5001);
        // The scene's localeid is set before the editor opens, so the added row's title comes in
        // English.
        scene.getModel().setValue("localeid", "en_US");
        BaseView view = open(scene, "hrcs_warnscene", "email", 5001L, null);
        view.customEvent("maintable", "returnCurFocusText", "maintable");
        ((TreeView) view.getControl("queryfieldtree")).nodeDoubleClick("hr_person.name");
        Map<String, Object> added = last(view, "maintable");
        assertEquals("treeNodeDoubleClick", added.get("method"));
        assertEquals("Name", added.get("titleContent"));
    }

    @Test
    void aNewSchemesTableRowIsTitledByTheFieldsNameAndStoredInTheSessionsLanguage() {
        BaseView scheme = parent("hrcs_warnscheme", 0);
        // The business object must be set before the editor opens, because the field tree offers
        // that object's fields.
        scheme.setValue("warnbizobj", "hr_person");
        assertEquals("姓名", tableRow(scheme, "hr_person.name"));
        assertTrue(scheme.invokeOperation("save").isSuccess());
        long id = (Long) scheme.getModel().getValue("id");
        assertEquals("姓名", stored("hrcs_warnmsgtable", id, "email", "titleline"));
        // A new scheme with no stored locale saves its row under the session language, zh_CN here.
        assertEquals("zh_CN", stored("hrcs_warnmsgconf", id, "email", "localeid"));
    }

    @Test
    void aSaveUpdatesTheChannelsStoredRowAndKeepsItsTableTitle() {
        BaseView scheme = parent("hrcs_warnscheme", 7001);
        editor(scheme, "email").close();
        assertTrue(scheme.invokeOperation("save").isSuccess());
        // The save updates row 8001 in place and keeps its table title "人员清单", which the editor
        // never sets.
        assertEquals("8001 人员清单", stored("hrcs_warnmsgconf", 7001, "email", "id", "msgtabletitle"));
        BaseView editor = editor(scheme, "email");
        editor.customEvent("msgtitle", "returnMsgTitleText", "新标题");
        editor.close();
        assertTrue(scheme.invokeOperation("save").isSuccess());
        assertEquals("8001 新标题 人员清单", stored("hrcs_warnmsgconf", 7001, "email", "id", "msgtitle", "msgtabletitle"));
    }
}
