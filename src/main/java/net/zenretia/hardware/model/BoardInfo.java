/*
 * Describes one control board by its number and its cell count, the form in which the board list
 * that starts the service is given.
 */
package net.zenretia.hardware.model;

/**
 * 控制板信息：板号以及该板的格子数量
 */
public class BoardInfo {
    private int boardNo; // 板号
    private int cellCount; // 该板的格子数量

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    /**
     * 板号相同即为同一块板
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoardInfo && ((BoardInfo) obj).boardNo == boardNo;
    }

    @Override
    public int hashCode() {
        // Using the board number as the hash keeps hashCode consistent with equals, so two entries
        // for one board with different cell counts compare equal and share a hash in sets and
        // maps.
        return boardNo;
    }
}
