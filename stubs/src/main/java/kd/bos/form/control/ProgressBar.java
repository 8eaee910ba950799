/*
 * Stand-in for the platform, not the platform: a progress bar. Once started, the client ticks it
 * at intervals until it is stopped; each tick goes to its listeners, which may set the percent.
 * The host ticks it with tick().
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** Stand-in action: one tick of the client's timer; a stopped bar does not tick. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        if (event.getProgress() >= 0) {
            percent = event.getProgress();
        }
    }
}
