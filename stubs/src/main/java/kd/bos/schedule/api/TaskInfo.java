/*
 * Stand-in for the platform, not the platform: the state of a dispatched task: its progress
 * (0-100), status (RUNNING, COMPLETED, FAILED), whether it has ended, and the custom data (JSON)
 * it last reported.
 */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private int progress;
    private String status;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
