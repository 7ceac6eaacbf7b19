package com.torvodor.worklist.data;

/**
 * An exam put on a worklist by hand: the worklist, who did it and when.
 */
public class ExplicitLink {

    private String worklistId;

    private String userName;

    private long createTime;

    public ExplicitLink() {
    }

    public String getWorklistId() {
        return worklistId;
    }

    public String getUserName() {
        return userName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
