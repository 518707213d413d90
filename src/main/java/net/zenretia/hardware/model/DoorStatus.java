package net.zenretia.hardware.model;

/**
 * 门状态
 */
public enum DoorStatus {
    DOOR_STATUS_OPENED, // 门开
    DOOR_STATUS_CLOSED, // 门关
    DOOR_STATUS_EXECUTING // 正在执行开关门
}
