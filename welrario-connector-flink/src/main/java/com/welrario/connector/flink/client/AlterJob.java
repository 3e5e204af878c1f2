/*
 * Mutable record of one schema-change job: its id, table, creation time and state. WelraRioClient
 * fills it from SHOW ALTER TABLE COLUMN rows. It then compares creation times and states to follow
 * the job until the job ends.
 */
package com.welrario.connector.flink.client;

import java.sql.Timestamp;

/**
 * entity of a welrario alter job
 * */
 
public class AlterJob {
    private String jobId;
    private String tableName;
    private Timestamp createTime;
    private AlterJobState state;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public AlterJobState getState() {
        return state;
    }

    public void setState(AlterJobState state) {
        this.state = state;
    }

    /**
     * WelraRioClient waits for FINISHED or CANCELLED. PENDING, RUNNING and UNKNOWN mean it keeps
     * polling.
     */
    public enum AlterJobState {
        UNKNOWN,
        FINISHED,
        PENDING,
        RUNNING,
        CANCELLED;

        /**
         * Matching ignores case, so "finished" gives FINISHED. Unlisted text gives UNKNOWN, and
         * null throws NullPointerException.
         */
        public static AlterJobState convertByString(String state) {
            switch (state.toUpperCase()) {
                case "FINISHED":
                    return AlterJobState.FINISHED;
                case "PENDING":
                    return AlterJobState.PENDING;
                case "CANCELLED":
                    return AlterJobState.CANCELLED;
                case "RUNNING":
                    return AlterJobState.RUNNING;
                default:
                    return AlterJobState.UNKNOWN;
            }
        }
    }

    @Override
    public String toString() {
        // Appears in WelraRioClient's log lines and exception messages.
        return "AlterJob{" +
                "jobId='" + jobId + '\'' +
                ", tableName='" + tableName + '\'' +
                ", CreateTime=" + createTime +
                ", state=" + state +
                '}';
    }
}
