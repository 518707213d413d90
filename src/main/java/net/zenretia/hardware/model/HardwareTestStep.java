/*
 * One step of an automatic test: which cell, on or off, and which output by its int code; the code
 * is stored as given, with no range check.
 */
package net.zenretia.hardware.model;

/**
 * 自动测试的一步
 */
public class HardwareTestStep {
    private int cellNo; // 格子号
    private boolean open; // 打开或关闭
    private int type; // 1 门，2 照明灯，3 消毒灯，4 预留（指示灯）

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
