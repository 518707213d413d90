/*
 * Controls a cabinet of numbered cells (doors, lights, disinfect lights, heating and indicators)
 * over a serial port through one shared instance. A start overload stores the board layout, builds
 * a flat array of cells numbered from 1 across boards, loads the persisted HardwareStatus and
 * picks a SerialPortService implementation by protocol version; controlDoor and the other control
 * methods return -1 until then. Public cell numbers are turned into a board number and a cell
 * number on that board before each command. Replies and errors come back through one listener
 * object, which updates door state, keeps board health counters in HardwareStatus, saves the whole
 * status on each reported problem or recovery, and forwards events to OnHardwareEventListener.
 * Door polling runs as a chain in which each reply or failed read issues the next read, while two
 * Handlers pace the open-all or close-all sweep and the auto test.
 */
package net.zenretia.hardware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.zenretia.hardware.model.BoardCellNo;
import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.BoardStatus;
import net.zenretia.hardware.model.CellStatus;
import net.zenretia.hardware.model.DoorStatus;
import net.zenretia.hardware.model.ErrorCode;
import net.zenretia.hardware.model.ErrorConstant;
import net.zenretia.hardware.model.ErrorRecoverModel;
import net.zenretia.hardware.model.HardwareErrorCode;
import net.zenretia.hardware.model.HardwareErrorConstant;
import net.zenretia.hardware.model.HardwareStatus;
import net.zenretia.hardware.model.HardwareTestResult;
import net.zenretia.hardware.model.HardwareTestStep;
import net.zenretia.hardware.model.SerialPortServiceVersion;
import net.zenretia.hardware.service.OnSerialPortReceiveDataListener;
import net.zenretia.hardware.service.SerialPortCommand;
import net.zenretia.hardware.service.SerialPortRequestData;
import net.zenretia.hardware.service.SerialPortService;
import net.zenretia.hardware.service.SerialPortServiceV3;
import net.zenretia.hardware.service.SerialPortServiceV5;
import net.zenretia.hardware.service.SerialPortServiceV6;
import net.zenretia.hardware.service.SerialPortUtils;
import net.zenretia.hardware.utils.AndroidUtils;
import net.zenretia.hardware.utils.FileUtils;
import net.zenretia.hardware.utils.LogUtils;

public class HardwareControlService {

    private final String TAG = HardwareControlService.class.getName();

    /**
     * The one shared object; getInstance fills it on first use, so every caller works on the same
     * started flag, cell array and listeners.
     */
    private static HardwareControlService instance;
    /**
     * Switches the shared LogUtils flag off when the instance is first built, so logging stays off
     * until setLogEnabled(true) is called on it.
     */
    private HardwareControlService() {
        LogUtils.logEnabled = false;
    }

    /**
     * Created on the first call and reused afterwards; the first call also creates both Handlers,
     * so it must come from a thread that has a Looper.
     */
    public static HardwareControlService getInstance() {
        if (instance == null) {
            instance = new HardwareControlService();
        }
        return instance;
    }

    /**
     * 是否记录日志
     * @param logEnabled
     */
    @SuppressWarnings("unused")
    public void setLogEnabled(boolean logEnabled) {
        // Sets a static flag on LogUtils, so it affects logging everywhere that class is used, not
        // only in this service.
        LogUtils.logEnabled = logEnabled;
    }

    // 串口通讯服务对象
    private SerialPortService serialPortService;

    // 串口通讯版本号
    private SerialPortServiceVersion serialPortServiceVersion;

    // 串口路径
    private String serialPort;

    // 数据转接板列表
    private List<BoardInfo> boardInfoList;

    // 数据转接板列表
    @SuppressWarnings("unused")
    public List<BoardInfo> getBoardInfoList() {
        // Returns the list the service itself holds, which initCellStatus replaces on start or
        // after an auto read; it is null before either has run.
        return boardInfoList;
    }

    // 格子数量
    // 格子编号从1开始
    // 格子状态列表索引 = 格子号 - 1
    // 格子状态列表大小 = 格子数量
    private int cellCount;

    // 格子状态列表
    private CellStatus[] cellStatuses;

    // 是否启动服务
    private boolean started;

    // 回调接口
    private OnCellCountConfirmListener onCellCountConfirmListener;
    /**
     * Checked for null at every call site in this class, so events are simply not delivered while
     * no listener is set.
     */
    private OnHardwareEventListener onHardwareEventListener;

    /**
     * Used only by auto-read starts: onCellCountRead calls it with the total cell count before the
     * service rebuilds its own layout from the same list.
     */
    @SuppressWarnings("SameParameterValue")
    public interface OnCellCountConfirmListener {
        void onCellCountRead(int cellCount, List<BoardInfo> boardInfoList);
    }

    /**
     * Cell numbers passed to onDoorStatusChanged, feedbackDoorClosed and onCommandResult are flat
     * 1-based positions (cellIndex + 1) across all boards, not per-board cell numbers.
     */
    public interface OnHardwareEventListener {

        /**
         *
         * @param errorCode
         */
        void onException(HardwareErrorCode errorCode);

        /**
         * Receives the same code that an earlier onException carried, sent when the matching flag
         * in HardwareStatus is cleared.
         */
        void onExceptionRecover(ErrorRecoverModel errorRecoverModel);

        /**
         *
         * @param cellNo : 格子号
         * @param status : 门状态变化
         */
        void onDoorStatusChanged(int cellNo, DoorStatus status);

        /**
         *
         * @param cellNo : 格子号
         */
        void feedbackDoorClosed(int cellNo);

        /**
         *
         * @param testResult : 测试结果
         */
        void onHardwareTestResult(HardwareTestResult testResult);

        /**
         *
         * @param existBoardList : 存在的板列表
         */
        void onBoardCheck(List<Integer> existBoardList);

        /**
         *
         * @param cellNo : 格子号(从1开始)
         * @param success : 命令是否执行成功
         */
        void onCommandResult(int cellNo, boolean success);
    }

    /**
     * Static and independent of start: keeps only the device paths from SerialPortUtils that begin
     * with /dev/ttyS, in the order they were returned; an empty list means none matched.
     */
    public static List<String> getSupportSerialPort() {
        String[] allSerialPorts = SerialPortUtils.getAllDevices();
        List<String> serialPortList = new ArrayList<>();
        for (String serialPort : allSerialPorts) {
            if (serialPort.startsWith("/dev/ttyS")) {
                serialPortList.add(serialPort);
            }
        }
        return serialPortList;
    }

    /**
     * @param serialPort : 硬件串口名称
     * @param cellCount : 格子的数量
     * @param enableHeating : 是否支持加热
     * @deprecated
     */
    @Deprecated
    public void start(String serialPort, int cellCount, boolean enableHeating) {
        // Builds one board per cell, each holding one cell, numbered 1..cellCount; e.g. cellCount
        // 3 gives boards 1, 2 and 3 with cell 1 each. The error code from the shared start is
        // discarded, so a repeated call fails without notice.
        this.serialPort = serialPort;
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPort, SerialPortServiceVersion.VERSION_1, boardInfoList, enableHeating, false);
    }

    /**
     * @param serialPort : 硬件串口名称
     * @param cellCount : 格子的数量
     * @param enableHeating : 是否支持加热
     */
    public void startTurnOver(String serialPort, int cellCount, boolean enableHeating) {
        // Same one-cell-per-board layout as the deprecated start, but with protocol VERSION_3;
        // these two overloads are the only ones that store serialPort.
        this.serialPort = serialPort;
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPort, SerialPortServiceVersion.VERSION_3, boardInfoList, enableHeating, false);
    }

    /**
     *
     * @param serialPort : 串口路径
     * @param enableHeating : 是否支持加热
     */
    public void start(String serialPort, boolean enableHeating) {
        // Passes no board list and asks the service to read the layout itself, so cellStatuses,
        // boardInfoList and hardwareStatus stay unset until onCellCountRead delivers the boards;
        // the returned error code is dropped.
        start(serialPort, SerialPortServiceVersion.VERSION_2, null, enableHeating, true);
    }

    /**
     *
     * @param serialPort : 串口路径
     * @param boardInfoList : 板列表
     * @param enableHeating : 是否启用加热功能
     */
    public HardwareErrorCode start(String serialPort, List<BoardInfo> boardInfoList, boolean enableHeating) {
        // Uses VERSION_2 with the caller's layout and no auto read; board order in the list
        // defines cell numbering, so the first board's cells get the lowest numbers.
        return start(serialPort, SerialPortServiceVersion.VERSION_2, boardInfoList, enableHeating, false);
    }

    /**
     * 计算格子数量
     */
    private void calculateCellCount() {
        // Resets before summing so a rebuild does not add to the old total; e.g. boards with 6 and
        // 4 cells give 10, and an empty list gives 0.
        cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
    }

    /**
     * 初始化格子状态数据
     * @param boardInfoList
     */
    private void initCellStatus(List<BoardInfo> boardInfoList) {
        // Keeps the caller's list by reference and rebuilds the array, so earlier door states are
        // discarded; each cell stores its own number (index + 1), which the bulk loops pass back
        // into convertCellNoToBoardCellNo.
        this.boardInfoList = boardInfoList;
        calculateCellCount();
        // 格子编号从1开始
        // 格子状态列表索引 = 格子号 - 1
        // 格子状态列表大小 = 格子数量
        cellStatuses = new CellStatus[cellCount];
        for (int i = 0; i < cellCount; i++) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setCellNo(i + 1);
            cellStatuses[i] = cellStatus;
        }
    }

    // 硬件状态保存文件名称
    private final String STATUS_FILE_NAME = "hardwareStatus.txt";
    // 硬件异常状态对象
    private HardwareStatus hardwareStatus;
    /**
     * 初始化硬件状态
     * @param boardInfoList
     */
    private void initHardwareStatus(List<BoardInfo> boardInfoList) {
        try {
            // Must run after initCellStatus, because the single-board list below is sized from
            // cellCount. A null result from the load takes the fresh path; a loaded status is
            // extended rather than replaced.
            hardwareStatus = FileUtils.getFileContentUseClass(DEVICE_INFO_FOLDER, STATUS_FILE_NAME, true, HardwareStatus.class);
            if (hardwareStatus == null) {
                hardwareStatus = new HardwareStatus();
                // 驱动板
                List<BoardStatus> transferBoardStatusList = new ArrayList<>();
                // One transfer-board entry per listed board, keyed by its board number.
                for (BoardInfo boardInfo : boardInfoList) {
                    BoardStatus boardStatus = new BoardStatus();
                    boardStatus.setBoardNo(boardInfo.getBoardNo());
                    transferBoardStatusList.add(boardStatus);
                }
                hardwareStatus.setTransferBoardStatusList(transferBoardStatusList);
                // 单板
                List<BoardStatus> singleBoardStatusList = new ArrayList<>();
                // Single-board entries are numbered 1..cellCount, one per flat cell, which is how
                // onDoorStatusChanged finds them by cellIndex + 1.
                for (int i = 0; i < cellCount; i++) {
                    BoardStatus boardStatus = new BoardStatus();
                    boardStatus.setBoardNo(i + 1);
                    singleBoardStatusList.add(boardStatus);
                }
                hardwareStatus.setSingleBoardStatusList(singleBoardStatusList);
            } else {
                // 转接板
                List<BoardStatus> transferBoardStatusList = hardwareStatus.getTransferBoardStatusList();
                // Adds entries only for boards missing from the saved list; the probe carries just
                // the board number, so the match relies on BoardStatus equality by that number.
                // Saved entries for boards no longer listed are kept.
                for (BoardInfo boardInfo : boardInfoList) {
                    BoardStatus boardStatus = new BoardStatus();
                    boardStatus.setBoardNo(boardInfo.getBoardNo());
                    if (!transferBoardStatusList.contains(boardStatus)) {
                        transferBoardStatusList.add(boardStatus);
                    }
                }
                // 单板
                List<BoardStatus> singleBoardStatusList = hardwareStatus.getSingleBoardStatusList();
                // The single-board list only grows: e.g. 8 saved entries and cellCount 10 add
                // entries 9 and 10, while 12 saved entries with cellCount 10 are all kept.
                if (singleBoardStatusList.size() < cellCount) {
                    for (int i = singleBoardStatusList.size(); i < cellCount; i++) {
                        BoardStatus boardStatus = new BoardStatus();
                        boardStatus.setBoardNo(i + 1);
                        singleBoardStatusList.add(boardStatus);
                    }
                }
            }
        } catch (Exception e) {
            // A saved status that can't be read or extended is dropped, and a fresh one is built
            // in its place.
            e.printStackTrace();
            // Retries only when the delete returned true; otherwise hardwareStatus keeps the value
            // it held when the exception was thrown.
            if (FileUtils.getFile(DEVICE_INFO_FOLDER, STATUS_FILE_NAME, true).delete()) {
                initHardwareStatus(boardInfoList);
            }
        }
    }

    /**
     * 保存硬件状态
     */
    private void saveHardwareStatus(HardwareStatus hardwareStatus) {
        // Writes the whole object each time. It is called only from reportException and
        // recoverException, so counter changes made without a report, such as timeout counts,
        // reach the file only with the next report or recovery.
        FileUtils.saveContentToFileByUseClass(DEVICE_INFO_FOLDER, STATUS_FILE_NAME, hardwareStatus);
    }

    /**
     * Shared start path. A second call returns ERROR_SERVICE_STARTED and changes nothing. With a
     * null boardInfoList (auto read), neither cell status nor hardware status is set up here; both
     * are set up later through onCellCountRead. An unsupported version returns
     * ERROR_HARDWARE_VERSION after cell status was already set, and started stays false.
     */
    private HardwareErrorCode start(String serialPort, SerialPortServiceVersion serialPortServiceVersion, List<BoardInfo> boardInfoList, boolean enableHeating, boolean autoReadCellCount) {
        if (started) {
            return HardwareErrorConstant.ERROR_SERVICE_STARTED;
        }

        // Stored before the version check, so even an unsupported version stays in the field that
        // readCellStatus, readSingleCellStatus and onBoardChecked branch on.
        this.serialPortServiceVersion = serialPortServiceVersion;

        if (boardInfoList != null) {
            initCellStatus(boardInfoList);
            // 初始化硬件状态
            initHardwareStatus(boardInfoList);
        }

        // The protocol version does not match the class suffix: VERSION_1 uses
        // SerialPortServiceV3, VERSION_2 uses SerialPortServiceV6 (the only one told about auto
        // read) and VERSION_3 uses SerialPortServiceV5. The check interval passed is the value
        // held at this moment.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1) {
            serialPortService = new SerialPortServiceV3(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true, checkHardwareDuration);
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            serialPortService = new SerialPortServiceV6(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true, autoReadCellCount, checkHardwareDuration);
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            serialPortService = new SerialPortServiceV5(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, checkHardwareDuration);
        } else {
            return HardwareErrorConstant.ERROR_HARDWARE_VERSION;
        }
        // Set only after a service object exists; hasHeating is recorded here and is read only by
        // autoTest.
        started = true;
        hasHeating = enableHeating;
        return HardwareErrorConstant.ERROR_SUCCESS;
    }

    /**
     * 停止服务
     */
    public void stop() {
        serialPortService.stop();
    }


    /**
     * 获取存在的板列表
     * @return
     */
    @SuppressWarnings("unused")
    public List<Integer> getExistBoardList() {
        // Copies into a fresh list, so a caller changing the result does not alter the list
        // getBoardNumberList returned.
        List<Integer> boardNumberList = new ArrayList<>();
        boardNumberList.addAll(serialPortService.getBoardNumberList());
        return boardNumberList;
    }

    /**
     * Walks the boards in list order, keeping a running total of cells. E.g. boards #1 with 6
     * cells and #2 with 4, cellNo 8: the zero-based 7 is not below 6 but is below 10, so the
     * result is board 2, cell 7 - 6 + 1 = 2. A number past the last cell leaves the loop without
     * setting board or cell.
     */
    private BoardCellNo convertCellNoToBoardCellNo(int cellNo) {
        BoardCellNo boardCellNo = new BoardCellNo();
        cellNo--;
        int index = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            int oldIndex = index;
            index += boardInfo.getCellCount();
            if (cellNo < index) {
                boardCellNo.setBoardNo(boardInfo.getBoardNo());
                boardCellNo.setCellNo(cellNo - oldIndex + 1);
                break;
            }
        }
        return boardCellNo;
    }

    /**
     * 打开指定格子门
     * @param cellNo : 格子号
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    public int openDoor(int cellNo) {
        return controlDoor(cellNo, true);
    }


    /**
     * 控制指定格子门
     * @param cellNo : 格子号
     * @param open : true 打开，false 关闭
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    public int controlDoor(int cellNo, boolean open) {
        // Returns -1 before start, otherwise the request id from the serial service. The outcome
        // arrives later through onCommandResult with the flat cell number.
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        return serialPortRequestData.getRequestId();
    }

    // 开门、关门时，格子当前序号
    private int currentDoorIndex;
    // 开门、关门时，是否正在控制门
    private boolean isControlAllDoor;
    // 开门、关门时，门状态
    private boolean isOpenDoor;

    /**
     * 打开所有格子门
     *
     * @return variable : -1
     *
     */
    public int openAllDoor() {
        // Ignored while a sweep is running; the flag is cleared only by controlNextDoor after the
        // last cell, so a second open or close request in that window is dropped, not queued.
        if(isControlAllDoor) {
            return -1;
        }
        Log.d(TAG, "openAllDoor");
        // The first step runs at once on the calling thread; each later step comes from
        // doorHandler one second after the previous one.
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = true;
        controlNextDoor();
        // Always -1. The sweep runs in the background through controlNextDoor, and its end is
        // not reported.
        return -1;
    }

    /**
     * 关闭所有格子门
     *
     * @return variable : -1
     *
     */
    public int closeAllDoor() {
        // Shares the sweep fields with openAllDoor; only isOpenDoor differs, and that is read
        // afresh at each step.
        if(isControlAllDoor) {
            return -1;
        }
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = false;
        controlNextDoor();
        return -1;
    }

    @SuppressLint("HandlerLeak")
    private Handler doorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            controlNextDoor();
        }
    };

    private void controlNextDoor() {
        // Dropping any pending tick first keeps at most one sweep message queued, even when a step
        // is run directly while a tick waits.
        doorHandler.removeMessages(0);
        if (currentDoorIndex < cellCount) {
            int cellNo = cellStatuses[currentDoorIndex].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            // Cells on absent boards are skipped but still take their one-second slot, so a sweep
            // lasts about cellCount seconds: with 10 cells the last command goes out near 9 s and
            // the flag clears on the tick near 10 s.
            if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpenDoor);
                serialPortRequestData.setLocalRead(true);
            } else {
                Log.d(TAG, "open all door No." + cellNo + "号控制板不在线");
            }
            // The next tick is queued before the index advances; the tick after the last cell
            // finds currentDoorIndex equal to cellCount and ends the sweep.
            doorHandler.sendEmptyMessageDelayed(0, 1000);
            currentDoorIndex++;
        } else {
            isControlAllDoor = false;
        }
    }

    /**
     * 控制指定格子灯
     * @param cellNo : 格子号
     * @param open : true 打开，false 关闭
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    public int controlLight(int cellNo, boolean open) {
        // Same pattern as controlDoor: -1 before start, otherwise the serial request id. Replies
        // to light commands are only logged and are not passed to onCommandResult.
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有灯
     *
     * @return variable : 0，未启动时 -1
     *
     */
    @SuppressWarnings("unused")
    public int controlAllLight(boolean open) {
        if (!started) {
            return -1;
        }
        // Queues one light command per cell at once, without the pacing or board-presence check of
        // the door sweep; returns 0 when started, while the other bulk methods return -1.
        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        }
        return 0;
    }

    /**
     * 控制指定格子消毒灯
     * @param cellNo : 格子号
     * @param open : true 打开，false 关闭
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    @SuppressWarnings("SameParameterValue")
    public int controlDisinfectLight(int cellNo, boolean open) {
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有消毒灯
     *
     * @return variable : -1
     *
     */
    @SuppressWarnings("SameParameterValue")
    public int controlAllDisinfectLight(boolean open) {
        if (!started) {
            return -1;
        }
        // Returns -1 whether or not commands were queued, so the result does not show whether the
        // service was started.
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        }
        return -1;
    }

    // 是否有加热功能
    private boolean hasHeating;
    /**
     * 控制指定格子加热
     * @param cellNo : 格子号
     * @param open : true 打开，false 关闭
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    @SuppressWarnings("SameParameterValue")
    public int controlHeating(int cellNo, boolean open) {
        // hasHeating is not consulted here, so heating commands go out even when start was told
        // heating is disabled.
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有加热
     *
     * @return variable : -1
     *
     */
    @SuppressWarnings("SameParameterValue")
    public int controlAllHeating(boolean open) {
        if (!started) {
            return -1;
        }
        // Same one-shot loop as controlAllDisinfectLight, also returning -1 both before start and
        // after sending.
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        }
        return -1;
    }

    /**
     * 控制指定格子预留
     * @param cellNo : 格子号
     * @param open : true 打开，false 关闭
     *
     * @return variable : 请求id,可以在onCommandResult回调中获取
     *
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public int controlIndicatorLight(int cellNo, boolean open) {
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有预留
     *
     * @return variable : -1
     *
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public int controlAllIndicatorLight(boolean open) {
        if (!started) {
            return -1;
        }
        // Like the other bulk methods, sends to every cell without checking here whether its board
        // is present.
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), open);
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public List<CellStatus> getCellStatusList() {
        // Null before start; the list is new but holds the same CellStatus objects, so door
        // updates made later by the serial listener show through it.
        if (!started) {
            return null;
        }
        List<CellStatus> cellStatuses = new ArrayList<>();
        for (CellStatus cellStatus : this.cellStatuses) {
            cellStatuses.add(cellStatus);
        }
        return cellStatuses;
    }

    /**
     * 获取指定格子状态
     * @param cellNo
     */
    @SuppressWarnings("unused")
    public CellStatus getCellStatus(int cellNo) {
        if (!started) {
            return null;
        }
        // Converts to board and back to a flat index; for a valid number the round trip yields
        // cellNo - 1, e.g. with boards of 6 and 4 cells, 8 becomes board 2 cell 2, then 6 + 1 = 7.
        // Indices outside the array give null.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        int cellIndex = calculateCellIndex(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
        if (cellIndex >= 0 && cellIndex < cellStatuses.length) {
            return cellStatuses[cellIndex];
        }
        return null;
    }

    /**
     * 格子数量确认监听器，只有开启自动扫板功能才监听
     * @param onCellCountConfirmListener
     */
    public void setOnCellCountConfirmListener(OnCellCountConfirmListener onCellCountConfirmListener) {
        // Read only in onCellCountRead, so it must be set before the hardware reports its layout
        // for that report to be seen.
        this.onCellCountConfirmListener = onCellCountConfirmListener;
    }

    /**
     * 硬件异常监听器
     * @param onHardwareEventListener
     */
    public void setOnHardwareEventListener(OnHardwareEventListener onHardwareEventListener) {
        // Replaces any earlier listener; later events go only to the new one, and null stops
        // delivery.
        this.onHardwareEventListener = onHardwareEventListener;
    }

    // 串口通讯监听器
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener = new OnSerialPortReceiveDataListener() {
        // Each reply shows the port and the replying board work, so the serial-port flags (1006,
        // 1003) and that board's transfer flags are cleared first, each with a recovery report
        // that also saves the status. Needs hardwareStatus, which exists only after a start with a
        // board list or after onCellCountRead.
        @Override
        public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
            // 判断是否有串口错误
            // 只要检测到板子在线，判定串口不异常
            if (hardwareStatus.isSerialPortError()) {
                hardwareStatus.setSerialPortError(false);
                recoverException(1006, "", 0, 0);
            }
            // 判断串口是否通讯错误
            if (hardwareStatus.isSerialPortCommunicationError()) {
                hardwareStatus.setSerialPortCommunicationError(false);
                recoverException(1003, "", 0, 0);
            }

            // 数据转接板恢复通讯
            BoardStatus boardStatus = new BoardStatus();
            boardStatus.setBoardNo(serialPortRequestData.getBoardNo());
            List<BoardStatus> transferBoardStatusList = hardwareStatus.getTransferBoardStatusList();
            // A reply from a board not in the transfer list changes no board flags; a known
            // board's timeout count returns to 0, which reaches the file only with a later save.
            if (transferBoardStatusList.contains(boardStatus)) {
                boardStatus = transferBoardStatusList.get(transferBoardStatusList.indexOf(boardStatus));
                boardStatus.setCommunicationTimeOutCount(0);
                if (boardStatus.isCommunicationError()) {
                    boardStatus.setCommunicationError(false);
                    recoverException(1001, "", serialPortRequestData.getBoardNo(), 0);
                }
                // 数据转接板恢复上线
                if (boardStatus.isOffline()) {
                    boardStatus.setOffline(false);
                    recoverException(1004, "", serialPortRequestData.getBoardNo(), 0);
                }
            }

            // Door reads form a polling chain: after the reply is applied, the same read is issued
            // again for the same board and block, so polling continues with no timer as long as
            // replies or errors keep coming.
            if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                // 读取门状态结果
                if (serialPortRequestData.getDoorStatusCount() == 1) {
                    int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());
                    // An index outside the array ends the method here, so no follow-up read is
                    // queued for this reply.
                    if (cellIndex < 0 || cellIndex >= cellCount) {
                        return;
                    }
                    DoorStatus doorStatus = serialPortRequestData.getDoorStatusList()[0];
                    onDoorStatusChanged(cellIndex, doorStatus);
                } else {
                    for (int i = 0; i < serialPortRequestData.getDoorStatusCount(); i++) {
                        // Each status maps to cell start + i on the reply's board; e.g. for a
                        // 12-cell board placed after a 6-cell board, a block starting at 7 with 6
                        // statuses updates indices 12 to 17. Bad indices are skipped and the
                        // follow-up read is still queued.
                        int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNoStartIndex() + i);
                        if (cellIndex < 0 || cellIndex >= cellCount) {
                            LogUtils.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                            continue;
                        }
                        DoorStatus doorStatus = serialPortRequestData.getDoorStatusList()[i];
                        onDoorStatusChanged(cellIndex, doorStatus);
                    }
                }

                // 继续读门状态
                readSingleCellStatus(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNoStartIndex(), serialPortRequestData.getCellNoLength(), serialPortRequestData.getCommand());
            } else {
                // 读取其他状态结果
                LogUtils.d(TAG, "execute command result command = " + serialPortRequestData.getCommand() + ", cell no = " + serialPortRequestData.getBoardNo() + ", success = " + serialPortRequestData.isSuccess());

                // 仅开门命令反馈结果
                if (onHardwareEventListener != null && serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                    // Only door-control results reach onCommandResult; replies to light,
                    // disinfect, heating and indicator commands end at the log line.
                    LogUtils.d(TAG, "command is control door feed back command result");
                    int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());
                    if (cellIndex < 0 || cellIndex >= cellCount) {
                        LogUtils.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                        return;
                    }
                    // Reported as a flat 1-based cell number, e.g. board 2 cell 2 with boards of 6
                    // and 4 cells gives index 7 and is reported as 8.
                    onHardwareEventListener.onCommandResult(cellIndex + 1, serialPortRequestData.isSuccess());
                }
            }
        }

        // With a listener set, a failed door command on a valid cell is reported as false whatever
        // the error, and timeouts on any command also go to onSerialPortTimeOut. Without a
        // listener neither happens, so board health counters do not move.
        @Override
        public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
            LogUtils.e(TAG, "onSerialPortError error message = " + errorCode.toString());
            if (onHardwareEventListener != null) {
                // 执行指令失败
                if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                    // 门控制失败，把控制结果返回上层
                    int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());
                    if (cellIndex < 0 || cellIndex >= cellCount) {
                        LogUtils.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                    } else {
                        // Compared by numeric code, so any ErrorCode carrying the timeout number
                        // counts as a timeout.
                        if (errorCode.getErrorCode() == ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT.getErrorCode()) {
                            onSerialPortTimeOut(serialPortRequestData);
                        }
                        onHardwareEventListener.onCommandResult(cellIndex + 1, false);
                    }
                } else {
                    if (errorCode.getErrorCode() == ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT.getErrorCode()) {
                        onSerialPortTimeOut(serialPortRequestData);
                    }
                }
            }

            // A failed door read is sent again so that one error does not stop polling, whether
            // a hardware listener is set or not.
            if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                readSingleCellStatus(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNoStartIndex(), serialPortRequestData.getCellNoLength(), serialPortRequestData.getCommand());
            }

            // 自动测试
            if (isAutoTesting) {
                // 门命令
                if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                    // While testing, every error on a door, light or disinfect command is counted,
                    // not only timeouts; errors on heating or indicator commands are not counted.
                    hardwareTestResult.addDoorCommandTimeoutCount();
                }
                // 灯命令
                else if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_LIGHT) {
                    // isOpen of the failed request picks the open or the close counter.
                    if (serialPortRequestData.isOpen()) {
                        hardwareTestResult.addOpenLightCommandTimeoutCount();
                    } else {
                        hardwareTestResult.addCloseLightCommandTimeoutCount();
                    }
                }
                // 消毒灯命令
                else if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT) {
                    if (serialPortRequestData.isOpen()) {
                        hardwareTestResult.addOpenDisinfectLightCommandTimeoutCount();
                    } else {
                        hardwareTestResult.addCloseDisinfectLightCommandTimeoutCount();
                    }
                }
            }
        }

        /**
         * 处理超时的通知
         * 连续5次超时，判定数据转接板离线
         * @param serialPortRequestData
         */
        private void onSerialPortTimeOut(SerialPortRequestData serialPortRequestData) {
            // 数据转接板通讯超时(不断地读门状态出现超时的情况也包括这里)
            BoardStatus boardStatus = new BoardStatus();
            boardStatus.setBoardNo(serialPortRequestData.getBoardNo());
            List<BoardStatus> transferBoardStatusList = hardwareStatus.getTransferBoardStatusList();
            // Trace for one known board with consecutive timeouts: the first sets count 1, raises
            // the error and reports 1001; the second to fourth only count; the fifth marks it
            // offline and reports 1004 once. Any reply in onSerialPortReceiveData resets the count
            // and clears both flags with recoveries. Boards not in the transfer list are ignored.
            if (transferBoardStatusList.contains(boardStatus)) {
                boardStatus = transferBoardStatusList.get(transferBoardStatusList.indexOf(boardStatus));
                if (boardStatus.isCommunicationError()) {
                    boardStatus.setCommunicationTimeOutCount(boardStatus.getCommunicationTimeOutCount() + 1);
                    if (boardStatus.getCommunicationTimeOutCount() >= 5 && !boardStatus.isOffline()) {
                        boardStatus.setOffline(true);
                        reportException(1004, "数据转接板离线", serialPortRequestData.getBoardNo(), 0);
                    }
                } else {
                    // 设置板通讯超时标识
                    boardStatus.setCommunicationTimeOutCount(1);
                    boardStatus.setCommunicationError(true);
                    reportException(1001, "数据转接板通讯异常", serialPortRequestData.getBoardNo(), 0);
                }
            }
        }

        /**
         * 检查指定单板的在线情况
         * 连续三次寻问不在线，判定单板离线
         * @param existBoardNumberList
         */
        private void checkSingleBoard(List<Integer> existBoardNumberList) {
            // 单板
            for (BoardStatus boardStatus : hardwareStatus.getSingleBoardStatusList()) {
                // 控制板存在
                if (existBoardNumberList.contains(boardStatus.getBoardNo())) {
                    // 设置板通讯超时标识
                    boardStatus.setCommunicationTimeOutCount(0);
                    // A board seen again clears each flag separately with its own recovery, so a
                    // board that had gone offline produces 1002 and then 1005.
                    if (boardStatus.isCommunicationError()) {
                        boardStatus.setCommunicationError(false);
                        recoverException(1002, "", 0, boardStatus.getBoardNo());
                    }
                    if (boardStatus.isOffline()) {
                        boardStatus.setOffline(false);
                        recoverException(1005, "", 0, boardStatus.getBoardNo());
                    }
                } else {
                    // A check that finds the board resets the count to 0. The first missing check
                    // counts 1, sets the error and reports 1002. The following misses count 2, 3,
                    // so the board is marked offline (1005) on the third consecutive miss.
                    if (!boardStatus.isCommunicationError()) {
                        boardStatus.setCommunicationTimeOutCount(1);
                        boardStatus.setCommunicationError(true);
                        reportException(1002, "", 0, boardStatus.getBoardNo());
                    } else {
                        int communicationTimeOutCount = boardStatus.getCommunicationTimeOutCount();
                        boardStatus.setCommunicationTimeOutCount(++communicationTimeOutCount);
                        if (communicationTimeOutCount >= 3 && !boardStatus.isOffline()) {
                            boardStatus.setOffline(true);
                            reportException(1005, "", 0, boardStatus.getBoardNo());
                        }
                    }
                }
            }
        }

        // Only VERSION_2 forwards the check and tracks serial and single-board health; every
        // version then asks readCellStatus to start polling, which acts only on its first call, so
        // later checks add no extra read chains.
        @Override
        public void onBoardChecked(List<Integer> existBoardNumberList) {
            // 串口版本2，可以自动检查驱动板数量
            if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
                if (onHardwareEventListener != null) {
                    onHardwareEventListener.onBoardCheck(existBoardNumberList);
                }
                // An empty result raises 1003 once; it is cleared either by a later non-empty
                // check here or by any reply in onSerialPortReceiveData.
                if (existBoardNumberList.size() == 0) {
                    if (!hardwareStatus.isSerialPortCommunicationError()) {
                        hardwareStatus.setSerialPortCommunicationError(true);
                        // 串口通信故障
                        reportException(1003, "串口通讯故障", 0, 0);
                    }
                } else {
                    if (hardwareStatus.isSerialPortCommunicationError()) {
                        hardwareStatus.setSerialPortCommunicationError(false);
                        recoverException(1003, "串口通讯故障", 0, 0);
                    }
                }
                // 获取有效的驱动板
                existBoardNumberList = serialPortService.getBoardNumberList();
                // 检查单板状态
                checkSingleBoard(existBoardNumberList);
            }
            // 读取柜子当前状态
            readCellStatus();
        }

        // Listeners get the new layout before this service adopts it, so reading the service from
        // inside onBoardCheck or onCellCountRead still shows the earlier layout. A null list is
        // ignored.
        @Override
        public void onCellCountRead(List<BoardInfo> boardInfoList) {
            if(boardInfoList != null) {
                List<Integer> existBoardNumberList = new ArrayList<>();
                // Local total that shadows the field; initCellStatus below computes the same sum
                // into the field.
                int cellCount = 0;
                for (BoardInfo boardInfo : boardInfoList) {
                    existBoardNumberList.add(boardInfo.getBoardNo());
                    cellCount += boardInfo.getCellCount();
                }
                if (onHardwareEventListener != null) {
                    onHardwareEventListener.onBoardCheck(existBoardNumberList);
                }
                // 初始化格子数量
                if (onCellCountConfirmListener != null) {
                    onCellCountConfirmListener.onCellCountRead(cellCount, boardInfoList);
                }
                // Replaces the cell layout with the boards read from the hardware. Door states
                // held before are dropped. Hardware status is set up for them as start does.
                initCellStatus(boardInfoList);
                initHardwareStatus(boardInfoList);
                // 读取柜子当前状态
                readCellStatus();
            }
        }
    };

    /**
     * 计算格子index(0~格子数量-1)
     * @param boardNo : 驱动板编号
     * @param cellNo : 驱动板编号+格子编号确定唯一格子
     * @return : 找不到时返回 -1
     */
    private int calculateCellIndex(int boardNo, int cellNo) {
        // A board number missing from boardInfoList gives -1, which the callers skip, so no
        // cell's state or result is updated for it.
        return calculateCellIndexInBoardList(boardInfoList, boardNo, cellNo);
    }

    /**
     * Adds the cell counts of boards before the first one whose number matches, then the
     * zero-based cell. E.g. boards #3 with 6 cells and #5 with 4: board 5 cell 2 gives 6 + 1 = 7.
     * cellNo is not checked against that board's own count, so callers' bounds checks catch only
     * indices outside the array.
     */
    @SuppressWarnings("SameParameterValue")
    private int calculateCellIndexInBoardList(List<BoardInfo> boardInfoList, int boardNo, int cellNo) {
        int cellIndex = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellIndex += (cellNo - 1);
                return cellIndex;
            }
            cellIndex += boardInfo.getCellCount();
        }
        return -1;
    }

    /**
     * 错误恢复
     * @param errorCode : 错误码
     * @param errorMessage : 错误信息
     * @param boardNo : 驱动板编号
     * @param cellNo : 格子编号
     */
    private void recoverException(int errorCode, String errorMessage, int boardNo, int cellNo) {
        // Notifies first and then saves the whole status, so the file holds the cleared flag even
        // when no listener is set. boardNo is used for transfer boards, cellNo for single boards
        // and locks, and both are 0 for serial-port codes.
        ErrorRecoverModel errorRecoverModel = new ErrorRecoverModel(errorCode, errorMessage, boardNo, cellNo);
        if (onHardwareEventListener != null) {
            onHardwareEventListener.onExceptionRecover(errorRecoverModel);
        }
        saveHardwareStatus(hardwareStatus);
    }

    /**
     * Mirrors recoverException with onException; callers set the flag in hardwareStatus before
     * calling, so the saved file already contains it.
     */
    private void reportException(int errorCode, String errorMessage, int boardNo, int cellNo) {
        HardwareErrorCode errorCodeModel = new HardwareErrorCode(errorCode, errorMessage, boardNo, cellNo);
        if (onHardwareEventListener != null) {
            onHardwareEventListener.onException(errorCodeModel);
        }
        saveHardwareStatus(hardwareStatus);
    }

    /**
     * Any status other than DOOR_STATUS_OPENED is stored as 0. A change within 1000 ms of
     * getLastDoorStatusChangedTime is treated as a lock-line alarm and is not reported as a door
     * change: e.g. last change at 10,000 ms and a new one at 10,600 raises 1000, one at 11,200
     * takes the normal path.
     */
    private void onDoorStatusChanged(int cellIndex, DoorStatus doorStatus) {
        CellStatus cellStatus = cellStatuses[cellIndex];
        int lastDoorStatus = cellStatus.getDoorStatus();
        int currentDoorStatus = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? 1 : 0;
        if (lastDoorStatus != currentDoorStatus) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // 锁线故障
            // 如果时间间隔很短，认为锁线故障
            List<BoardStatus> singleBoardStatusList = hardwareStatus.getSingleBoardStatusList();
            BoardStatus boardStatusKey = new BoardStatus();
            // Single-board entries are numbered by flat cell, so cellIndex + 1 finds this cell's
            // entry; if it is missing, alarm tracking is skipped but door events still go out.
            boardStatusKey.setBoardNo(cellIndex + 1);
            BoardStatus singleBoardStatus = null;
            if (singleBoardStatusList.contains(boardStatusKey)) {
                singleBoardStatus = singleBoardStatusList.get(singleBoardStatusList.indexOf(boardStatusKey));
            }
            if (currentTime < cellStatus.getLastDoorStatusChangedTime() + 1000) {
                // 锁线松动报警或锁故障报警
                if (singleBoardStatus != null && !singleBoardStatus.isLockBroken()) {
                    singleBoardStatus.setLockBroken(true);
                    reportException(1000, "锁线松动或锁故障", 0, cellIndex + 1);
                }
            } else {
                // 锁线恢复正常
                if (singleBoardStatus != null && singleBoardStatus.isLockBroken()) {
                    singleBoardStatus.setLockBroken(false);
                    recoverException(1000, "", 0, cellIndex + 1);
                }

                // 已关门
                if (currentDoorStatus == 0) {
                    if (onHardwareEventListener != null) {
                        onHardwareEventListener.feedbackDoorClosed(cellIndex + 1);
                    }
                }
                // 门状态变化
                if (onHardwareEventListener != null) {
                    onHardwareEventListener.onDoorStatusChanged(cellIndex + 1, doorStatus);
                }
            }
        }
        // Stored on every call, the alarm path included, so the next poll compares against the
        // newest state and an unchanged status raises nothing.
        cellStatus.setDoorStatus(currentDoorStatus);
    }

    /**
     * Starts one read chain per cell on boards present now (VERSION_1 and VERSION_3) or per block
     * of up to six cells (VERSION_2); later reads come from the reply and error handlers, not from
     * here.
     */
    private void readCellStatus() {
        // 只启动一次读取
        if (isStartReadCellStatus) {
            return;
        }
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            for (int i = 0; i < cellCount; i++) {
                int cellNo = cellStatuses[i].getCellNo();
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
                if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                    // Cell 1 is passed for every board, matching the one-cell-per-board layouts
                    // these versions are started with.
                    serialPortService.readDoorStatus(boardCellNo.getBoardNo(), 1);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            for (BoardInfo boardInfo : boardInfoList) {
                // 每次读取的门状态数量为
                int cellNo = 1;
                int readBlockSize = 6;
                // 读取门状态数量(read count)
                int readCount = boardInfo.getCellCount() / readBlockSize;
                // 此次读取门状态的数量(read cell count)
                int readCellCount = boardInfo.getCellCount() % readBlockSize;
                if (readCellCount > 0) {
                    readCount++;
                }
                if (readCellCount == 0) {
                    readCellCount = readBlockSize;
                }
                for (int i = 0; i < readCount; i++) {
                    // 最后如果位数不够，则取剩余位数
                    if (i == readCount - 1) {
                        readBlockSize = readCellCount;
                    }
                    // Start cell and length are stored on the request so the reply or error
                    // handler can issue the same block again.
                    SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardInfo.getBoardNo(), cellNo, readBlockSize);
                    // 保存开始读数据的格子号
                    serialPortRequestData.setCellNoStartIndex(cellNo);
                    // 同时读门状态的格子数量
                    serialPortRequestData.setCellNoLength(readBlockSize);
                    // 标识local发出的读请求
                    serialPortRequestData.setLocalRead(true);
                    cellNo += readBlockSize;
                }
            }
        }
        // 标识已读
        isStartReadCellStatus = true;
    }

    private void readSingleBoardCellStatus(int boardNo, int cellNo, int cellCount) {
        // The chain for a block ends when its board is not reported present at the moment of
        // re-reading.
        if (serialPortService.checkBoardExist(boardNo)) {
            SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardNo, cellNo, cellCount);
            serialPortRequestData.setLocalRead(true);
            // 保存开始读数据的格子号
            serialPortRequestData.setCellNoStartIndex(cellNo);
            // 同时读门状态的格子数量
            serialPortRequestData.setCellNoLength(cellCount);
        }
    }

    private void readSingleCellStatus(int boardNo, int cellNo, int cellCount, SerialPortCommand command) {
        // For VERSION_1 and VERSION_3 only single-door reads are repeated and cellCount is unused;
        // VERSION_2 repeats the block read whatever the command.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            BoardCellNo boardCellNo = new BoardCellNo();
            boardCellNo.setBoardNo(boardNo);
            boardCellNo.setCellNo(cellNo);
            if (serialPortService.checkBoardExist(boardNo)) {
                if (command == SerialPortCommand.COMMAND_READ_DOOR_STATUS) {
                    SerialPortRequestData serialPortRequestData = serialPortService.readDoorStatus(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
                    // A null request is skipped before marking.
                    if (serialPortRequestData != null) {
                        // 标识local发出的读请求
                        serialPortRequestData.setLocalRead(true);
                    }
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            readSingleBoardCellStatus(boardNo, cellNo, cellCount);
        }
    }

    /**
     * Set by readCellStatus after its first run and not reset anywhere in this class, so polling
     * is started at most once per instance.
     */
    private boolean isStartReadCellStatus;

    private static final String DEVICE_NAME_KEY = "DeviceName";
    /**
     * Shared by the device-name file on external storage and, through FileUtils, the hardware
     * status file.
     */
    private static final String DEVICE_INFO_FOLDER = "/device";
    private static final String DEVICE_INFO_FILE_NAME = "/deviceInfo.txt";
    @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceName(Context context) {
        // Reads DeviceName from /device/deviceInfo.txt on external storage, creating the folder
        // and an empty file first. An empty file, or one without the key, falls back to
        // AndroidUtils.getUUID, which is then saved. An empty UUID gives null. The fallback in
        // finally also runs after an IOException or a file that is not JSON.
        String deviceName = "";
        try {
            String deviceInfoFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DEVICE_INFO_FOLDER;
            File file = new File(deviceInfoFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String deviceInfoFilePath = deviceInfoFolderPath + DEVICE_INFO_FILE_NAME;
            file = new File(deviceInfoFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            StringBuilder fileStringBuilder = new StringBuilder();
            try (FileInputStream inputStream = new FileInputStream(deviceInfoFilePath)) {
                byte fileBuffer[] = new byte[1024];
                int bufferCount;
                while ((bufferCount = inputStream.read(fileBuffer)) != -1) {
                    fileStringBuilder.append(new String(fileBuffer, 0, bufferCount));
                }
            }
            String fileString = fileStringBuilder.toString();
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
            JsonObject deviceInfo = gson.fromJson(fileString, JsonObject.class);
            if (deviceInfo != null && deviceInfo.has(DEVICE_NAME_KEY)) {
                deviceName = deviceInfo.get(DEVICE_NAME_KEY).getAsString();
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        } finally {
            // 未读取到设备名称时，使用UUID并保存
            if (isEmpty(deviceName)) {
                deviceName = AndroidUtils.getUUID(context);
                if (deviceName != null && !deviceName.equals("")) {
                    saveDeviceName(deviceName);
                } else {
                    deviceName = null;
                }
            }
        }
        return deviceName;
    }

    /**
     * Overwrites the file with an object holding only DeviceName, so any other keys in it are
     * lost; write errors are printed and the caller still returns the name.
     */
    private static void saveDeviceName(String deviceName) {
        try {
            String deviceInfoFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DEVICE_INFO_FOLDER;
            File file = new File(deviceInfoFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String deviceInfoFilePath = deviceInfoFolderPath + DEVICE_INFO_FILE_NAME;
            file = new File(deviceInfoFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            JsonObject deviceInfo = new JsonObject();
            deviceInfo.addProperty(DEVICE_NAME_KEY, deviceName);
            FileOutputStream outputStream = new FileOutputStream(file);
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
            byte[] content = gson.toJson(deviceInfo).getBytes();
            outputStream.write(content);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only null and zero length count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String string) {
        return null == string || 0 == string.length();
    }

    @SuppressWarnings("unused")
    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    private boolean isAutoTesting;
    private int testCommandIndex;
    private int testCommandDuration;
    private List<HardwareTestStep> autoStepList;
    private HardwareTestResult hardwareTestResult;

    /**
     * 自动测试
     * @param start
     * @param commandDuration
     */
    @SuppressWarnings("unused")
    public void autoTest(boolean start, int commandDuration) {
        // A call that repeats the current state does nothing, so stopping a test that is not
        // running neither cancels nor reports anything.
        if (isAutoTesting == start) {
            return;
        }
        isAutoTesting = start;
        // Milliseconds between steps, used as the Handler delay; 0 runs the steps back to back
        // through the message queue.
        testCommandDuration = commandDuration;
        if (isAutoTesting) {
            hardwareTestResult = new HardwareTestResult();
            hardwareTestResult.setCommandDuration(commandDuration);
            hardwareTestResult.setStartTimestamp(Calendar.getInstance().getTimeInMillis());
            if (autoStepList != null) {
                autoStepList.clear();
            }
            autoStepList = new ArrayList<>();
            testCommandIndex = 0;
            // 开启加热灯
            if (hasHeating) {
                // Heating is switched on for every cell at test start when start enabled it, stays
                // on through the whole test and is switched off when the test stops.
                for (int i = 0; i < cellCount; i++) {
                    BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
                    serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), true);
                }
            }

            // Seven steps per cell in a fixed order; types 1 to 4 select door, light, disinfect
            // light and indicator in testHandler. E.g. 10 cells give 70 steps. Doors are only
            // opened by the test.
            for (int i = 0; i < cellCount; i++) {
                int cellNo = cellStatuses[i].getCellNo();
                HardwareTestStep hardwareTestStep = null;
                // 1.开门
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(true);
                hardwareTestStep.setType(1);
                autoStepList.add(hardwareTestStep);
                // 2.开灯
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(true);
                hardwareTestStep.setType(2);
                autoStepList.add(hardwareTestStep);
                // 3.关灯
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(false);
                hardwareTestStep.setType(2);
                autoStepList.add(hardwareTestStep);
                // 4.开消毒灯
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(true);
                hardwareTestStep.setType(3);
                autoStepList.add(hardwareTestStep);
                // 5.关消毒灯
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(false);
                hardwareTestStep.setType(3);
                autoStepList.add(hardwareTestStep);
                // 6.开预留
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(true);
                hardwareTestStep.setType(4);
                autoStepList.add(hardwareTestStep);
                // 7.关预留
                hardwareTestStep = new HardwareTestStep();
                hardwareTestStep.setCellNo(cellNo);
                hardwareTestStep.setOpen(false);
                hardwareTestStep.setType(4);
                autoStepList.add(hardwareTestStep);
            }
            // With no cells no step is scheduled, yet isAutoTesting stays true until
            // autoTest(false).
            if (autoStepList.size() > 0) {
                testHandler.sendEmptyMessageDelayed(0, 0);
            }
        } else {
            // Stopping records the end time, cancels the next step, switches every cell's lights,
            // disinfect lights and indicators off (and heating when enabled), then hands the
            // result to the listener.
            hardwareTestResult.setEndTimestamp(Calendar.getInstance().getTimeInMillis());
            // 关闭测试
            testHandler.removeMessages(0);

            for (int i = 0; i < cellCount; i++) {
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
                serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                if (hasHeating) {
                    serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                }
            }
            if (onHardwareEventListener != null) {
                if (hardwareTestResult == null) {
                    hardwareTestResult = new HardwareTestResult();
                }
                onHardwareEventListener.onHardwareTestResult(hardwareTestResult);
            }
        }
    }

    /**
     * Each message runs one step and schedules the next after testCommandDuration; the index wraps
     * to 0, so the steps repeat until autoTest(false). E.g. 70 steps at 500 ms take about 35 s per
     * round.
     */
    @SuppressLint("HandlerLeak")
    private Handler testHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isAutoTesting) {
                HardwareTestStep hardwareTestStep = autoStepList.get(testCommandIndex);
                // Counts commands sent, to be compared with the failure counts kept in
                // onSerialPortError.
                hardwareTestResult.addCommandExecuteCount();
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(hardwareTestStep.getCellNo());
                switch (hardwareTestStep.getType()) {
                    // 门
                    case 1:
                        serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), hardwareTestStep.isOpen());
                        break;
                    // 灯
                    case 2:
                        serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), hardwareTestStep.isOpen());
                        break;
                    // 消毒灯
                    case 3:
                        serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), hardwareTestStep.isOpen());
                        break;
                    // 预留
                    case 4:
                        serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), hardwareTestStep.isOpen());
                        break;
                }
                testCommandIndex++;
                if (testCommandIndex >= autoStepList.size()) {
                    testCommandIndex = 0;
                }
                testHandler.sendEmptyMessageDelayed(0, testCommandDuration);
            }
        }
    };

    /**
     * Returns true without touching the serial port, so it says nothing about the link.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean isConnectionSuccess() {
        // 默认总是成功
        return true;
    }

    // 检查板存在的间隔
    private final int CHECK_BOARD_DURATION = 1000 * 60 * 5;
    // 客户端执行检查功能
    private int checkHardwareDuration = CHECK_BOARD_DURATION;

    /**
     * 设置检查硬件的时间间隔，最小时间30s
     * @param second 间隔时间 秒
     */
    public void setCheckHardwareDuration(int second) {
        // Clamped to at least 30 s and stored in milliseconds: 10 becomes 30,000 and 120 becomes
        // 120,000; values above 2,147,483 seconds overflow the int product. Before start the value
        // is only kept for the service constructor; after start it is pushed to the running
        // service.
        if (second < 30) {
            second = 30;
        }
        checkHardwareDuration = second * 1000;
        if (started) {
            // 传入毫秒为单位
            serialPortService.setCheckBoardDuration(checkHardwareDuration);
        }
    }

    /**
     * 获取硬件异常状态
     * @return
     */
    public HardwareStatus getHardwareStatus() {
        // Returns the live object that the serial listener changes, not a copy; null until a
        // layout is known.
        return hardwareStatus;
    }
}
