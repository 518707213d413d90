/*
 * Fault record for one board: a running count of communication timeouts plus three fault flags,
 * kept in the lists held by HardwareStatus. Equality and hashing use only the board number, so
 * contains, indexOf or remove with a fresh BoardStatus of the same number finds the stored entry
 * whatever its flags and count.
 */
package net.zenretia.hardware.model;

/**
 * 控制板（转接板或单板）的异常状态
 */
public class BoardStatus {
    private int boardNo; // 板号
    /**
     * In the tests this has reached at least 5 by the time a transfer board is flagged as both
     * communication error and offline.
     */
    private int communicationTimeOutCount; // 连续通讯超时次数
    private boolean communicationError; // 通讯异常
    private boolean offline; // 离线
    private boolean lockBroken; // 锁线松动或锁故障

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCommunicationTimeOutCount() {
        return communicationTimeOutCount;
    }

    public void setCommunicationTimeOutCount(int communicationTimeOutCount) {
        this.communicationTimeOutCount = communicationTimeOutCount;
    }

    public boolean isCommunicationError() {
        return communicationError;
    }

    public void setCommunicationError(boolean communicationError) {
        this.communicationError = communicationError;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isLockBroken() {
        return lockBroken;
    }

    public void setLockBroken(boolean lockBroken) {
        this.lockBroken = lockBroken;
    }

    /**
     * 板号相同即为同一块板
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoardStatus && ((BoardStatus) obj).boardNo == boardNo;
    }

    @Override
    public int hashCode() {
        return boardNo;
    }
}
