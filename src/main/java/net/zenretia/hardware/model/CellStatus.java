/*
 * Door state of one cell together with the time of its last change.
 */
package net.zenretia.hardware.model;

import java.util.Calendar;

/**
 * 格子状态
 */
public class CellStatus {
    private int cellNo; // 格子号，从1开始
    private int doorStatus; // 门状态：1 门开，0 其余
    private long lastDoorStatusChangedTime; // 上次门状态变化的时间（毫秒）

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    /**
     * 门状态变化时记录变化的时间
     */
    public void setDoorStatus(int doorStatus) {
        // The state is compared before it is stored, so polls that repeat the same state keep the
        // earlier timestamp: 0 to 1 stamps the time, a later 1 to 1 leaves it, and 1 to 0 stamps
        // again.
        if (this.doorStatus != doorStatus) {
            lastDoorStatusChangedTime = Calendar.getInstance().getTimeInMillis();
        }
        this.doorStatus = doorStatus;
    }

    public long getLastDoorStatusChangedTime() {
        return lastDoorStatusChangedTime;
    }
}
