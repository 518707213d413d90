/*
 * Holds one serial request and what came back. The base service sets the id, command, bytes, board
 * and cell before sending and stores the raw reply on receipt. A subclass parser then fills the
 * status, success and count fields that the listener reads. Two instances are equal when their
 * request ids match.
 */
package net.zenretia.hardware.service;

import net.zenretia.hardware.model.DoorStatus;

/**
 * 串口操作的数据
 */
public class SerialPortRequestData {

    /**
     * equals() and hashCode() use only this id. Ids come from SerialPortBaseService and wrap after
     * 20000, so they repeat.
     */
    private int requestId; // 请求的ID
    private SerialPortCommand command; // 串口的命令
    private byte[] sendData; // 发送的数据
    /**
     * Stores the array reference that the receive callback passes in; only the first
     * receiveDataLength bytes are reply data.
     */
    private byte[] receiveData; // 接收到的数据
    private int receiveDataLength; // 接收到的数据长度
    /**
     * Marks a status read started locally, as opposed to one tied to serverRequestId.
     */
    private boolean localRead; // 是否是本地触发的读取状态指令
    private String serverRequestId; // 服务端返回的请求ID
    private boolean isOpen; // 是否是开门或关闭

    // 检测门是否关闭的返回信息
    private DoorStatus[] doorStatusList; // 所有门的关闭状态
    private int doorStatusCount; // 门的总数量
    /**
     * With cellNoLength, this gives the range of cells a multi-cell status read covers.
     */
    private int cellNoStartIndex; // 当前需检测的商品的起始序号
    private int cellNoLength; // 当前需检测的商品的商品数量

    private boolean success; // 是否成功
    private String errorMessage; // 错误信息

    private int boardNo; // 硬件板编号
    private int cellNo; // 商品位置编号

    /**
     * Set by the parser on a cell-count reply and copied into a BoardInfo by the base service.
     */
    private int cellCount; // 每层商品数


    /**
     * 创建指定命令的串口请求数据
     */
    public SerialPortRequestData(SerialPortCommand command) {
        this.command = command;
        // Every request gets a 24-slot array, and each slot stays null until a parser stores a
        // DoorStatus there.
        doorStatusList = new DoorStatus[24];
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    public byte[] getReceiveData() {
        return receiveData;
    }

    public void setReceiveData(byte[] receiveData) {
        this.receiveData = receiveData;
    }

    public void setReceiveDataLength(int receiveDataLength) {
        this.receiveDataLength = receiveDataLength;
    }

    public int getReceiveDataLength() {
        return receiveDataLength;
    }

    public SerialPortCommand getCommand() {
        return command;
    }

    public void setCommand(SerialPortCommand command) {
        this.command = command;
    }

    public DoorStatus[] getDoorStatusList() {
        return doorStatusList;
    }

    public void setDoorStatusList(DoorStatus[] doorStatusList) {
        this.doorStatusList = doorStatusList;
    }

    public void setDoorStatusCount(int doorStatusCount) {
        this.doorStatusCount = doorStatusCount;
    }

    public int getDoorStatusCount() {
        return doorStatusCount;
    }

    /**
     * 获取板号
     *
     * @return int
     */
    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    /**
     * 是否是检测硬件的命令
     *
     * @return boolean
     */
    public boolean isCheckHardwareCommand() {
        // The base service uses this and the next two checks to choose how a reply or timeout is
        // handled.
        return getCommand() == SerialPortCommand.COMMAND_CHECK_HARDWARE;
    }

    public boolean isSetCellCountCommand() {
        return getCommand() == SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT;
    }

    public boolean isReadCellCountCommand() {
        return command == SerialPortCommand.COMMAND_READ_CELL_COUNT;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public boolean isLocalRead() {
        return localRead;
    }

    public void setLocalRead(boolean localRead) {
        this.localRead = localRead;
    }

    public String getServerRequestId() {
        return serverRequestId;
    }

    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setCellNoStartIndex(int cellNoStartIndex) {
        this.cellNoStartIndex = cellNoStartIndex;
    }

    public int getCellNoStartIndex() {
        return cellNoStartIndex;
    }

    public void setCellNoLength(int cellNoLength) {
        this.cellNoLength = cellNoLength;
    }

    public int getCellNoLength() {
        return cellNoLength;
    }

    /**
     * 判断两个数据对象是否相等
     *
     * @param obj 比较对象
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(obj instanceof SerialPortRequestData)) { // 非该类的实例
            return false;
        }
        SerialPortRequestData other = (SerialPortRequestData)obj;
        return other.getRequestId() == this.getRequestId();
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares ids only.
        return requestId;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }
}
