/*
 * Shared result instances for starting the service, all with board 0 and cell 0; the tests compare
 * results against them by identity.
 */
package net.zenretia.hardware.model;

/**
 * 启动服务的结果
 */
public class HardwareErrorConstant {
    public static final HardwareErrorCode ERROR_SUCCESS = new HardwareErrorCode(0, "成功", 0, 0);
    public static final HardwareErrorCode ERROR_SERVICE_STARTED = new HardwareErrorCode(1, "服务已启动", 0, 0);
    public static final HardwareErrorCode ERROR_HARDWARE_VERSION = new HardwareErrorCode(2, "不支持的硬件版本", 0, 0);
}
