// Stand-in for what the in-app purchasing SDK's responses share (see c/f_2.java): the request id
// they answer and its status.
package com.amazon.device.iap.d;

public abstract class Response {
    private final i requestId;
    private final RequestStatus status;

    Response(final i requestId, final RequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public i getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{requestId=" + requestId + ", status=" + status + "}";
    }
}
