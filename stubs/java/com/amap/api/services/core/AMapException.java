// Stand-in for AMap search SDK (services): a search failure.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
