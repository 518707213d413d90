/*
 * Names each kind of request the serial service tracks, and the base service chooses queue
 * priority and timeout handling by this value.
 */
package net.zenretia.hardware.service;

/**
 * The two door status reads go to the low-priority queue, and check, set-cell-count and
 * read-cell-count requests get their own timeout handling.
 */
public enum SerialPortCommand {
    /**
     * 查询是否有该号的控制板
     */
    COMMAND_CHECK_HARDWARE,

    /**
     * 控制开关门
     */
    COMMAND_CONTROL_DOOR,

    /**
     * 控制照明灯
     */
    COMMAND_CONTROL_LIGHT,
    /**
     * 控制消毒灯
     */
    COMMAND_CONTROL_DISINFECT_LIGHT,
    /**
     * 控制指示灯
     */
    COMMAND_CONTROL_INDICATOR_LIGHT,
    /**
     * 控制加热
     */
    COMMAND_CONTROL_HEATING,

    /**
     * 检查单个门是否关闭
     */
    COMMAND_READ_DOOR_STATUS,

    /**
     * 检查所有门是否关闭
     */
    COMMAND_READ_ALL_DOOR_STATUS,

    /**
     * 设置硬件板商品数量
     */
    COMMAND_SET_BOARD_CELL_COUNT,

    /**
     * 检查商品是否拿走
     */
    COMMAND_READ_OBJECT_STATUS,

    /**
     * 检查所有商品是否拿走
     */
    COMMAND_READ_ALL_OBJECT_STATUS,

    /**
     * 读取硬件板商品数量
     */
    COMMAND_READ_CELL_COUNT
}
