/*
 * Checks the result page of a walk-through test, which WalkThrough.toResult opens with the task's
 * JSON as the taskData parameter. The page shows the record, receiver and message counts. Its send
 * button hands one message per receiver to the message service, and its download button hands the
 * client a temp file of records grouped by receiver. OK and Cancel drop the messages cached under
 * messageCacheKey. Schemes with a saved advanced condition or a must condition check that only
 * matching records are counted, sent and downloaded, and that tables keep the scheme's columns,
 * their order and a year-month-day date.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.scheme;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.TempFileCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.message.MessageInfo;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageSender;

class WarnPokeTestResultPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Host.loadData("poketest.json");
    }

    /**
     * Parses the taskData custom parameter afresh on each call and reads one key as a string.
     */
    private static String taskData(BaseView result, String key) {
        return JSON.parseObject((String) result.getFormShowParameter().getCustomParam("taskData")).getString(key);
    }

    /** Saves the advanced condition on the scheme form as a user would. */
    private static void saveCondition(long schemeId, String condition) {
        // The condition goes in through the editor's change event. The save assertion stops a test
        // that would otherwise run against an unsaved condition.
        BaseView scheme = scheme(schemeId);
        scheme.customEvent("conditioneditor", "change", condition);
        assertTrue(scheme.invokeOperation("save").isSuccess());
    }

    /** The lines of the file the download button hands to the client. */
    private static List<String> download(BaseView result) {
        // The first client action's second element is the temp file key. Its bytes are read as
        // UTF-8 and split on newlines, and String.split drops trailing empty strings, so a final
        // newline adds no empty line.
        result.click("btndownload");
        return Arrays.asList(new String(TempFileCache.get().read((String) result.getClientActions().get(0)[1]),
            StandardCharsets.UTF_8).split("\n"));
    }

    private static List<String> counts(BaseView result) {
        // The order is records, receivers, messages, matching the order the assertions list them
        // in.
        return Arrays.asList(result.getText("datacount"), result.getText("receivercount"), result.getText("msgcount"));
    }

    @Test
    void showsTheCountsOfTheTest() {
        BaseView result = WalkThrough.start(1001L).toResult();
        assertEquals("3", result.getText("datacount"));
        assertEquals("2", result.getText("receivercount"));
        assertEquals("2", result.getText("msgcount"));
    }

    @Test
    void sendHandsOneMessagePerReceiverToTheMessageService() {
        BaseView result = WalkThrough.start(1001L).toResult();
        result.click("btnsendmsg");

        List<MessageInfo> sent = MessageServiceHelper.getSentMessages();
        // Scheme 1001 has 3 records and 2 receivers. The first message goes to user 11 with
        // records E001 and E003, and the second goes to user 12, which matches the grouping of the
        // download file.
        assertEquals(2, sent.size());
        assertEquals(Collections.singletonList(11L), sent.get(0).getUserIds());
        assertEquals("张三，员工预警", sent.get(0).getTitle());
        assertEquals("张三，以下员工需要关注：\n员工清单\n工号 | 姓名 | 创建人 | 上级\nE001 | 王五 | 张三 | \nE003 | 钱七 | 张三 | \n请及时处理。",
            sent.get(0).getContent());
        assertEquals(Collections.singletonList(12L), sent.get(1).getUserIds());
        assertEquals(Collections.singletonList("message: 成功发送消息2条"), result.getNotifications());
        // A successful send posts the sent count as a message notice and closes the page.
        assertTrue(result.isClosed());
    }

    @Test
    void downloadStartsTheDownloadOfTheRecordsGroupedByReceiver() {
        BaseView result = WalkThrough.start(1001L).toResult();
        result.click("btndownload");

        Object[] action = result.getClientActions().get(0);
        assertEquals("download", action[0]);
        // The action is "download", and its target is the task's downloadurl with "&a=t" appended.
        // That same string is the key the file is read back by.
        assertEquals(taskData(result, "downloadurl") + "&a=t", action[1]);
        String file = new String(TempFileCache.get().read((String) action[1]), StandardCharsets.UTF_8);
        // The header puts the receiver column first, then the scheme's columns. There is one row
        // per record, grouped by receiver, and an empty cell where a record has no superior.
        assertEquals(Arrays.asList("消息接收人,工号,姓名,创建人,上级", "张三,E001,王五,张三,", "张三,E003,钱七,张三,",
            "李四,E002,赵六,李四,"), Arrays.asList(file.split("\n")));
    }

    @Test
    void withNoMessagesSendAndDownloadOnlyTellWhy() {
        // Scheme 1003 yields no messages. Both buttons then only post a tip, send nothing and push
        // no client action.
        BaseView result = WalkThrough.start(1003L).toResult();
        assertEquals("0", result.getText("msgcount"));
        result.click("btnsendmsg");
        result.click("btndownload");
        assertEquals(Arrays.asList("tip: 无可发送的消息。", "tip: 无可下载的数据。"), result.getNotifications());
        assertTrue(MessageServiceHelper.getSentMessages().isEmpty());
        assertTrue(result.getClientActions().isEmpty());
    }

    @Test
    void okAndCancelDropTheCachedMessagesAndClose() {
        BaseView result = WalkThrough.start(1001L).toResult();
        // messageCacheKey names the cached messages in the hrcs app cache. Both OK and Cancel
        // remove that entry before closing the page.
        String key = taskData(result, "messageCacheKey");
        assertFalse(AppCache.get("hrcs").get(key, String.class).isEmpty());
        result.click("btnok");
        assertNull(AppCache.get("hrcs").get(key, String.class));
        assertTrue(result.isClosed());

        BaseView other = WalkThrough.start(1001L).toResult();
        other.click("btncancel");
        assertNull(AppCache.get("hrcs").get(taskData(other, "messageCacheKey"), String.class));
        assertTrue(other.isClosed());
    }

    @Test
    void aSendOfDroppedMessagesFailsAndHidesTheSendButton() {
        BaseView result = WalkThrough.start(1001L).toResult();
        // Removing the cached messages before sending makes send fail: it posts the wrapped error,
        // hides the send button and sends nothing.
        MessageSender.getInstance().removeKey(taskData(result, "messageCacheKey"));
        result.click("btnsendmsg");
        assertEquals(Collections.singletonList("error: 发送消息失败，错误信息：“消息已失效，请重新执行穿行测试。”。"),
            result.getNotifications());
        assertFalse(result.getVisible("btnsendmsg"));
        assertTrue(MessageServiceHelper.getSentMessages().isEmpty());
    }

    @Test
    void onlyTheRecordsThatMeetTheSavedConditionAreCountedSentAndDownloaded() {
        // The saved condition keeps gender 1, leaving 3 records (P001, P003, P004) for 2 receivers
        // and 2 messages.
        saveCondition(1005L, "[性别] = \"1\"");
        BaseView result = WalkThrough.start(1005L).toResult();
        assertEquals(Arrays.asList("3", "2", "2"), counts(result));
        assertEquals(Arrays.asList("消息接收人,工号,姓名,性别,出生日期,部门,创建人", "张三,P001,甲,1,1990-01-05,研发部,张三",
            "李四,P003,丙,1,,市场部,李四", "李四,P004,丁,1,,市场部,李四"), download(result));
        result.click("btnsendmsg");
        // The second receiver's message holds only the two matching records. An empty birthday
        // leaves an empty cell between the separators.
        assertEquals("\n人员\n工号 | 姓名 | 性别 | 出生日期 | 部门 | 创建人\nP003 | 丙 | 1 |  | 市场部 | 李四\nP004 | 丁 | 1 |  | 市场部 | 李四\n",
            MessageServiceHelper.getSentMessages().get(1).getContent());
    }

    @Test
    void aMustConditionOnOneDepartmentKeepsOnlyItsPeople() {
        // Scheme 1006's must condition keeps one department: 2 records, 1 receiver and 1 message.
        BaseView result = WalkThrough.start(1006L).toResult();
        assertEquals(Arrays.asList("2", "1", "1"), counts(result));
        assertEquals(Arrays.asList("消息接收人,工号,姓名,性别,出生日期,部门,创建人", "张三,P001,甲,1,1990-01-05,研发部,张三",
            "张三,P002,乙,2,,研发部,张三"), download(result));
    }

    @Test
    void aConditionNoRecordMeetsLeavesNothingToSendOrDownload() {
        // No record has gender 3, so all three counts are 0 and both buttons only post tips.
        saveCondition(1005L, "[性别] = \"3\"");
        BaseView result = WalkThrough.start(1005L).toResult();
        assertEquals(Arrays.asList("0", "0", "0"), counts(result));
        result.click("btnsendmsg");
        result.click("btndownload");
        assertEquals(Arrays.asList("tip: 无可发送的消息。", "tip: 无可下载的数据。"), result.getNotifications());
    }

    @Test
    void eachMessageTableShowsTheSchemesTableColumnsInTheirOrder() {
        // Scheme 1007's table has only name and department, in that order, and each receiver's
        // message lists only its own records.
        BaseView result = WalkThrough.start(1007L).toResult();
        result.click("btnsendmsg");
        List<MessageInfo> sent = MessageServiceHelper.getSentMessages();
        assertEquals("\n人员\n姓名 | 部门\n甲 | 研发部\n乙 | 研发部\n戊 | 市场部\n", sent.get(0).getContent());
        assertEquals("\n人员\n姓名 | 部门\n丙 | 市场部\n丁 | 市场部\n", sent.get(1).getContent());
    }

    @Test
    void aBirthdayIsWrittenAsYearMonthDayAndNoBirthdayAsAnEmptyCell() {
        // With no saved condition, scheme 1005 keeps every record; P005 with gender 2 shows up in
        // the first message. A birthday is written as yyyy-MM-dd, and a missing one as an empty
        // cell.
        BaseView result = WalkThrough.start(1005L).toResult();
        assertEquals(Arrays.asList("张三,P001,甲,1,1990-01-05,研发部,张三", "张三,P002,乙,2,,研发部,张三"), download(result).subList(1, 3));
        result.click("btnsendmsg");
        assertEquals("\n人员\n工号 | 姓名 | 性别 | 出生日期 | 部门 | 创建人\nP001 | 甲 | 1 | 1990-01-05 | 研发部 | 张三\nP002 | 乙 | 2 |  | 研发部 | 张三\n"
            + "P005 | 戊 | 2 |  | 市场部 | 张三\n", MessageServiceHelper.getSentMessages().get(0).getContent());
    }
}
