/*
 * Exercises the mobile warning-message form hrcs_warnmsgpersistmob with the same fixture, user and
 * receiver rule as the PC form. It covers how a long body is split between a main label and a
 * folded extension label, the open and close labels that expand and collapse it, and the mobile
 * table whose cells arrive already formatted as text.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import static kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.MsgDataPersistEditTest.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class MsgDataPersistMobileEditTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadData("msgpersist-data.json");
        RequestContext.get().setCurrUserId(2002L);
    }

    @AfterEach
    void user() {
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Takes a long, unlike the PC helper, because only numeric ids are tried here.
     */
    private static BaseView open(long msgId) {
        return Host.open(message("hrcs_warnmsgpersistmob", msgId));
    }

    @Test
    void onlyAReceiverOpensTheMessage() {
        assertFalse(open(1001L).isCancelled());
        RequestContext.get().setCurrUserId(2003L);
        BaseView other = open(1001L);
        assertTrue(other.isCancelled());
        assertEquals("error: 禁止打开页面", other.getNotifications().get(0));
    }

    @Test
    void aLongBodyIsCutAndTheRestFolded() {
        BaseView view = open(1001L);
        assertEquals("考勤异常提醒", view.getText("msgtitlelabel"));
        // The first 30 characters of message 1001's body stay in the main label, and the rest
        // moves to the extension label. That label starts hidden, with only the open label shown.
        assertEquals("以下员工本月考勤存在异常，请及时核对打卡记录并在月底前完成补", view.getText("msgmainlabel"));
        assertEquals("卡申请。", view.getText("msgmainextlabel"));
        assertEquals("人力资源部", view.getText("msgendlabel"));
        assertTrue(view.getVisible("openlabel"));
        assertFalse(view.getVisible("closelabel"));
        assertFalse(view.getVisible("msgmainextlabel"));

        BaseView lines = open(1002L);
        // A body with a line break splits at the break instead.
        assertEquals("第一行", lines.getText("msgmainlabel"));
        assertEquals("第二行", lines.getText("msgmainextlabel"));
        BaseView shortBody = open(1003L);
        assertEquals("短消息", shortBody.getText("msgmainlabel"));
        // A body short enough to fit is not split, and the open label is hidden.
        assertFalse(shortBody.getVisible("openlabel"));
    }

    @Test
    void openAndCloseExpandAndCollapseTheBody() {
        BaseView view = open(1001L);
        // Open and close swap the visibility of the extension label and the two toggle labels.
        // Closing brings back the starting state.
        view.click("openlabel");
        assertTrue(view.getVisible("msgmainextlabel"));
        assertTrue(view.getVisible("closelabel"));
        assertFalse(view.getVisible("openlabel"));
        view.click("closelabel");
        assertFalse(view.getVisible("msgmainextlabel"));
        assertFalse(view.getVisible("closelabel"));
        assertTrue(view.getVisible("openlabel"));
    }

    @Test
    void tableShowsTheColumnsAndTheRowsFormatted() {
        BaseView view = open(1001L);
        MobTable table = view.getControl("showentitymobiletable");
        // The mobile table has seven columns, where the PC grid has eight.
        assertEquals(7, table.getMobTableColumns().size());
        assertEquals("入职日期", table.getMobTableColumns().get(2).getCaption().getLocaleValue());
        List<MobTableRowData> rows = ((MobTableHandleResult) view.getLastControlData("showentitymobiletable")).getMobTableRowDataList();
        assertEquals(3, rows.size());
        MobTableRowData first = rows.get(0);
        assertEquals("张三", first.getValue("person.name"));
        // Every cell is text. The decimal keeps its two places, dates are formatted as yyyy-MM-dd,
        // booleans as yes/no words, and the time of 32400 seconds as 09:00.
        assertEquals("88.50", first.getValue("score"));
        assertEquals("2023-11-14", first.getValue("person.entrydate"));
        assertEquals("是", first.getValue("regular"));
        assertEquals("在职", first.getValue("person.status"));
        assertEquals("09:00", first.getValue("starttime"));
        // The date-time field is shown with its date only.
        assertEquals("2023-11-14", first.getValue("signtime"));
        assertEquals("否", rows.get(1).getValue("regular"));
        // A missing time shows as an empty string, not null.
        assertEquals("", rows.get(1).getValue("starttime"));
        assertEquals("否", rows.get(2).getValue("regular"));
        assertNull(view.getVisible("showentityflex"));

        // The table's flex has no visibility set for message 1001 (null), but it is hidden for
        // message 1003.
        assertFalse(open(1003L).getVisible("showentityflex"));
    }
}
