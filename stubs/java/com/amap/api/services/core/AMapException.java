// Stand-in for AMap search SDK (services): a search failure, and the code the stand-in search reports.
package com.amap.api.services.core;

public class AMapException extends Exception {
    /** The search service cannot be reached (the stand-in's only answer). */
    public static final int CODE_SERVICE_UNREACHABLE = 1900;

    public AMapException(String message) {
        super(message);
    }
}
