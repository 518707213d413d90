/*
 * Plain value holder that locates a cell as a board number plus the cell's position on that board;
 * nothing here checks that either number is at least 1.
 */
package net.zenretia.hardware.model;

/**
 * 板号加板内格子号（均从1开始）
 */
public class BoardCellNo {
    private int boardNo; // 板号
    private int cellNo; // 板内格子号

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }
}
