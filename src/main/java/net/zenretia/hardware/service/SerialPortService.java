package net.zenretia.hardware.service;

import java.util.List;

/**
 * 串口通信服务类接口
 */
public interface SerialPortService {

    /**
     * The interval is in milliseconds, and in SerialPortBaseService it only affects the next
     * scheduled check. There, the request-returning methods hand back the same object that is
     * later passed to the receive listener, so callers can match replies by requestId.
     */
    void setCheckBoardDuration(int checkBoardDuration);

    // 查询控制板
    void checkHardware();

    // 读取单个门的状态
    SerialPortRequestData readDoorStatus(int boardNo, int cellNo);

    // 读取某板所有门的状态
    SerialPortRequestData readAllDoorStatus(int boardNo, int firstCellNo, int cellCount);

    // 读取单个商品状态
    SerialPortRequestData readObjectStatus(int boardNo, int cellNo);

    // 读取某板所有商品的状态
    SerialPortRequestData readAllObjectStatus(int boardNo, int firstCellNo, int cellCount);

    /**
     * 打开或关闭照明灯
     *
     * @param boardNo 板号
     * @param cellNo 商品号
     * @param open 是否打开
     * @return SerialPortRequestData
     */
    SerialPortRequestData controlLight(int boardNo, int cellNo, boolean open);

    /**
     * 打开或关闭前门
     *
     * @param boardNo 板号
     * @param cellNo 开始序号
     * @param open 是否打开
     * @return SerialPortRequestData
     */
    SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean open);

    /**
     * 打开或关闭指示灯
     *
     * @param boardNo 板号
     * @param cellNo 商品号
     * @param open 是否打开
     * @return SerialPortRequestData
     */
    SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean open);

    /**
     * 打开或关闭消毒灯
     *
     * @param boardNo 板号
     * @param cellNo 商品号
     * @param open 是否打开
     * @return SerialPortRequestData
     */
    SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean open);

    /**
     * 打开或关闭加热单元
     *
     * @param boardNo 板号
     * @param cellNo 商品号
     * @param open 是否打开
     * @return SerialPortRequestData
     */
    SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean open);

    /**
     * 读取硬件板商品数量
     *
     * @param boardNo 硬件板板号
     */
    void readBoardCellCount(int boardNo);

    /**
     * 解析返回的数据
     *
     * @param serialPortRequestData 请求
     */
    void parseReceivedData(SerialPortRequestData serialPortRequestData);

    /**
     * 查找编号为boardNumber的控制板
     *
     * @return 如果找到返回true，否则返回false
     */
    boolean checkBoardExist(int boardNumber);

    /**
     * 获取检测到的控制板列表
     *
     * @return List<Integer>
     */
    List<Integer> getBoardNumberList();

    /**
     * 服务退出时停止相关方法
     */
    void stop();
}
