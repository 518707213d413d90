/*
 * Drives multi-cell boards with Modbus read (03) and write-single (06) frames, where each cell
 * takes three consecutive registers. Control actions write the cell number into a register whose
 * address selects the action. Replies are checked for length, function code and CRC, then
 * dispatched on the request's own command. When cell counts come from configuration, the
 * constructor writes each board's count. Once every board has answered or timed out, checkHardware
 * runs. Hardware checks and door reads then keep boardNumberList, the global numbers of cells
 * found, up to date.
 */
package net.zenretia.hardware.service;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.DoorStatus;
import net.zenretia.hardware.utils.LogUtils;

/**
 * 串口业务
 */

public class SerialPortServiceV6 extends SerialPortBaseService {
    private final String TAG = SerialPortServiceV6.class.getName();

    public SerialPortServiceV6(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener, String serialPort, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckAllBoards, boolean autoReadCellCount, int checkBoardDuration) {
        super(onSerialPortReceiveDataListener, serialPort, baudRate, boardInfoList, needCheckAllBoards, autoReadCellCount, checkBoardDuration);

        // Assigned here because the field has no initializer; parseCellStatus adds to it and
        // removes from it.
        boardNumberList = new ArrayList<>();
        setBoardCellCountCount = 0;

        // One count-setting write goes out per configured board. onSetBoardCellCountResult counts
        // their replies and timeouts to decide when to start checkHardware.
        if (!autoReadCellCount) {
            for (BoardInfo boardInfo : boardInfoList) {
                // 通知驱动设置每板的板格数
                setCellCount(boardInfo.getBoardNo(), boardInfo.getCellCount());
            }
        }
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
     * A fixed 30 for every command, whatever request is in flight.
     */
    @Override
    protected int getSerialPortDelayTime() {
        // 获取每条指令的延时时间
        return 30;
    }

    @Override
    protected int getSerialPortTimeoutTime() {
        // 获取超时时间
        return 200;
    }

    // 检测到的单元格
    private List<Integer> boardNumberList;

    // 已完成板格数设置的板数
    private int setBoardCellCountCount;

    /**
     * 返回遍历到的板格
     *
     * @return
     */
    @Override
    public List<Integer> getBoardNumberList() {
        // Returns the same list that parseCellStatus updates, not a copy.
        return boardNumberList;
    }

    /**
     * 检查器件
     */
    @Override
    protected void checkBoard(int boardNo) {
        // 如果不存在，就退出
        BoardInfo boardInfo = new BoardInfo();
        // A probe carrying only the board number is matched with contains and indexOf, which use
        // BoardInfo.equals. Boards outside the configured list are not probed.
        boardInfo.setBoardNo(boardNo);
        List<BoardInfo> list = getBoardInfoList();
        if (!list.contains(boardInfo)) {
            return;
        }
        // The configured cell count sets the read size. A board of 4 cells reads 12 registers from
        // address 0, and the 24 data bytes returned split into four 6-byte entries. Cell 1 is
        // recorded so the entries map from the board's first cell.
        boardInfo = list.get(list.indexOf(boardInfo));
        // modbus 协议, 从地址 0 开始读 格数*3 个寄存器
        sendSerialPortData(boardNo, true, 1, 0, (boardInfo.getCellCount() * 3), SerialPortCommand.COMMAND_CHECK_HARDWARE);
    }

    /**
     * command becomes the register address and status the register value or count, each split into
     * two bytes by convertIntToByte. cellNo is not sent, only stored on the request so the reply
     * can be placed.
     */
    private SerialPortRequestData sendSerialPortData(int boardNumber, boolean read, int cellNo, int command, int status, SerialPortCommand serialPortCommand) {
        byte[] sendData = new byte[8];
        sendData[0] = (byte) boardNumber;
        // modbus 功能码：读 03，写 06
        sendData[1] = (byte) (read ? 3 : 6);

        byte[] valueBytes = convertIntToByte(command, true);
        sendData[2] = valueBytes[0];
        sendData[3] = valueBytes[1];

        valueBytes = convertIntToByte(status, true);
        sendData[4] = valueBytes[0];
        sendData[5] = valueBytes[1];

        // CRC 校验
        byte[] crcData = convertCrcToBytes(sendData, 6, false);
        sendData[6] = crcData[0];
        sendData[7] = crcData[1];

        return sendDataToSerialPort(sendData, boardNumber, cellNo, serialPortCommand);
    }

    /**
     * 获取单格门状态
     *
     * @param boardNumber 目标板编号
     * @param cellNo      目标板单格
     * @return
     */
    @Override
    public SerialPortRequestData readDoorStatus(int boardNumber, int cellNo) {
        // 读取单格门状态， 采用标准的 modbus 协议规范，每个门 3 个寄存器，地址 0 表示第一个门
        return sendSerialPortData(boardNumber, true, cellNo, ((cellNo - 1) * 3), 3, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    /**
     * Starting cell 2 with length 4 reads 12 registers from register 3, covering cells 2 to 5 of
     * the board.
     */
    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int startCellNo, int length) {
        // 读取多格门状态，每个门 3 个寄存器
        return sendSerialPortData(boardNo, true, startCellNo, ((startCellNo - 1) * 3), (length * 3), SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readObjectStatus(int boardNo, int cellNo) {
        return null;
    }

    @Override
    public SerialPortRequestData readAllObjectStatus(int boardNo, int startCellNo, int length) {
        return null;
    }

    /**
     * Control writes put an action code in the address field and the cell number in the value
     * field, so one address per action serves every cell of a board.
     */
    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean open) {
        // 加热命令 8，停止命令 9
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, (open ? 8 : 9), cellNo, SerialPortCommand.COMMAND_CONTROL_HEATING);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean open) {
        // 目标板开门 status:5; 关门：status:5
        return sendSerialPortData(boardNo, false, cellNo, (open ? 5 : 5), cellNo, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean open) {
        // 打开命令 1，关闭命令 6
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, (open ? 1 : 6), cellNo, SerialPortCommand.COMMAND_CONTROL_LIGHT);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean open) {
        // 打开命令 2，关闭命令 7
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, (open ? 2 : 7), cellNo, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean open) {
        // 打开命令 3，关闭命令 4
        SerialPortRequestData serialPortRequestData = sendSerialPortData(boardNo, false, cellNo, (open ? 3 : 4), cellNo, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT);

        // 记录本次是打开还是关闭
        serialPortRequestData.setOpen(open);

        return serialPortRequestData;
    }

    /**
     * 设置每板的板格数
     *
     * @param boardNo
     */
    private void setCellCount(int boardNo, int cellCount) {
        // The count is written to register 0x0a and also stored as the request's cell number.
        sendSerialPortData(boardNo, false, cellCount, 0x0a, cellCount, SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT);
    }

    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // Success is set first and cleared by each failed check. A reply that reaches the dispatch
        // stays successful even when the switch ignores its command.
        serialPortRequestData.setSuccess(true);
        if (serialPortRequestData.getReceiveDataLength() <= 5) {
            LogUtils.d(TAG, "接收数据长度小于6");
            serialPortRequestData.setSuccess(false);
            return;
        }

        // A Modbus exception reply sets the high bit of the function code, so it fails here rather
        // than at the CRC check.
        if (serialPortRequestData.getReceiveData()[1] != 3 && serialPortRequestData.getReceiveData()[1] != 6) {
            LogUtils.d(TAG, "modbus 协议读写命令错误");
            serialPortRequestData.setSuccess(false);
            return;
        }

        // 计算接收到的数据的 crc 值
        byte[] receivedCrcData = convertCrcToBytes(serialPortRequestData.getReceiveData(), serialPortRequestData.getReceiveDataLength() - 2, false);
        // The CRC is recomputed over every byte except the last two, then compared in order with
        // the last two received bytes.
        byte[] crcData = new byte[2];
        crcData[0] = serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 2];
        crcData[1] = serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 1];
        if (receivedCrcData[0] == crcData[0] && receivedCrcData[1] == crcData[1]) {
            // Dispatch uses the command stored on this request, not the base class's current
            // request.
            switch (serialPortRequestData.getCommand()) {
                case COMMAND_READ_CELL_COUNT:
                    // 读取板格数
                    parseCellCount(serialPortRequestData);
                    break;

                case COMMAND_SET_BOARD_CELL_COUNT:
                    // 设置板格数的结果
                    onSetBoardCellCountResult();
                    break;

                case COMMAND_CHECK_HARDWARE:
                    // 解析检测到的单元格
                    parseCellStatus(serialPortRequestData, true);
                    break;

                case COMMAND_READ_DOOR_STATUS:
                case COMMAND_READ_ALL_DOOR_STATUS:
                    parseCellStatus(serialPortRequestData, false);
                    break;

                default:
                    break;
            }
        } else {
            LogUtils.d(TAG, "crc校验失败");
            serialPortRequestData.setSuccess(false);
        }
    }

    private void onSetBoardCellCountResult() {
        // 是否设置完成，完成 checkHardware
        setBoardCellCountCount++;

        // Replies and timeouts count alike. With three configured boards, the third result of
        // either kind starts checkHardware.
        if (setBoardCellCountCount >= getBoardInfoList().size()) {
            checkHardware();
        }
    }

    @Override
    protected void onSetCellCountCommandTimeout() {
        // 设置格数超时，相当于设置失败，也需要调用 onSetBoardCellCountResult
        onSetBoardCellCountResult();
    }

    private void parseCellStatus(SerialPortRequestData serialPortRequestData, boolean checkCell) {
        serialPortRequestData.setSuccess(true);

        // The reply is address, function code and byte count, then the data, then two CRC bytes.
        // So the data starts at byte 3 and is 5 bytes shorter than the reply: a 29-byte reply
        // yields 24 data bytes, four cells.
        int cellStatusDataLength = serialPortRequestData.getReceiveDataLength() - 5;
        byte[] cellStatusData = new byte[cellStatusDataLength];
        for (int i = 0; i < cellStatusData.length; i++) {
            cellStatusData[i] = serialPortRequestData.getReceiveData()[3 + i];
        }

        // 每个板格占 6 个字节
        List<Integer> cellList = new ArrayList<>();
        List<DoorStatus> doorStatusList = new ArrayList<>();
        // Each 6-byte entry is three registers. The cell number is at offset 0 and the door state
        // at offset 2; the third register is not read.
        for (int i = 0; i < cellStatusData.length; i += 6) {
            // 格号，为 0 表示该格不存在
            int cellNo = calculateIntValue(cellStatusData, i, 2, false);
            cellList.add(cellNo);

            // 门的状态，为 0 表示门开
            int doorStatus = calculateIntValue(cellStatusData, i + 2, 2, false);
            doorStatusList.add(doorStatus == 0 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED);
        }

        // 用于统计目标板的板格总数
        int startCellNo = 1;
        // 获取目标板的起始板格号
        List<BoardInfo> boardInfoList = getBoardInfoList();
        // startCellNo ends as 1 plus the cell counts of all boards listed before the reply's
        // board, so numbering runs on across boards in list order. Example: board 1 has 10 cells
        // and board 2 has 8. A board 2 reply for a read starting at cell 3 maps its entries to
        // cells 13, 14 and so on.
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == serialPortRequestData.getBoardNo()) {
                break;
            }
            startCellNo += boardInfo.getCellCount();
        }

        // 目标板门序号，从本次读取的起始格子开始
        int index = serialPortRequestData.getCellNo() - 1;
        // The request's start cell plus the position in the reply, not the reported number, gives
        // the global cell. Removal uses Integer.valueOf so the value, not an index, is removed;
        // adding checks for duplicates first.
        for (int cellNo : cellList) {
            // A zero cell number removes that global cell. So a cell is dropped whenever a check
            // or door read reports 0 for it, and is added back once a later read reports it.
            if (cellNo == 0) {
                // 空格（cellNo 为 0 表示板上未检测到该门，从检测到的板格删除，则业务中不允许开该门）
                boardNumberList.remove(Integer.valueOf(startCellNo + index));
            } else if (!boardNumberList.contains(startCellNo + index)) {
                // 板格存在，不重复添加
                boardNumberList.add(startCellNo + index);
            }

            index++;
        }

        // Door states keep reply order, one per entry, so index 0 is the request's starting cell.
        DoorStatus[] doorStatuses = new DoorStatus[doorStatusList.size()];
        for (int i = 0; i < doorStatusList.size(); i++) {
            doorStatuses[i] = doorStatusList.get(i);
        }
        serialPortRequestData.setDoorStatusCount(doorStatuses.length);
        serialPortRequestData.setDoorStatusList(doorStatuses);
    }

    private void parseCellCount(SerialPortRequestData serialPortRequestData) {
        // The count is the two bytes after the address, function code and byte count.
        int cellCount = calculateIntValue(serialPortRequestData.getReceiveData(), 3, 2, false);
        serialPortRequestData.setCellCount(cellCount);
    }

    /**
     * One register at 0x012d is read, and the request records cell 0.
     */
    @Override
    public void readBoardCellCount(int boardNo) {
        // 从地址 0x012d 读取板格数
        sendSerialPortData(boardNo, true, 0, 0x012d, 1, SerialPortCommand.COMMAND_READ_CELL_COUNT);
    }
}
