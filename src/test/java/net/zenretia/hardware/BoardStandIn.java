/*
 * Test harness that launches stubs/board.py as a child process serving a link under target/, sends
 * it commands on stdin, and collects its stdout lines stamped with the Robolectric clock. The
 * constructor blocks until the script prints ready, then a daemon thread keeps reading. The static
 * waitFor alternates a 5 ms real sleep with a 5 ms idle of the main looper, so the child process
 * and the service's looper-scheduled work both move on, and its time limits count Robolectric
 * clock time. Events implements both service listeners and turns each callback into a string that
 * tests wait for or count.
 */
package net.zenretia.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.zenretia.hardware.HardwareControlService.OnCellCountConfirmListener;
import net.zenretia.hardware.HardwareControlService.OnHardwareEventListener;
import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.DoorStatus;
import net.zenretia.hardware.model.ErrorRecoverModel;
import net.zenretia.hardware.model.HardwareErrorCode;
import net.zenretia.hardware.model.HardwareTestResult;

/**
 * Runs stubs/board.py on a link under target/ and plays the app's part around it: waits by turns of
 * a short real sleep and a Robolectric idle of the same length, and records the callbacks.
 */
public class BoardStandIn implements AutoCloseable {
    private static int count;
    /**
     * Absolute path handed to the script and then to service.start as the serial port.
     */
    public final String link;
    private final Process process;
    /**
     * The script's stdin: send writes commands here, and close closes it before waiting for the
     * process to end.
     */
    private final OutputStream input;
    /** the board stand-in's lines, each prefixed with the Robolectric clock when it was read */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public BoardStandIn(String protocol, String boards) throws Exception {
        new File("target").mkdirs();
        link = new File("target", "board-" + ProcessHandle.current().pid() + "-" + (++count)).getAbsolutePath();
        // The script's stderr goes to the test JVM's own stderr, so errors from the script show in
        // the build output.
        process = new ProcessBuilder("python3", "stubs/board.py", link, protocol, boards)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = process.getOutputStream();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Reads the first line synchronously; any other line, or end of stream (null), makes the
        // constructor throw before the reader thread is started.
        if (!"ready".equals(output.readLine())) {
            throw new IOException("board stand-in did not start");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    // The stamp is the Robolectric clock at read time, which moves only as the
                    // looper is idled, so stamps are accurate to about one 5 ms idle step.
                    lines.add(SystemClock.uptimeMillis() + " " + line);
                }
            } catch (IOException ignored) {
                // the stand-in ended
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        reader.setDaemon(true);
        reader.start();
    }

    /** a line on the stand-in's stdin: open B C, close B C, offline B, online B */
    public void send(String line) throws IOException {
        // Newline-terminated, and flushed so the script sees the command at once rather than when
        // a buffer fills.
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** the clock time at which the stand-in printed the line, or -1 */
    public long time(String line) {
        // Returns the first match in arrival order, so a line printed twice gives its earlier
        // time; matching the suffix after a space skips the clock stamp, e.g. "1200 board 1 cell 1
        // door open" yields 1200.
        for (String seen : lines) {
            if (seen.endsWith(" " + line)) {
                return Long.parseLong(seen.substring(0, seen.indexOf(' ')));
            }
        }
        return -1;
    }

    public boolean saw(String line) {
        return time(line) >= 0;
    }

    /**
     * Returns false on timeout instead of throwing, so tests wrap it in assertTrue or assertFalse.
     */
    public boolean waitFor(String line, long clockMillis) {
        return waitFor(() -> saw(line), clockMillis);
    }

    @Override
    public void close() throws Exception {
        // Closing stdin first gives the script the chance to exit by itself; after 5 real seconds
        // it is killed.
        input.close();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /** Waits by turns of real time and Robolectric clock until the condition holds or clockMillis pass. */
    public static boolean waitFor(BooleanSupplier condition, long clockMillis) {
        // The deadline is on the Robolectric clock; each turn advances it by 5 ms, so a limit of
        // 1000 takes about 200 turns and roughly one real second.
        long end = SystemClock.uptimeMillis() + clockMillis;
        // The condition is checked before any sleep, so a condition that already holds returns
        // true without moving the clock.
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // idleFor advances the paused main looper's clock and runs every task that falls due,
            // which is what lets the service's delayed work fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return true;
    }

    public static void pass(long clockMillis) {
        // The condition never holds, so this always runs the full time; the false result is
        // dropped.
        waitFor(() -> false, clockMillis);
    }

    /** boards numbered from 1 with the given cell counts */
    public static List<BoardInfo> boards(int... cellCounts) {
        List<BoardInfo> boards = new ArrayList<>();
        for (int i = 0; i < cellCounts.length; i++) {
            BoardInfo boardInfo = new BoardInfo();
            // Numbering starts at 1, e.g. boards(14, 4) gives board 1 with 14 cells and board 2
            // with 4.
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(cellCounts[i]);
            boards.add(boardInfo);
        }
        return boards;
    }

    /** Stops the singleton left by an earlier test and drops it, so getInstance makes a new one. */
    public static void resetService() throws Exception {
        // Reflection on the private static field instance and the field started, so these names
        // must match HardwareControlService.
        Field instance = HardwareControlService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        HardwareControlService service = (HardwareControlService) instance.get(null);
        Field started = HardwareControlService.class.getDeclaredField("started");
        started.setAccessible(true);
        // stop is called only when the singleton exists and reports started.
        if (service != null && started.getBoolean(service)) {
            service.stop();
        }
        instance.set(null, null);
    }

    /** Records every callback as a line; echo prints them too. */
    public static class Events implements OnHardwareEventListener, OnCellCountConfirmListener {
        /**
         * Copy-on-write, so has and count can iterate while callbacks are still adding lines.
         */
        public final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so the test thread sees the result stored by the callback.
         */
        public volatile HardwareTestResult testResult;
        private final boolean echo;

        public Events(boolean echo) {
            this.echo = echo;
        }

        private void add(String line) {
            lines.add(line);
            if (echo) {
                System.out.println(line);
            }
        }

        public boolean has(String line) {
            return lines.contains(line);
        }

        public int count(String line) {
            // Counts exact repeats, which lets a test wait for the nth board check pass.
            int count = 0;
            for (String seen : lines) {
                count += seen.equals(line) ? 1 : 0;
            }
            return count;
        }

        public boolean waitFor(String line, long clockMillis) {
            return BoardStandIn.waitFor(() -> has(line), clockMillis);
        }

        @Override
        public void onException(HardwareErrorCode errorCode) {
            // Gives e.g. "onException 1001 board 2 cell 0".
            add("onException " + errorCode.getErrorCode() + " board " + errorCode.getBoardNo() + " cell " + errorCode.getCellNo());
        }

        @Override
        public void onExceptionRecover(ErrorRecoverModel model) {
            add("onExceptionRecover " + model.getErrorCode() + " board " + model.getBoardNo() + " cell " + model.getCellNo());
        }

        @Override
        public void onDoorStatusChanged(int cellNo, DoorStatus status) {
            // Uses the enum name, e.g. "onDoorStatusChanged 5 DOOR_STATUS_OPENED".
            add("onDoorStatusChanged " + cellNo + " " + status);
        }

        @Override
        public void feedbackDoorClosed(int cellNo) {
            add("feedbackDoorClosed " + cellNo);
        }

        @Override
        public void onHardwareTestResult(HardwareTestResult testResult) {
            // Stored before the line is added, so a test that has waited for the line already sees
            // the result.
            this.testResult = testResult;
            add("onHardwareTestResult executed " + testResult.getCommandExecuteCount());
        }

        @Override
        public void onBoardCheck(List<Integer> existBoardList) {
            // List.toString gives "[1, 2]", or "[]" when no board answered.
            add("onBoardCheck " + existBoardList);
        }

        @Override
        public void onCommandResult(int cellNo, boolean success) {
            add("onCommandResult " + cellNo + " " + success);
        }

        @Override
        public void onCellCountRead(int cellCount, List<BoardInfo> boardInfoList) {
            StringBuilder boards = new StringBuilder();
            for (BoardInfo boardInfo : boardInfoList) {
                boards.append(" ").append(boardInfo.getBoardNo()).append(":").append(boardInfo.getCellCount());
            }
            // E.g. a total of 5 with boards 1:3 and 2:2 gives "onCellCountRead 5 1:3 2:2".
            add("onCellCountRead " + cellCount + boards);
        }
    }
}
