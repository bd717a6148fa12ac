/*
 * Integer codes for call kinds, with lookups that turn a code into a display label or into a
 * coarser group.
 */
package com.tordavo.calltracker.model;

public final class CallType {

    public static final CallType INSTANCE = new CallType();

    public static final int INCOMING = 1;

    public static final int OUTGOING = 2;

    public static final int MISSED = 3;

    public static final int VOICEMAIL = 4;

    public static final int REJECTED = 5;

    public static final int BLOCKED = 6;

    public static final int ANSWERED_EXTERNALLY = 7;

    private CallType() {
    }

    /**
     * Blocked (6) shares the "Rejected" label. Answered-externally (7) and any unknown code give
     * "Other".
     */
    public static String label(int type) {
        switch (type) {
            case 1: return "Incoming";
            case 2: return "Outgoing";
            case 3: return "Missed";
            case 4: return "Voicemail";
            case 5: return "Rejected";
            case 6: return "Rejected";
            default: return "Other";
        }
    }

    /**
     * Returns only 1, 2, 3 or 5. Code 7 joins incoming and 6 joins rejected, while voicemail (4)
     * or any unknown code counts as missed (3).
     */
    public static int group(int type) {
        switch (type) {
            case 1: return 1;
            case 7: return 1;
            case 2: return 2;
            case 3: return 3;
            case 5: return 5;
            case 6: return 5;
            default: return 3;
        }
    }
}
