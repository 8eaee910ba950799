/*
 * Exercises the PC warning-message form hrcs_warnmsgpersist: only a receiver can open it, its text
 * shows locked in view status, a grid is built from the message's head fields and rows, a date
 * kept as text is parsed, the close button is hidden for channel opens, and closing asks nothing.
 * Each test reloads msgpersist-data.json and acts as user 2002; afterwards the user is set back to
 * 1.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.container.Container;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.MsgShowEntryGrid;

class MsgDataPersistEditTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadData("msgpersist-data.json");
        // User 2002 is a receiver of message 1001, as the successful opens below show.
        RequestContext.get().setCurrUserId(2002L);
    }

    @AfterEach
    void user() {
        // Sets the shared request context back to user 1, so the user switched here does not carry
        // over into later tests.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Shared with the mobile test through a static import. The pk is an Object so that a
     * non-numeric id can also be tried.
     */
    static BillShowParameter message(String formId, Object msgId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(msgId);
        return parameter;
    }

    private static BaseView open(Object msgId) {
        return Host.open(message("hrcs_warnmsgpersist", msgId));
    }

    @Test
    void onlyAReceiverOpensTheMessage() {
        BaseView view = open(1001L);
        assertFalse(view.isCancelled());
        assertEquals("预警消息", view.getFormShowParameter().getCaption());

        RequestContext.get().setCurrUserId(2003L);
        BaseView other = open(1001L);
        // User 2003 gets a cancelled open and an error notification.
        assertTrue(other.isCancelled());
        assertEquals("error: 禁止打开页面", other.getNotifications().get(0));
        // An unknown id and a non-numeric id are cancelled as well, not thrown.
        assertTrue(open(9999L).isCancelled());
        assertTrue(open("x").isCancelled());
    }

    @Test
    void showsTheTextLockedReadOnly() {
        BaseView view = open(1001L);
        assertEquals("考勤异常提醒", view.getText("msgtitlelabel"));
        assertTrue(view.getText("msgmainlabel").startsWith("以下员工本月考勤存在异常"));
        assertEquals("人力资源部", view.getText("msgendlabel"));
        // Both the form status and the bill status are VIEW, so the message cannot be edited.
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void gridShowsAColumnPerHeadFieldAndTheRows() {
        BaseView view = open(1001L);
        // The first custom control meta is the flex, and its first item is the grid. Each grid
        // item is one column, carrying a key and a field type.
        Map<String, Object> flex = view.getCustomControlMetas().get(0);
        assertEquals("showentityflex", flex.get("id"));
        Map<String, Object> grid = ((List<Map<String, Object>>) flex.get("items")).get(0);
        List<String> keys = new ArrayList<>();
        List<String> fieldTypes = new ArrayList<>();
        for (Map<String, Object> column : (List<Map<String, Object>>) grid.get("items")) {
            keys.add((String) column.get("key"));
            fieldTypes.add((String) ((Map<String, Object>) column.get("field")).get("type"));
        }
        // Columns follow the head fields in order, and each gets a field type matching its data:
        // text, decimal, date, check box, combo, time, date-time and integer.
        assertEquals("[person.name, score, person.entrydate, regular, person.status, starttime, signtime, seq]", keys.toString());
        assertEquals("[TextField, DecimalField, DateField, CheckBoxField, ComboField, TimeField, DateTimeField, IntegerField]",
                fieldTypes.toString());
        Map<String, Object> combo = ((List<Map<String, Object>>) grid.get("items")).get(4);
        assertEquals("状态", combo.get("name"));
        // The combo column carries its own items, so the status codes show as captions.
        assertEquals("离职", ((List<Map<String, Object>>) ((Map<String, Object>) combo.get("field")).get("items")).get(1).get("value"));

        MsgShowEntryGrid entryGrid = view.getControl("showentity");
        // The grid control itself sits in the flex container's items.
        assertTrue(((Container) view.getControl("showentityflex")).getItems().contains(entryGrid));
        Map<String, Object> data = entryGrid.getEntryData().getData();
        assertEquals(3, data.get("rowcount"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
        Map<String, Object> first = rows.get(0);
        assertEquals("张三", first.get("person.name"));
        // The decimal keeps its scale of two, and 88.50 is not equal to 88.5 under
        // BigDecimal.equals.
        assertEquals(new BigDecimal("88.50"), first.get("score"));
        assertEquals(new Date(1699963200000L), first.get("person.entrydate"));
        assertEquals(Boolean.TRUE, first.get("regular"));
        assertEquals("在职", first.get("person.status"));
        // The time value is held as seconds since midnight: 32400 is 9 × 3600, which is 09:00.
        assertEquals(32400, first.get("starttime"));
        assertEquals(1, first.get("seq"));
        assertEquals("王五", rows.get(2).get("person.name"));
        assertEquals(Boolean.FALSE, rows.get(2).get("regular"));
        // The grid has no visibility set for message 1001 (null), but it is hidden for message
        // 1002.
        assertNull(view.getVisible("showentity"));

        assertFalse(open(1002L).getVisible("showentity"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDateKeptAsTextInItsMaskShowsInItAndOtherTextShowsEmpty() {
        BaseView view = open(1004L);
        assertFalse(view.isCancelled());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((MsgShowEntryGrid) view.getControl("showentity"))
                .getEntryData().getData().get("rows");
        // Message 1004 keeps signtime as text; text that matches the mask is parsed to a Date, and
        // row 1's other text becomes null.
        assertEquals("2024-03-05 14:30", HRDateTimeUtils.format((Date) rows.get(0).get("signtime"), "yyyy-MM-dd HH:mm"));
        assertNull(rows.get(1).get("signtime"));
    }

    @Test
    void openedFromTheMessageChannelHasNoCloseButton() {
        BillShowParameter parameter = message("hrcs_warnmsgpersist", 1001L);
        parameter.setCustomParam("chanelmsg", true);
        // The chanelmsg flag hides bar_close; without the flag its visibility is never set.
        assertFalse(Host.open(parameter).getVisible("bar_close"));
        assertNull(open(1001L).getVisible("bar_close"));
    }

    @Test
    void closesWithoutAsking() {
        BaseView view = open(1001L);
        // The model reports changes right after opening, yet closing raises no prompt or
        // notification.
        assertTrue(view.getModel().getDataChanged());
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.getNotifications().isEmpty());
    }
}
