/*
 * Checks an offered update and returns nothing when it passes. Any failed check throws
 * IllegalArgumentException with a message for that group of checks.
 */
package com.lanbezo.app;

import java.net.URI;

final class UpdatePolicy {
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    /**
     * Expects the default package as the installed one.
     */
    static void validate(long current, long latest, String pkg, String url, String sha, long bytes) {
        validate(current, latest, pkg, url, sha, bytes, "com.lanbezo.app");
    }

    static void validate(long current, long latest, String pkg, String url, String sha, long bytes, String expectedPkg) {
        // With current 5, latest 5 fails and latest 6 passes; a value above Integer.MAX_VALUE
        // fails.
        if (latest <= current || latest > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Release is not a newer supported version.");
        // A null pkg fails the first equals check and throws here, before pkg.equals could be
        // reached.
        if ((!"com.lanbezo.app".equals(pkg) && !"com.litverge.app".equals(pkg)) || !pkg.equals(expectedPkg))
            throw new IllegalArgumentException("Unexpected app package.");
        // A malformed url makes URI.create throw IllegalArgumentException, the same type as the
        // other failures.
        URI uri = URI.create(url);
        // The host must be allowlisted, the port 443 or default, and there can be no user info,
        // query or fragment. The path must name this package's APK, e.g.
        // /downloads/android/lanbezo-v1.2.3.apk.
        if (uri.getRawPath() == null || !"https".equals(uri.getScheme()) || (!"www.app-one.example".equals(uri.getHost()) && !"app-two.example".equals(uri.getHost()))
            || (uri.getPort() != -1 && uri.getPort() != 443)
            || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
            || !uri.getRawPath().matches("/downloads/android/"
                + ("com.litverge.app".equals(pkg) ? "litverge" : "lanbezo")
                + "-v[0-9]+(?:\\.[0-9]+){1,3}\\.apk"))
            throw new IllegalArgumentException("Untrusted update download address.");
        // sha must be exactly 64 lowercase hex characters; uppercase fails.
        if (sha == null || !sha.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > MAX_APK_BYTES)
            throw new IllegalArgumentException("Invalid update integrity information.");
    }
}
