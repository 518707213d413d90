/*
 * Immutable pair of a numeric code and its message, the base of the hardware error types; toString
 * gives the code, a colon and a space, then the message.
 */
package net.zenretia.hardware.model;

/**
 * 错误码与错误信息
 */
public class ErrorCode {
    private final int errorCode; // 错误码
    private final String errorMessage; // 错误信息

    public ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
