/*
 * Drives the progress form of a walk-through test through the WalkThrough helper. Each tick of the
 * progress bar polls the scheduled task: the first tick dispatches it, later ticks copy its counts
 * to the page, and the ticks after its end open the result page. Tests that must read the task
 * mid-run call holdTasks before starting it and releaseTasks later. Closing, cancelling and OK are
 * checked against the task's state, the app cache and the notices on the scheme page.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class WarnPokeTestProgressFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Host.loadData("poketest.json");
    }

    /**
     * Runs after every test, failing ones included, so a test that stopped before its own
     * releaseTasks leaves no task held for the next one.
     */
    @AfterEach
    void release() {
        ScheduleServiceHelper.releaseTasks();
    }

    private static ProgressBar bar(WalkThrough run) {
        return run.progress.getControl("progressbarap");
    }

    @Test
    void firstTickDispatchesTheTestAndLaterTicksShowItsCounts() {
        // With tasks held, the task reports its first record (complete = 1 of 3) and goes no
        // further, so the page can be read while the task still runs.
        ScheduleServiceHelper.holdTasks();
        WalkThrough run = WalkThrough.start(1001L);
        assertTrue(run.confirm.getText("labelap").endsWith("请确认是否执行穿行测试？"));
        assertEquals("正在执行穿行测试，完成后可下载测试结果", run.progress.getText("listname"));
        assertTrue(bar(run).isStarted());

        // The first tick dispatches the task. awaitData then waits until the task has posted data,
        // and the second tick copies that data to the page.
        run.tick();
        assertEquals(1, run.awaitData().getIntValue("complete"));
        run.tick();

        assertEquals("3", run.progress.getText("total"));
        assertEquals("1", run.progress.getText("complete"));
        // The percent is complete over total as a whole number: 1 of 3 gives 33.
        assertEquals(33, bar(run).getPercent());
        assertFalse(run.progress.getVisible("inittips"));
        assertEquals(1, run.progress.getControlMetadata("progressdatas").get("gr"));
    }

    @Test
    void anEndedTestOpensTheResultPageWithItsDataAndClosesTheProgressPage() {
        WalkThrough run = WalkThrough.start(1001L);
        run.tick();
        run.awaitEnd();
        run.tick();
        // The tick that first sees the ended task shows 99 and opens no result page yet. The
        // result page opens and the bar reaches 100 only on the following tick.
        assertEquals(99, bar(run).getPercent());
        assertNull(run.progress.getChildView("hrcs_warlktestresult"));

        run.tick();

        BaseView result = run.progress.getChildView("hrcs_warlktestresult");
        JSONObject data = JSON.parseObject(result.getFormShowParameter().getCustomParam("taskData"));
        assertEquals(3, data.getIntValue("datacount"));
        assertEquals(2, data.getIntValue("receivercount"));
        assertEquals(2, data.getIntValue("msgcount"));
        // The progress page hands taskend as the string "true" back to its caller, then closes,
        // while the result page stays open.
        assertEquals("true", ((Map<?, ?>) run.progress.getReturnData()).get("taskend"));
        assertEquals(100, bar(run).getPercent());
        assertTrue(run.progress.isClosed());
        assertFalse(result.isClosed());
    }

    @Test
    void aFailedTestShowsItsErrorAndAnUnrunnableSchemeTellsTheFirstPage() {
        // Scheme 1004's task ends FAILED. The error stays on the progress page, the bar stops and
        // the page stays open.
        WalkThrough broken = WalkThrough.start(1004L);
        broken.tick();
        assertEquals("FAILED", broken.awaitEnd().getStatus());
        broken.tick();
        assertEquals(Collections.singletonList("error: 穿行测试失败，请查日志分析。"), broken.progress.getNotifications());
        assertFalse(bar(broken).isStarted());
        assertFalse(broken.progress.isClosed());

        // Scheme 1002 has no message receiver. Its error goes to the scheme page, the progress
        // page closes and no result page opens.
        WalkThrough noReceiver = WalkThrough.start(1002L);
        noReceiver.tick();
        noReceiver.awaitEnd();
        noReceiver.tick();
        assertEquals(Collections.singletonList("error: 预警方案未设置消息接收人，无法执行穿行测试。"),
            noReceiver.scheme.getNotifications());
        assertTrue(noReceiver.progress.isClosed());
        assertNull(noReceiver.progress.getChildView("hrcs_warlktestresult"));
    }

    @Test
    void closingARunningTestAsksToMoveItToTheBackground() {
        ScheduleServiceHelper.holdTasks();
        WalkThrough run = WalkThrough.start(1001L);
        // Before the first tick no task has been dispatched, so close does nothing: the page stays
        // open and no question is asked.
        run.progress.close();
        assertFalse(run.progress.isClosed());
        assertNull(run.progress.getPendingConfirm());

        run.tick();
        run.awaitData();
        // Once the task runs, close asks first and stops the bar while the question is open.
        // Cancel restarts the bar and keeps the page; Yes closes the page.
        run.progress.close();
        assertEquals("您确认要把穿行测试转为后台执行？", run.progress.getPendingConfirm());
        assertFalse(bar(run).isStarted());
        run.progress.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(bar(run).isStarted());
        assertFalse(run.progress.isClosed());

        run.progress.close();
        run.progress.answerConfirm(MessageBoxResult.Yes);
        assertTrue(run.progress.isClosed());
        // After Yes the task still exists and keeps running, and it ends COMPLETED once released.
        assertTrue(TaskClientProxy.isExistTask(run.taskId()));
        ScheduleServiceHelper.releaseTasks();
        assertEquals("COMPLETED", run.awaitEnd().getStatus());
    }

    @Test
    void cancelStopsTheTestAndTellsTheFirstPage() {
        ScheduleServiceHelper.holdTasks();
        WalkThrough run = WalkThrough.start(1001L);
        run.tick();
        run.awaitData();

        run.progress.click("btncancel");
        // The suspend key is the prefix, the entity number and the task id. Cancel stores that key
        // in the hrcs app cache with the key as its own value, closes the page and posts a success
        // notice on the scheme page.
        String suspendKey = "POKETEST_SUSPEND_hrcs_warnscheme_" + run.taskId();
        assertEquals(suspendKey, AppCache.get("hrcs").get(suspendKey, String.class));
        assertTrue(run.progress.isClosed());
        assertEquals(Collections.singletonList("success: 穿行测试已被终止。"), run.scheme.getNotifications());

        ScheduleServiceHelper.releaseTasks();
        // Once released, the task stops at complete = 1 and reports no msgcount, and the suspend
        // key is gone from the cache.
        JSONObject data = JSON.parseObject(run.awaitEnd().getData());
        assertEquals(1, data.getIntValue("complete"));
        assertFalse(data.containsKey("msgcount"));
        assertNull(AppCache.get("hrcs").get(suspendKey, String.class));
    }

    @Test
    void okClosesThePageAndLeavesTheTestRunning() {
        ScheduleServiceHelper.holdTasks();
        WalkThrough run = WalkThrough.start(1001L);
        run.tick();
        run.awaitData();

        // OK closes the page without a notice and does not stop the task. Once released, the task
        // reports msgcount 2 and no longer exists as a task.
        run.progress.click("btnok");
        assertTrue(run.progress.isClosed());
        assertTrue(run.scheme.getNotifications().isEmpty());

        ScheduleServiceHelper.releaseTasks();
        TaskInfo end = run.awaitEnd();
        assertEquals(2, JSON.parseObject(end.getData()).getIntValue("msgcount"));
        assertFalse(TaskClientProxy.isExistTask(run.taskId()));
    }
}
