/*
 * Stand-in for the platform, not the platform: the client's list of tasks that run in the
 * background, with the state their monitor last saw, and the progress page each task shows on.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {
    private static final Map<String, TaskInfo> BACKGROUND_TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return BACKGROUND_TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        BACKGROUND_TASKS.put(taskInfo.getId(), taskInfo);
    }

    static void updateTask(TaskInfo taskInfo) {
        BACKGROUND_TASKS.put(taskInfo.getId(), taskInfo);
    }

    /** Ties a task to the page that shows its progress; a blank page id unties it. */
    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId == null) {
            return;
        }
        if (pageId == null || pageId.isEmpty()) {
            PROGRESS_PAGES.remove(taskId);
        } else {
            PROGRESS_PAGES.put(taskId, pageId);
        }
    }
}
