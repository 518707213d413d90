package net.zenretia.hardware.service;

import java.util.List;

import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.ErrorCode;

/**
 * 串口数据接收监听，串口服务把收到的数据、错误和检测结果传给主类
 */
public interface OnSerialPortReceiveDataListener {

    // 收到请求的应答
    void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData);

    // 请求出错（超时或控制板不在线）
    void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode);

    // 一轮控制板检测完成
    void onBoardChecked(List<Integer> existBoardNumberList);

    // 每层商品数量读取完成
    void onCellCountRead(List<BoardInfo> boardInfoList);
}
