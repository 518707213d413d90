/*
 * Fault snapshot of the serial port and its boards, carried over between starts through
 * hardwareStatus.txt. In the tests, a board found offline in one run still reads as offline right
 * after the next start, until it answers again.
 */
package net.zenretia.hardware.model;

import java.util.List;

/**
 * 硬件异常状态，保存在 hardwareStatus.txt 中
 */
public class HardwareStatus {
    private boolean serialPortError; // 串口异常
    private boolean serialPortCommunicationError; // 串口通讯故障
    /**
     * Neither list has an initializer, so both stay null until they are set; BoardStatus equality
     * by board number lets a board's entry be found by its number alone.
     */
    private List<BoardStatus> transferBoardStatusList; // 数据转接板状态
    /**
     * In the tests a cell number counted across the whole cabinet serves as the board number here,
     * e.g. entry 4 for a missing fourth cell.
     */
    private List<BoardStatus> singleBoardStatusList; // 单板（格子）状态

    public boolean isSerialPortError() {
        return serialPortError;
    }

    public void setSerialPortError(boolean serialPortError) {
        this.serialPortError = serialPortError;
    }

    public boolean isSerialPortCommunicationError() {
        return serialPortCommunicationError;
    }

    public void setSerialPortCommunicationError(boolean serialPortCommunicationError) {
        this.serialPortCommunicationError = serialPortCommunicationError;
    }

    public List<BoardStatus> getTransferBoardStatusList() {
        return transferBoardStatusList;
    }

    public void setTransferBoardStatusList(List<BoardStatus> transferBoardStatusList) {
        this.transferBoardStatusList = transferBoardStatusList;
    }

    public List<BoardStatus> getSingleBoardStatusList() {
        return singleBoardStatusList;
    }

    public void setSingleBoardStatusList(List<BoardStatus> singleBoardStatusList) {
        this.singleBoardStatusList = singleBoardStatusList;
    }
}
