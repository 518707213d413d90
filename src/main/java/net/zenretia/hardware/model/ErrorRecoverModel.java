/*
 * Same data as HardwareErrorCode, typed separately for the listener call that reports a fault
 * clearing.
 */
package net.zenretia.hardware.model;

/**
 * 硬件异常恢复：恢复的错误码以及板号和格子号
 */
public class ErrorRecoverModel extends HardwareErrorCode {

    public ErrorRecoverModel(int errorCode, String errorMessage, int boardNo, int cellNo) {
        super(errorCode, errorMessage, boardNo, cellNo);
    }
}
