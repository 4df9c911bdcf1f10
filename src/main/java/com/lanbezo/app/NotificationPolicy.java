package com.lanbezo.app;

final class NotificationPolicy {
    private NotificationPolicy() {}

    static String safePath(String link) {
        if (
                link == null ||
                link.length() > 300 ||
                !link.startsWith("/") ||
                link.startsWith("//") ||
                link.contains("\\") ||
                link.matches("(?s).*[%\\r\\n\\u0000].*")
        ) {
            return "/notifications";
        }

        return link.matches("/(notifications|messages)([?#][A-Za-z0-9_=&.-]*)?") ||
                link.matches("/(post|profile|groups)/[A-Za-z0-9_-]+")
                ? link : "/notifications";
    }

    static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9:_-]{1,100}");
    }
}
