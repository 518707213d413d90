/*
 * Chooses the serial protocol service that talks to the boards.
 */
package net.zenretia.hardware.model;

/**
 * 串口通讯协议版本
 */
public enum SerialPortServiceVersion {
    VERSION_1, // SerialPortServiceV3，一板一格
    VERSION_2, // SerialPortServiceV6，一板多格
    VERSION_3 // SerialPortServiceV5，一板一格，翻转门
}
