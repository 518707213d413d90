/*
 * Error code that also names the board and the cell it concerns; in the test callbacks the number
 * that does not apply is 0, e.g. board 2 cell 0 or board 0 cell 3.
 */
package net.zenretia.hardware.model;

/**
 * 硬件异常：错误码、错误信息以及出错的板号和格子号
 */
public class HardwareErrorCode extends ErrorCode {
    private final int boardNo; // 数据转接板编号
    private final int cellNo; // 格子号

    public HardwareErrorCode(int errorCode, String errorMessage, int boardNo, int cellNo) {
        super(errorCode, errorMessage);
        this.boardNo = boardNo;
        this.cellNo = cellNo;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }
}
