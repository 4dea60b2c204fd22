// Stand-in for Google Play services (com.google.android.gms.common.api.ApiException): a failed call and its status.
package com.google.android.gms.common.api;

/**
 * Has no getStatus(), unlike the Play services ApiException.
 */
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
