/*
 * The states a job's status can take, as JobDetail carries them.
 */
package kd.bos.algox.jobclient;

public enum JobStatus { CREATED, RUNNING, FINISHED, FAILED, CANCELED }
