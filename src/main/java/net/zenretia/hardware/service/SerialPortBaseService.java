/*
 * Runs serial-port requests one at a time, with a timeout for each request, a short pause before
 * the next one, and a repeating check of which control boards answer. sendDataToSerialPort either
 * sends at once or queues the request. Each reply comes in through onDataReceiveListener, which
 * lets the subclass parse it and forwards it to the listener. A timeout comes in through
 * sendDataTimeOutHandler. Both paths end in checkNextCommand, which sends the next queued request
 * or clears isCommunicating. A board check walks boardInfoList one board per finished check
 * request and, once done, reports missing boards and arms checkBoardHandler to start the next
 * round. The three Handlers are created without a Looper argument, so they bind to the Looper of
 * the thread that builds the service.
 */
package net.zenretia.hardware.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.ErrorCode;
import net.zenretia.hardware.model.ErrorConstant;
import net.zenretia.hardware.utils.LogUtils;

/**
 * 使用串口通信的硬件控制基类
 */
public abstract class SerialPortBaseService implements SerialPortService {
    private final String TAG = SerialPortBaseService.class.getName();
    /**
     * what value for sendDataTimeOutHandler messages; the same value is reused on
     * checkNextCommandHandler, and the two do not clash because they are separate handlers.
     */
    private final int SERIAL_PORT_TIMEOUT_MESSAGE = 1;
    /**
     * Default timeout in milliseconds for one request; it is read through
     * getSerialPortTimeoutTime, which subclasses may override.
     */
    private final int SERIAL_PORT_TIMEOUT_TIME = 500;
    private final int SERIAL_PORT_MESSAGE_DELAY_MESSAGE = 1;
    /**
     * Default pause in milliseconds between a reply and the dispatch of the next queued request;
     * it is read through getSerialPortDelayTime.
     */
    private final int SERIAL_PORT_MESSAGE_DELAY_TIME = 10;
    private final int CHECK_BOARD_DURATION = 300 * 1000; // 5分钟检查一次电控板

    private SerialPortUtils serialPortUtils; // 串口工具类
    /**
     * Stays set after its request finishes, until the next send replaces it; both the reply path
     * and the timeout path read it to learn which request they belong to.
     */
    protected SerialPortRequestData currentRequestData; // 当前执行的命令数据
    /**
     * Non-read requests; checkNextCommand drains this list before readQueue, so control commands
     * overtake pending door status reads.
     */
    private List<SerialPortRequestData> queue; // 普通请求队列
    private List<SerialPortRequestData> readQueue; // 状态读取请求队列
    /**
     * Board numbers that answered a check request. A number is added on reply and removed on that
     * board's check timeout, and the list is not cleared between rounds.
     */
    private List<Integer> boardNumberList; // 检测到的控制板列表
    private List<BoardInfo> boardInfoList; // 控制板列表，需要检查的控制板数量，以及读取控制板每层的数量
    private int currentBoardCheckIndex; // 当前检测的控制板序号
    /**
     * True from the moment a request is sent until checkNextCommand finds both queues empty; while
     * true, new requests are queued instead of sent.
     */
    private boolean isCommunicating;
    /**
     * Id given to the next request; it stays in the range 0..20000 through the wrap in
     * sendDataToSerialPort.
     */
    protected int requestId;

    private int checkBoardDuration; // 检查控制板的间隔

    /**
     * Board number in the cell-count read sequence; it starts at 1 and goes up by one per answered
     * read.
     */
    private int currentReadBoardCellCountNo;

    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener; // 串口数据接收监听，用以把收到的数据传给主类

    /**
     * 构造方法
     * @param onSerialPortReceiveDataListener 数据接收监听器
     * @param device 串口设备名称
     * @param baudRate 串口波特率
     * @param boardInfoList 控制板列表，需要检查的控制板数量，以及读取控制板每层的数量
     * @param needCheckBoard 是否需要检查控制板，此处表示初始化时是否需要
     * @param autoReadCellCount 是否自动读取每层的数量
     * @param checkBoardDuration 检查控制板的时间间隔
     */
    public SerialPortBaseService(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener,
                                 String device, int baudRate,
                                 List<BoardInfo> boardInfoList, boolean needCheckBoard,
                                 boolean autoReadCellCount, int checkBoardDuration) {
        this.onSerialPortReceiveDataListener = onSerialPortReceiveDataListener;
        this.boardInfoList = boardInfoList;

        // 创建串口工具
        serialPortUtils = new SerialPortUtils();
        // The hook is read before the port is opened, so an override takes effect from the first
        // received byte.
        serialPortUtils.setNeedReportWhenReceivedMaxLength(needReportWhenReceivedMaxLength());
        // onDataReceiveListener is a field initializer, and field initializers run before this
        // constructor body, so the listener is already non-null here.
        serialPortUtils.setOnDataReceiveListener(onDataReceiveListener);

        // 创建请求队列
        queue = new ArrayList<>();
        readQueue = new ArrayList<>();

        // 初始化串口
        serialPortUtils.openSerialPort(device, baudRate);

        // 检测到的板号列表
        boardNumberList = new ArrayList<>();

        // 如果需要自动读取每层商品数量则自动读取
        if (autoReadCellCount) {
            // 自动读取每层数量时不检测硬件
            needCheckBoard = false;
            // Cell-count reading takes the place of the start-up board check, so needCheckBoard is
            // forced false above.
            readCellCount();
        }

        // Assigned before checkHardware runs, because the timer armed when a check round ends
        // reads this value.
        this.checkBoardDuration = checkBoardDuration;
        if (needCheckBoard) { // 如果需要检测硬件
            checkHardware(); // 检测硬件
        }
    }

    /**
     * 设置检查硬件连接的间隔
     *
     * @param checkBoardDuration 间隔时间，毫秒为单位
     */
    @Override
    public void setCheckBoardDuration(int checkBoardDuration) {
        // Applies from the next time startCheckBoardTimer runs; a timer that is already pending
        // keeps its old delay.
        this.checkBoardDuration = checkBoardDuration;
    }

    /**
     * 开始读取每层商品数量
     */
    private void readCellCount() {
        // 从1开始读
        currentReadBoardCellCountNo = 1;
        // 读取板号为1的板
        readBoardCellCount(currentReadBoardCellCountNo);
    }

    /**
     * 是否需要回传最大值
     *
     * @return boolean
     */
    protected boolean needReportWhenReceivedMaxLength() {
        return false;
    }

    /**
     * 查找编号为boardNo的控制板
     *
     * @param boardNo 需要查找的控制板号
     * @return 如果找到返回true，否则返回false
     */
    @Override
    public boolean checkBoardExist(int boardNo) {
        // The int argument is boxed, so contains compares Integer values rather than references.
        return boardNumberList.contains(boardNo);
    }

    /**
     * 获取控制板检测的间隔
     *
     * @return int
     */
    protected int getCheckBoardDuration() {
        return checkBoardDuration;
    }

    /**
     * 检测到某些控制板不在线时，是否需要上报错误
     *
     * @return boolean
     */
    protected boolean needUploadBoardUnExist() {
        return true;
    }

    /**
     * 获取检测到的控制板列表
     *
     * @return List<Integer>
     */
    @Override
    public List<Integer> getBoardNumberList() {
        // Returns the live list that the reply and timeout paths keep changing, not a snapshot.
        return boardNumberList;
    }

    protected List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    /**
     * 发送串口消费后的delay时间
     * @return 延迟时间
     */
    protected int getSerialPortDelayTime() {
        return SERIAL_PORT_MESSAGE_DELAY_TIME;
    }

    /**
     * 获取串口超时的时间
     * @return 超时时间
     */
    protected int getSerialPortTimeoutTime() {
        return SERIAL_PORT_TIMEOUT_TIME;
    }

    /**
     * 停止串口相关操作，并做销毁处理
     */
    @Override
    public void stop() {
        // Closes the port and cancels all three timers; requests still in queue or readQueue are
        // left where they are.
        serialPortUtils.closeSerialPort();
        cancelSendDataTimeOutTimer();
        cancelCheckBoardTimer();
        cancelCheckNextCommandTimer();
    }

    /**
     * 硬件监测
     */
    @Override
    public void checkHardware() {
        // With no boards to check, the method returns without arming checkBoardHandler, so
        // periodic checks stop here.
        if (boardInfoList.size() == 0) { // 控制板列表是空的
            return;
        }
        Log.d(TAG, "checkHardware");

        // 每次从第一个控制板开始检查
        currentBoardCheckIndex = 0;
        // Only the first board is checked here; each later board is started from checkNextCommand
        // through checkNextBoard once the previous check request gets a reply or times out.
        checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
    }

    /**
     * 检测一块硬件是否在线
     *
     * @param boardNo 控制板编号
     */
    protected abstract void checkBoard(int boardNo);

    /**
     * 发送给串口的命令，将命令加入队列
     *
     * @param sendData 发送的数据
     * @param boardNo 控制板编号
     * @param cellNo 命令相关货道编号
     * @param command 命令
     * @return SerialPortRequestData
     */
    protected SerialPortRequestData sendDataToSerialPort(byte[] sendData, int boardNo, int cellNo,
                                                         SerialPortCommand command) {
        SerialPortRequestData requestData = new SerialPortRequestData(command);
        requestData.setRequestId(requestId); // 请求编号为下一个编号
        requestData.setSendData(sendData);
        requestData.setBoardNo(boardNo);
        requestData.setCellNo(cellNo);
        // With nothing in flight, the request is sent at once and its timeout armed; otherwise it
        // waits in one of the queues.
        if (!isCommunicating) { // 当前没有正在执行或者排队的命令
            isCommunicating = true;
            currentRequestData = requestData;
            serialPortUtils.sendSerialPort(sendData);
            startSendDataTimeOutTimer();
        } else { // 当前有正在执行或者排队的命令，直接加进队列
            // Door status reads go to readQueue, which is served only when queue is empty.
            if (requestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
            || requestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                readQueue.add(requestData);
            } else {
                queue.add(requestData);
            }
        }
        // The id is advanced whether the request was sent or queued. For example, the request
        // given id 20000 leaves requestId at 20001, which is reset to 0 for the next request.
        requestId++;
        if (requestId > 20000) {
            requestId = 0;
        }
        return requestData;
    }

    protected byte[] convertCrcToBytes(byte[] sendData, int length, boolean isBigEndian) {
        // The CRC covers the first length bytes of sendData and is split into two bytes in the
        // requested order.
        int crc = calculateCrc(sendData, length);
        return convertIntToByte(crc, isBigEndian);
    }

    /**
     * 将int类型的值转换为长度为2的byte，高位在前或后由isBigEndian确定（CRC码）
     *
     * @param value 占两位的int
     * @param isBigEndian 是否高位在前，高位在后就是小端
     * @return byte[]
     */
    protected byte[] convertIntToByte(int value, boolean isBigEndian) {
        byte[] valueByte = new byte[2];
        int highIndex = isBigEndian ? 0 : 1;
        int lowIndex = isBigEndian ? 1 : 0;
        // value / 256 is the high byte and value % 256 the low byte. For example, 0x1234 (4660)
        // gives 18 (0x12) and 52 (0x34), so big-endian yields {0x12, 0x34} and little-endian
        // yields {0x34, 0x12}. Parts above 127 are shifted into the signed byte range.
        valueByte[highIndex] = (byte) ((value / 256 > 127) ? (value / 256 - 256) : (value / 256));
        valueByte[lowIndex] = (byte) ((value % 256 > 127) ? (value % 256 - 256) : (value % 256));
        return valueByte;
    }

    /**
     * 计算crc码
     *
     * @param sendData 参与计算的数据
     * @param length 参与计算的长度
     * @return CRC码
     */
    protected int calculateCrc(byte[] sendData, int length) {
        // A reflected CRC-16 with initial value 0xFFFF and polynomial 0xA001, the form used by
        // Modbus RTU; the result always fits in 16 bits, since it only shifts right and XORs with
        // 16-bit constants.
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            // Turns the signed byte into 0..255 before the XOR, so that, for example, byte -1
            // counts as 255 and does not sign-extend into the upper bits.
            int value = sendData[i] >= 0 ? sendData[i] : (256 + sendData[i]);
            crc = crc ^ value;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) > 0) { // 检查最后一位是否为1（二进制）
                    // For example, the first input byte 0x01 makes crc 0xFFFE; its low bit is 0,
                    // so it shifts to 0x7FFF; that low bit is 1, so the next step gives 0x3FFF ^
                    // 0xA001 = 0x9FFE.
                    crc = (crc >> 1) ^ 0xa001; // 右移一位并且与0xa001异或
                } else { // 如果最后一位不为1
                    crc = crc >> 1; // 只右移一位
                }
            }
        }
        return crc;
    }

    /**
     *  串口数据接收回调监听器，将从串口工具接收到的数据返回给主类去处理
     */
    private SerialPortUtils.OnDataReceiveListener onDataReceiveListener = new SerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] bytes, int size) {
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < size; i++) {
                // Only the first size bytes are logged, since the buffer can be longer than the
                // reply.
                stringBuffer.append(String.format("0x%02x", bytes[i]) + " ");
            }
            // Replies to door status reads are kept out of the log; all other replies are logged
            // when logging is enabled.
            if (LogUtils.logEnabled && currentRequestData != null
                    && currentRequestData.getCommand() != SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS
                    && currentRequestData.getCommand() != SerialPortCommand.COMMAND_READ_DOOR_STATUS) {
                LogUtils.d(TAG, "接收串口数据：" + stringBuffer.toString());
            }

            // Cancelling the timeout first stops sendDataTimeOutHandler from also handling this
            // same request after it has been answered.
            cancelSendDataTimeOutTimer();
            cancelCheckNextCommandTimer();
            // Without a request in flight the bytes are dropped, but the next-command timer below
            // is still armed.
            if(currentRequestData != null) {
                currentRequestData.setReceiveData(bytes);
                currentRequestData.setReceiveDataLength(size);

                // The subclass fills the result fields of the request before the board list, the
                // cell-count list or the listener reads them.
                parseReceivedData(currentRequestData);

                if (currentRequestData.isCheckHardwareCommand()) { // 检测硬件命令
                    // 将在线控制板加入列表
                    if (!boardNumberList.contains(currentRequestData.getBoardNo())) { // 控制板列表不包含当前控制板
                        boardNumberList.add(currentRequestData.getBoardNo());
                    }
                }
                // A cell-count reply records the board and at once asks for the next board number.
                // The listener is not called here; the sequence ends only when a read times out,
                // which calls onCellCountRead with the gathered list.
                if (currentRequestData.isReadCellCountCommand()) { // 读取每层商品数量命令
                    if (boardInfoList == null) {
                        boardInfoList = new ArrayList<>();
                    }
                    BoardInfo boardInfo = new BoardInfo();
                    boardInfo.setBoardNo(currentRequestData.getBoardNo());
                    boardInfo.setCellCount(currentRequestData.getCellCount());
                    boardInfoList.add(boardInfo);
                    currentReadBoardCellCountNo++;
                    readBoardCellCount(currentReadBoardCellCountNo);
                } else { // 不是读取格子数量的命令
                    if (onSerialPortReceiveDataListener != null) {
                        onSerialPortReceiveDataListener.onSerialPortReceiveData(currentRequestData);
                    }
                }
            }
            // The next request goes out after getSerialPortDelayTime milliseconds rather than
            // straight from the receive callback.
            startCheckNextCommandTimer();
        }
    };

    private void startCheckNextCommandTimer() {
        // Cancelling first keeps at most one pending next-command message, so a run of replies
        // triggers one dispatch.
        cancelCheckNextCommandTimer();
        checkNextCommandHandler.sendEmptyMessageDelayed(SERIAL_PORT_MESSAGE_DELAY_MESSAGE, getSerialPortDelayTime());
    }

    private void cancelCheckNextCommandTimer() {
        checkNextCommandHandler.removeMessages(SERIAL_PORT_MESSAGE_DELAY_MESSAGE);
    }

    /**
     * 发送请求
     *
     * @param requestData 请求数据
     */
    private void sendNextDataToSerialPort(SerialPortRequestData requestData) {
        // Used only for requests taken from a queue; requests sent directly from
        // sendDataToSerialPort take the same steps inline.
        isCommunicating = true;
        currentRequestData = requestData;
        serialPortUtils.sendSerialPort(requestData.getSendData());
        startSendDataTimeOutTimer();
    }

    /**
     * 执行下一个命令
     */
    private void checkNextCommand() {
        // 如果当前是检测硬件的命令，继续检测下一个板子
        if (currentRequestData != null && currentRequestData.isCheckHardwareCommand()) {
            // A check round moves on by one board for each check request that ends, whether by
            // reply or by timeout, before any queued request is taken.
            checkNextBoard();
        }

        // Requests in each list are sent in the order they were added, and queue always wins over
        // readQueue.
        if (queue.size() > 0) {
            SerialPortRequestData requestData = queue.get(0);
            queue.remove(0);
            sendNextDataToSerialPort(requestData);
        } else if (readQueue.size() > 0) {
            SerialPortRequestData requestData = readQueue.get(0);
            readQueue.remove(0);
            sendNextDataToSerialPort(requestData);
        } else {
            // Clearing the flag only when both lists are empty makes the next sendDataToSerialPort
            // send directly.
            isCommunicating = false;
        }
    }

    private void checkNextBoard() {
        currentBoardCheckIndex++;
        // The round ends once the index passes the last configured board. The timer that starts
        // the next round is armed only on this branch.
        if (currentBoardCheckIndex >= boardInfoList.size()) { // 已经检测完最后一个控制板
            // 检测完成，检测是否所有控制板都在线
            if (boardNumberList.size() != boardInfoList.size()) { // 有未检测到的板子
                StringBuilder info = new StringBuilder();
                for (int i = 0; i < boardInfoList.size(); i++) { // 检测板子
                    if (!checkBoardExist(boardInfoList.get(i).getBoardNo())) { // 板子不在线
                        if (info.length() > 0) { // 日志不为空
                            info.append(","); // 加个逗号间隔
                        }
                        info.append(boardInfoList.get(i).getBoardNo());
                        info.append("号");
                        info.append("控制板");
                    }
                }
                info.append("不在线");
                if (onSerialPortReceiveDataListener != null && needUploadBoardUnExist()) {
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData,
                            new ErrorCode(ErrorConstant.ERROR_SERIAL_PORT_INIT.getErrorCode(), info.toString()));
                }
            }

            // 开始单独计时检测下一次硬件
            startCheckBoardTimer();
            if (onSerialPortReceiveDataListener != null) {
                // The listener gets the live detected-board list at the end of every round, even
                // when no board was missing.
                onSerialPortReceiveDataListener.onBoardChecked(boardNumberList);
            }
        } else { // 检测下一个控制板
            checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
        }
    }

    /**
     * 执行下一个命令的定时器
     */
    @SuppressLint("HandlerLeak")
    private Handler checkNextCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkNextCommand();
        }
    };

    /**
     * 串口数据超时
     */
    @SuppressLint("HandlerLeak")
    private Handler sendDataTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Fires getSerialPortTimeoutTime milliseconds after a send with no reply, and picks
            // one handling per request kind before moving on.
            LogUtils.d(TAG, "串口请求超时，command = " + currentRequestData.getCommand() + ", boardNo = " + currentRequestData.getBoardNo() + ", cellNo = " + currentRequestData.getCellNo());
            // A cell-count timeout is how the read sequence ends; the boards read so far are
            // reported.
            if (currentRequestData.isReadCellCountCommand()) { // 读取每层商品数量
                if (onSerialPortReceiveDataListener != null) {
                    onSerialPortReceiveDataListener.onCellCountRead(boardInfoList);
                }
            } else if (currentRequestData.isSetCellCountCommand()) { // 设置每层商品数量
                onSetCellCountCommandTimeout();
            } else if (currentRequestData.isCheckHardwareCommand()) { // 检测硬件命令
                // 将不在线控制板从列表移除
                boardNumberList.remove(Integer.valueOf(currentRequestData.getBoardNo()));
            } else {
                if (onSerialPortReceiveDataListener != null) {
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT);
                }
            }
            // The queue keeps moving after a timeout, and without the next-command delay.
            checkNextCommand();
        }
    };

    private void startSendDataTimeOutTimer() {
        cancelSendDataTimeOutTimer();
        // Cancelling first keeps a single pending timeout, which belongs to the request most
        // recently sent.
        sendDataTimeOutHandler.sendEmptyMessageDelayed(0, getSerialPortTimeoutTime());
    }

    private void cancelSendDataTimeOutTimer() {
        sendDataTimeOutHandler.removeMessages(0);
    }

    /**
     * Starts a new check round from the first board each time the check timer fires.
     */
    private Handler checkBoardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkHardware();
        }
    };

    /**
     * 启动定时器用于单独检测控制板
     */
    private void startCheckBoardTimer() {
        cancelCheckBoardTimer();
        checkBoardHandler.sendEmptyMessageDelayed(0, getCheckBoardDuration());
    }

    /**
     * 取消检测控制板定时器
     */
    private void cancelCheckBoardTimer() {
        checkBoardHandler.removeMessages(0);
    }

    /**
     * 将data中从startIndex开始的byteCount个字节转换成int值
     *
     * @param data 数据
     * @param startIndex 第一个有效位
     * @param byteCount 参与计算的字节数
     * @param isLittleEndian 高位在前还是低位在前
     * @return 计算结果
     */
    protected int calculateIntValue(byte[] data, int startIndex, int byteCount, boolean isLittleEndian) {
        // With isLittleEndian true the bytes are reversed, so the last of the byteCount bytes
        // becomes the most significant. {0x01, 0x02} gives 0x0201 = 513; with false it gives
        // 0x0102 = 258.
        byte[] valueBytes = new byte[byteCount];
        if (isLittleEndian) { // 低位在前
            for (int i = 0; i < byteCount; i++) {
                // 把需要读取的byteCount位有效值倒序取出来
                valueBytes[i] = data[startIndex + byteCount - i - 1];
            }
        } else { // 高位在前
            for (int i = 0; i < byteCount; i++) {
                // 把需要读取的byteCount位有效值顺序取出来
                valueBytes[i] = data[i + startIndex];
            }
        }
        // More than four bytes overflow int and lose the high-order bytes.
        int value = 0;
        // Bytes are added as unsigned values (0..255).
        for (int i = 0; i < byteCount; i++) {
            // 解析成int值，二进制
            value = value * 256 + (valueBytes[i] & 0xff);
        }
        return value;
    }

    /**
     * 串口设置格子数量的单步命令超时
     */
    protected void onSetCellCountCommandTimeout() {

    }

    /**
     * Sends nothing by default; subclasses override it, and without an override the cell-count
     * sequence started in the constructor never sends a request.
     */
    @Override
    public void readBoardCellCount(int boardNo) {

    }

}
