package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.scheme;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** A walk-through test started as a scheme form starts it: scheme form, its walk-through button, OK. */
final class WalkThrough {
    final BaseView scheme;
    final BaseView confirm;
    final BaseView progress;

    private WalkThrough(BaseView scheme, BaseView confirm) {
        this.scheme = scheme;
        this.confirm = confirm;
        confirm.click("btnok");
        this.progress = confirm.getChildView("hrcs_warlktestprogress");
    }

    static WalkThrough start(long schemeId) {
        BaseView scheme = scheme(schemeId);
        scheme.click("btnpoketest");
        return new WalkThrough(scheme, scheme.getChildView("hrcs_warnpoketest"));
    }

    void tick() {
        progress.tick("progressbarap");
    }

    String taskId() {
        return progress.getPageCache().get("poketest_taskid");
    }

    /** Waits (10 s at most) until the task has reported; returns its data. */
    JSONObject awaitData() {
        return JSON.parseObject(await(info -> info.getData() != null).getData());
    }

    /** Waits (10 s at most) until the task has ended. */
    TaskInfo awaitEnd() {
        return await(TaskInfo::isTaskEnd);
    }

    private TaskInfo await(Predicate<TaskInfo> condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            TaskInfo info = ScheduleServiceHelper.queryTask(taskId());
            if (condition.test(info)) {
                return info;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return fail("task " + taskId() + " did not get there in time");
    }

    /** Runs the test to its end and ticks on until the result page opens. */
    BaseView toResult() {
        tick();
        awaitEnd();
        tick();
        tick();
        return progress.getChildView("hrcs_warlktestresult");
    }
}
