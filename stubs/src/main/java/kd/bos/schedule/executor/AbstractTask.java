/*
 * Stand-in for the platform, not the platform: base of a task that the schedule service runs in
 * the background. The service creates it by class name, gives it its task id and calls execute
 * with the job's parameters on a thread of its own; the task reports through feedbackProgress what
 * queryTask then shows. A task that throws ends FAILED.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Reports the progress (0-100) and the custom data the task's pages read. */
    protected void feedbackProgress(int progress, Map<String, Object> customData) {
        ScheduleServiceHelper.report(taskId, progress, customData);
    }
}
