/*
 * Maps notification types to a fixed set of category keys, each with a display label, and builds a
 * type's channel id from its key. KEYS and LABELS are parallel arrays read by index when channels
 * are created, so an entry added to one needs its partner at the same position in the other.
 */
package com.lanbezo.app;

final class NotificationCategories {
    static final String[] KEYS = {
        "account",
        "comments",
        "reminders",
        "activity",
        "followers",
        "birthdays",
        "groups",
        "stories",
        "sparks",
        "following",
        "messaging",
        "memories",
        "other",
        "missed_calls",
        "calls"
    };

    static final String[] LABELS = {
        "Your account",
        "Comments",
        "Reminders",
        "More activity about you",
        "Updates from people that follow you",
        "Birthdays",
        "Groups",
        "Story",
        "Sparks",
        "Updates from people you follow",
        "Messaging",
        "Memories",
        "Other notifications",
        "Missed call reminder",
        "Incoming calls"
    };

    private NotificationCategories() {}

    /**
     * Null and unknown types fall back to other. For example, reaction and mention both map to
     * activity, and system maps to account.
     */
    static String key(String type) {
        if (type == null) return "other";
        switch (type) {
            case "comment":
                return "comments";
            case "reminder":
                return "reminders";
            case "reaction":
            case "profile_visit":
            case "creator_sticker":
            case "share":
            case "mention":
                return "activity";
            case "follow":
            case "follower_update":
                return "followers";
            case "birthday":
                return "birthdays";
            case "group":
            case "family_request":
            case "family_response":
                return "groups";
            case "story":
            case "story_reply":
            case "story_reaction":
                return "stories";
            case "spark":
                return "sparks";
            case "live":
            case "following_update":
                return "following";
            case "message":
                return "messaging";
            case "memory":
                return "memories";
            case "account":
            case "system":
                return "account";
            case "missed_call":
                return "missed_calls";
            case "incoming_call":
                return "calls";
            default:
                return "other";
        }
    }

    /**
     * Every type yields the id of a channel created from KEYS, since key only returns values found
     * in that array.
     */
    static String channel(String type) {
        return "litverge_v2_" + key(type);
    }
}
