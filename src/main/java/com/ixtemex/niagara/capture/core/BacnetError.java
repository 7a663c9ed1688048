package com.ixtemex.niagara.capture.core;

/**
 * Error carried by a BACnet Error PDU: error class and error code names (as given by
 * BvlcDecoder.errorClassName / errorCodeName) and an optional free-text message, which may be null.
 */
public final class BacnetError {

    private final String errorClass;
    private final String errorCode;
    private final String message;

    public BacnetError(String errorClass, String errorCode, String message) {
        this.errorClass = errorClass;
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorClass() {
        return errorClass;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
