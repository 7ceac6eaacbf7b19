package com.zennerel.viewer.systemstatus;

/**
 * Defines status event that is used to notify viewer system status messages.
 */
public class StatusEvent {
    public static final int VIEWER_VERISON_MISMATCH = 1;

    public static final int EA_CONNECTION_LOST = 2;
    public static final int EA_CONNECTION_RESUMED = 3;

    public static final int LOW_IN_MEMORY = 4;

    public static final int OUT_OF_MEMORY = 5;

    public static final int OPEN_STUDY_PRIOR_SEARCH_COMPLETE = 6;

    private int mEventType;
    private String mEventDetailMessage;

    /**
     * Construct status event.
     *
     * @param type
     *            event type
     * @param detailMsg
     *            optional detail message
     * @throws IllegalArgumentException if invalid event type specified
     */
    StatusEvent(int type, String detailMsg) {
        // Only the six type constants declared above, 1 through 6, are accepted, so adding a new
        // type means widening this range as well.
        if (type < 1 || type > 6)
            throw new IllegalArgumentException("Unknow Status Event type " + type);

        mEventType = type;
        mEventDetailMessage = detailMsg;
    }

    /**
     * Get StatusEvent event type.
     *
     * @return StatusEvent type
     */
    public int getType() {
        return mEventType;
    }

    /**
     * Get optional detail message..
     *
     * @return the detail message or null.
     */
    public String getDetailMessage() {
        return mEventDetailMessage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Events are equal only when the types match and the detail messages are equal. Two null
        // messages count as equal, but a null and a non-null message do not.
        if (obj instanceof StatusEvent) {
            StatusEvent evt = (StatusEvent) obj;
            if (evt.getType() == mEventType) {
                if (this.getDetailMessage() != null) {
                    return this.getDetailMessage().equals(evt.getDetailMessage());
                }

                if (evt.getDetailMessage() == null) {
                    return true;
                }
            }
        }

        return false;
    }
}
