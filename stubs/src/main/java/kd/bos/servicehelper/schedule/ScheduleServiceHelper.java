/*
 * Stand-in for the platform, not the platform: the schedule service. dispatch runs the job's task
 * class on a thread of its own and returns the task id; queryTask tells the task's state as last
 * reported. For a host that needs to see a task mid-run, holdTasks makes every task wait at its
 * next report until releaseTasks.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public final class ScheduleServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static volatile CountDownLatch gate;

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        taskInfo.setStatus("RUNNING");
        TASKS.put(taskId, taskInfo);
        ThreadPools.executeOnce("schedule-task-" + taskId, () -> run(taskId, jobInfo));
        return taskId;
    }

    private static void run(String taskId, JobInfo jobInfo) {
        String status = "COMPLETED";
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname())
                    .getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            Object context = jobInfo.getParams().get("requestcontext");
            task.execute(context instanceof RequestContext ? (RequestContext) context : RequestContext.get(),
                    jobInfo.getParams());
        } catch (Throwable e) {
            LOGGER.error("task " + taskId + " failed", e);
            status = "FAILED";
        }
        TaskInfo taskInfo = TASKS.get(taskId);
        synchronized (taskInfo) {
            taskInfo.setStatus(status);
            taskInfo.setTaskEnd(true);
        }
    }

    /** A copy of the task's state, or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo taskInfo = taskId == null ? null : TASKS.get(taskId);
        if (taskInfo == null) {
            return null;
        }
        synchronized (taskInfo) {
            TaskInfo copy = new TaskInfo();
            copy.setId(taskId);
            copy.setProgress(taskInfo.getProgress());
            copy.setStatus(taskInfo.getStatus());
            copy.setTaskEnd(taskInfo.isTaskEnd());
            copy.setData(taskInfo.getData());
            return copy;
        }
    }

    /** Called by a running task (AbstractTask.feedbackProgress). */
    public static void report(String taskId, int progress, Map<String, Object> customData) {
        TaskInfo taskInfo = TASKS.get(taskId);
        synchronized (taskInfo) {
            taskInfo.setProgress(progress);
            taskInfo.setData(JSON.toJSONString(customData));
        }
        CountDownLatch held = gate;
        if (held != null) {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stand-in for the host: every task waits at its next report until releaseTasks. */
    public static void holdTasks() {
        gate = new CountDownLatch(1);
    }

    /** Stand-in for the host: lets the held tasks run on. */
    public static void releaseTasks() {
        CountDownLatch held = gate;
        gate = null;
        if (held != null) {
            held.countDown();
        }
    }
}
