/*
 * Tally of one automatic test run: the step interval, the start and end times, the commands
 * executed, and timeouts counted separately for each output and direction. Each add call raises
 * its counter by exactly one and nothing lowers or resets the counters, so one instance covers one
 * run.
 */
package net.zenretia.hardware.model;

/**
 * 自动测试结果
 */
public class HardwareTestResult {
    /**
     * In the tests this equals the interval passed to autoTest, e.g. 500.
     */
    private int commandDuration; // 每条命令的间隔（毫秒）
    private long startTimestamp; // 开始时间
    private long endTimestamp; // 结束时间
    /**
     * With cell 1 offline and cell 2 answering, the test run executes 9 commands (cell 1's seven
     * steps, then cell 2's door and light) and leaves 1 in each of the five timeout counters.
     */
    private int commandExecuteCount; // 执行的命令数
    private int doorCommandTimeoutCount; // 门命令超时数
    private int openLightCommandTimeoutCount; // 开照明灯超时数
    private int closeLightCommandTimeoutCount; // 关照明灯超时数
    private int openDisinfectLightCommandTimeoutCount; // 开消毒灯超时数
    private int closeDisinfectLightCommandTimeoutCount; // 关消毒灯超时数

    public int getCommandDuration() {
        return commandDuration;
    }

    public void setCommandDuration(int commandDuration) {
        this.commandDuration = commandDuration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getCommandExecuteCount() {
        return commandExecuteCount;
    }

    public void addCommandExecuteCount() {
        commandExecuteCount++;
    }

    public int getDoorCommandTimeoutCount() {
        return doorCommandTimeoutCount;
    }

    public void addDoorCommandTimeoutCount() {
        doorCommandTimeoutCount++;
    }

    public int getOpenLightCommandTimeoutCount() {
        return openLightCommandTimeoutCount;
    }

    public void addOpenLightCommandTimeoutCount() {
        openLightCommandTimeoutCount++;
    }

    public int getCloseLightCommandTimeoutCount() {
        return closeLightCommandTimeoutCount;
    }

    public void addCloseLightCommandTimeoutCount() {
        closeLightCommandTimeoutCount++;
    }

    public int getOpenDisinfectLightCommandTimeoutCount() {
        return openDisinfectLightCommandTimeoutCount;
    }

    public void addOpenDisinfectLightCommandTimeoutCount() {
        openDisinfectLightCommandTimeoutCount++;
    }

    public int getCloseDisinfectLightCommandTimeoutCount() {
        return closeDisinfectLightCommandTimeoutCount;
    }

    public void addCloseDisinfectLightCommandTimeoutCount() {
        closeDisinfectLightCommandTimeoutCount++;
    }
}
