package net.zenretia.hardware.model;

/**
 * 串口服务的错误
 */
public class ErrorConstant {
    // 初始化时有控制板不在线
    public static final ErrorCode ERROR_SERIAL_PORT_INIT = new ErrorCode(1001, "控制板不在线");
    // 串口请求超时
    public static final ErrorCode ERROR_SERIAL_PORT_TIMEOUT = new ErrorCode(1003, "串口请求超时");
}
