/*
 * Stand-in for the platform, not the platform: watches a task that was moved to the background,
 * keeping its state in the client's task list until the task ends.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private static final long POLL_MILLIS = 100L;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        while (taskInfo != null) {
            TaskClientProxy.updateTask(taskInfo);
            if (taskInfo.isTaskEnd()) {
                return;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            taskInfo = ScheduleServiceHelper.queryTask(taskId);
        }
    }
}
