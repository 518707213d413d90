/*
 * Builds fixed eight-byte request frames for boards that are addressed as a whole, and decodes the
 * door state from the reply. Each public operation maps to one register number and one data byte
 * and goes through the frame builder. The frame builder hands the frame to the base class with the
 * board number and a cell number fixed at 1. The command of the base class's current request is
 * shared state: it picks the per-command delay and tells the parser how to read the reply. Only
 * door-status replies are decoded; other replies are only marked successful.
 */
package net.zenretia.hardware.service;

import java.util.List;

import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.DoorStatus;

/**
 * 串口业务
 */

public class SerialPortServiceV3 extends SerialPortBaseService {

    private final int DOOR_COMMAND_DELAY = 5;
    private final int NORMAL_COMMAND_DELAY = 5;

    public SerialPortServiceV3(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener, String serialPort, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckAllBoards, int checkBoardDuration){
        super(onSerialPortReceiveDataListener, serialPort, baudRate, boardInfoList, needCheckAllBoards, false, checkBoardDuration);
    }

    /**
     * 是否需要在接收到最大长度数据时主动退出回传数据， 否则等到发送目标位数据已接收时才返回数据
     *
     * @return
     */
    @Override
    protected boolean needReportWhenReceivedMaxLength() {
        return true;
    }

    @Override
    protected int getSerialPortDelayTime() {
        // With no request in flight there is no command to inspect, so the normal delay is used.
        // Both constants are 5, so the result is 5 in every case.
        if (currentRequestData == null) {
            return NORMAL_COMMAND_DELAY;
        }

        return currentRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR ? DOOR_COMMAND_DELAY : NORMAL_COMMAND_DELAY;
    }

    /**
     * Frame layout: board address, 0x03 for a read or 0x06 for a write, a two-byte register
     * number, a two-byte value, then two CRC bytes. The high bytes of the register number and the
     * value are always 0. The base-class CRC helper is given the frame and a length of 6. For
     * example, readObjectStatus on board 2 sends 02 03 00 02 00 01 followed by the CRC.
     */
    protected SerialPortRequestData sendDataToSerialPort(int boardNo, boolean read, byte command, byte data, SerialPortCommand serialPortCommand) {
        byte[] sendData = new byte[8];
        sendData[0] = (byte) boardNo;
        // 功能码
        sendData[1] = (byte) (read ? 0x03 : 0x06);
        // 寄存器地址
        sendData[2] = 0x00;
        sendData[3] = command;
        // 寄存器数据
        sendData[4] = 0x00;
        sendData[5] = data;

        byte[] crcData = convertCrcToBytes(sendData, 6, false);
        sendData[6] = crcData[0];
        sendData[7] = crcData[1];

        // 单格号强制设定为 1
        return sendDataToSerialPort(sendData, boardNo, 1, serialPortCommand);
    }

    @Override
    protected void checkBoard(int boardNo) {
        // The hardware check reads register 0 with a value of 1, the same frame shape as every
        // other read here.
        sendDataToSerialPort(boardNo, true, (byte) 0x00, (byte) 0x01, SerialPortCommand.COMMAND_CHECK_HARDWARE);
    }

    /**
     * 读取门状态
     *
     * @param boardNo
     * @param cellNo
     * @return
     */
    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // cellNo is neither sent nor recorded, so every operation in this class addresses the
        // board as a whole. The request is always logged as cell 1.
        return sendDataToSerialPort(boardNo, true, (byte) 0x01, (byte) 0x01, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int startCellNo, int length) {
        return null;
    }

    @Override
    public SerialPortRequestData readAllObjectStatus(int boardNo, int startCellNo, int length) {
        return null;
    }

    /**
     * 读取物品状态
     *
     * @param boardNo
     * @param cellNo
     * @return
     */
    @Override
    public SerialPortRequestData readObjectStatus(int boardNo, int cellNo) {
        return sendDataToSerialPort(boardNo, true, (byte) 0x02, (byte) 0x01, SerialPortCommand.COMMAND_READ_OBJECT_STATUS);
    }

    /**
     * 控制柜门打开/关闭
     *
     * @param boardNo
     * @param cellNo
     * @param open
     * @return
     */
    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean open) {
        // Register 5 takes 1 to open and 0 to close. This is the only command
        // getSerialPortDelayTime tests for.
        return sendDataToSerialPort(boardNo, false, (byte) 0x05, open ? (byte) 0x01 : 0x00, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    /**
     * 控制照明灯的打开/关闭
     *
     * @param boardNo
     * @param cellNo
     * @param open
     * @return
     */
    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean open) {
        SerialPortRequestData serialPortRequestData = sendDataToSerialPort(boardNo, false, (byte) 0x01, open ? (byte) 1 : 0x00, SerialPortCommand.COMMAND_CONTROL_LIGHT);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }

    /**
     * 控制提示灯的打开/关闭
     *
     * @param boardNo
     * @param cellNo
     * @param open
     * @return
     */
    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean open) {
        return sendDataToSerialPort(boardNo, false, (byte) 0x03, open ? (byte) 1 : 0x00, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT);
    }

    /**
     * 控制消毒灯的打开/关闭
     *
     * @param boardNo
     * @param cellNo
     * @param open
     * @return
     */
    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean open) {
        SerialPortRequestData serialPortRequestData = sendDataToSerialPort(boardNo, false, (byte) 0x02, open ? (byte) 1 : 0x00, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }


    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // Replies shorter than seven bytes return before success is set, so nothing here marks
        // them successful.
        if (serialPortRequestData == null || serialPortRequestData.getReceiveData().length < 7) {
            return;
        }

        serialPortRequestData.setSuccess(true);
        // The command comes from the base class's current request, not from the reply, so the
        // reply is taken to belong to the request in flight.
        serialPortRequestData.setCommand(currentRequestData.getCommand());

        switch (currentRequestData.getCommand()) {
            case COMMAND_READ_DOOR_STATUS:
                parseDoorStatus(serialPortRequestData);
                break;

            default:
                break;
        }
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean open) {
        return sendDataToSerialPort(boardNo, false, (byte) 0x04, open ? (byte) 1 : 0x00, SerialPortCommand.COMMAND_CONTROL_HEATING);
    }

    protected void parseDoorStatus(SerialPortRequestData serialPortRequestData) {
        // 门状态为 00 表示“门开”，其余表示“门关”
        DoorStatus[] doorStatuses = new DoorStatus[1];
        // Only byte 4 of the reply is examined. The result is always a one-entry list because the
        // request covers the whole board.
        doorStatuses[0] = serialPortRequestData.getReceiveData()[4] == 0x00 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
        serialPortRequestData.setDoorStatusList(doorStatuses);
        serialPortRequestData.setDoorStatusCount(doorStatuses.length);
    }

}
