/*
 * Stand-in for the platform, not the platform: when a job runs; REALTIME runs it at once.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
