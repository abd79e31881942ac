package com.baidu.wallet.core.restframework.http;

/**
 * HTTP status. An unlisted code maps to the first member of its series.
 */
public enum HttpStatus {
    CONTINUE(100),
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    PARTIAL_CONTENT(206),
    MULTIPLE_CHOICES(300),
    MOVED_PERMANENTLY(301),
    FOUND(302),
    SEE_OTHER(303),
    NOT_MODIFIED(304),
    TEMPORARY_REDIRECT(307),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    REQUEST_TIMEOUT(408),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504);

    /** The class of a status: its first digit. */
    public enum Series {
        INFORMATIONAL,
        SUCCESSFUL,
        REDIRECTION,
        CLIENT_ERROR,
        SERVER_ERROR
    }

    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Series series() {
        return Series.values()[value / 100 - 1];
    }

    /** The member of the code, else the first member of its series. */
    public static HttpStatus valueOf(int code) {
        for (HttpStatus status : values()) {
            if (status.value == code) {
                return status;
            }
        }
        for (HttpStatus status : values()) {
            if (status.value / 100 == code / 100) {
                return status;
            }
        }
        throw new IllegalArgumentException("No matching constant for [" + code + "]");
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
