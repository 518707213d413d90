/*
 * Reuses the V3 frame builder, delay and reply checks for doors that are driven open, closed or
 * stopped. Door state is read from two registers and decoded three ways, and register 5 takes
 * separate values for open, close and stop. Every board is checked (needCheckAllBoards is passed
 * as true), and checkBoardExist accepts any board.
 */
package net.zenretia.hardware.service;

import java.util.List;

import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.DoorStatus;

/**
 * 串口业务
 */

public class SerialPortServiceV5 extends SerialPortServiceV3 {

    public SerialPortServiceV5(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener, String serialPort, int baudRate, List<BoardInfo> boardInfoList, int checkBoardDuration) {
        super(onSerialPortReceiveDataListener, serialPort, baudRate, boardInfoList, true, checkBoardDuration);
    }

    /**
     * 验证单元板是否存在（只要应答就可以）
     *
     * @param boardNo
     * @return
     */
    @Override
    public boolean checkBoardExist(int boardNo) {
        // 只要应答就验证通过
        return true;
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
        // Reads two registers starting at register 1, so the reply carries both flags that
        // parseDoorStatus compares.
        return sendDataToSerialPort(boardNo, true, (byte) 0x01, (byte) 0x02, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    /**
     * 控制柜门开关
     *
     * @param boardNo
     * @param cellNo
     * @param open
     * @return
     */
    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean open) {
        // 开门数据为 02，关门数据为 01
        return sendDataToSerialPort(boardNo, false, (byte) 0x05, open ? (byte) 0x02 : 0x01, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    /**
     * 停止开关门动作
     *
     * @param boardNo
     * @param cellNo
     */
    public void stopTurnOverDoor(int boardNo, int cellNo) {
        // 停止数据为 00
        sendDataToSerialPort(boardNo, false, (byte) 0x05, (byte) 0x00, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    @Override
    protected void parseDoorStatus(SerialPortRequestData serialPortRequestData) {
        // 01、00 表示“门开”，00、01 表示“门关”，其余表示正在执行
        DoorStatus[] doorStatuses = new DoorStatus[1];
        // The flags are bytes 4 and 6 of the reply. Any pair other than the two listed, for
        // example 01 then 01 or 00 then 00, gives executing. The V3 length check guarantees at
        // least seven bytes, so index 6 exists.
        byte firstData = serialPortRequestData.getReceiveData()[4];
        byte secondData = serialPortRequestData.getReceiveData()[6];

        if (firstData == 0x01 && secondData == 0x00) {
            doorStatuses[0] = DoorStatus.DOOR_STATUS_OPENED;
        } else if (firstData == 0x00 && secondData == 0x01) {
            doorStatuses[0] = DoorStatus.DOOR_STATUS_CLOSED;
        } else {
            doorStatuses[0] = DoorStatus.DOOR_STATUS_EXECUTING;
        }

        serialPortRequestData.setDoorStatusList(doorStatuses);
        serialPortRequestData.setDoorStatusCount(doorStatuses.length);
    }
}
