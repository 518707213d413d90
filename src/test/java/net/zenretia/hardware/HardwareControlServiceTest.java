package net.zenretia.hardware;

import static net.zenretia.hardware.BoardStandIn.boards;
import static net.zenretia.hardware.BoardStandIn.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import net.zenretia.hardware.model.BoardStatus;
import net.zenretia.hardware.model.DoorStatus;
import net.zenretia.hardware.model.HardwareErrorConstant;
import net.zenretia.hardware.model.HardwareTestResult;
import net.zenretia.hardware.service.SerialPortBaseService;

/**
 * The app's calls on HardwareControlService against stubs/board.py: a cabinet started with its board
 * list (VERSION_2, SerialPortServiceV6) first, then the other starts and the static calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareControlServiceTest {
    private final List<BoardStandIn> standIns = new ArrayList<>();
    private HardwareControlService service;
    private BoardStandIn.Events events;

    @Before
    public void setUp() throws Exception {
        // Drops any singleton left by an earlier test; the transfer-board test also calls setUp
        // mid-test to stand for a second start.
        BoardStandIn.resetService();
        service = HardwareControlService.getInstance();
        // Records callbacks without printing them.
        events = new BoardStandIn.Events(false);
        service.setOnHardwareEventListener(events);
    }

    @After
    public void tearDown() throws Exception {
        BoardStandIn.resetService();
        for (BoardStandIn standIn : standIns) {
            standIn.close();
        }
    }

    private BoardStandIn standIn(String protocol, String boards) throws Exception {
        BoardStandIn standIn = new BoardStandIn(protocol, boards);
        standIns.add(standIn);
        return standIn;
    }

    /** starts the service on a new stand-in holding physicalBoards, configured with cellCounts */
    private BoardStandIn start(String physicalBoards, int... cellCounts) throws Exception {
        // Always the v6 protocol, several cells per board.
        BoardStandIn board = standIn("v6", physicalBoards);
        // The identity check fails the test on any start result other than the shared success
        // instance.
        assertSame(HardwareErrorConstant.ERROR_SUCCESS, service.start(board.link, boards(cellCounts), false));
        return board;
    }

    /**
     * Inclusive at both ends, e.g. range(15, 18) is [15, 16, 17, 18].
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            numbers.add(i);
        }
        return numbers;
    }

    @Test
    public void startWritesCellCountsAndFindsTheCellsOfTheBoardsThatAnswer() throws Exception {
        // board 1 is configured for 14 cells and holds 10: polled in blocks of 1-6, 7-12 and 13-14
        BoardStandIn board = start("1:10,2:4", 14, 4);
        assertTrue(board.waitFor("board 1 cells 14", 2000));
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // Board 1 owns cells 1 to 14 and board 2 owns 15 to 18; only the cells that answer are
        // listed, 1 to 10 and 15 to 18.
        List<Integer> cells = range(1, 10);
        cells.addAll(range(15, 18));
        // every poll keeps the cells found, whichever block it reads
        assertEquals(cells, service.getExistBoardList());
        // Stays false only if the list keeps its value for a whole 1500 ms of polling.
        assertFalse(BoardStandIn.waitFor(() -> !cells.equals(service.getExistBoardList()), 1500));
        // A second start returns the already-started code whatever its arguments are.
        assertSame(HardwareErrorConstant.ERROR_SERVICE_STARTED, service.start(board.link, boards(4), false));
    }

    @Test
    public void doorCommandsAnswerWithTheirCellAndResult() throws Exception {
        BoardStandIn board = start("1:4,2:4", 4, 4);
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // Cell 6 on two four-cell boards is board 2 cell 2; cell 3 is board 1 cell 3.
        int openId = service.openDoor(6);
        int controlId = service.controlDoor(3, true);
        // Request ids are non-negative and differ between requests.
        assertTrue(openId >= 0);
        assertNotEquals(openId, controlId);
        assertTrue(board.waitFor("board 2 cell 2 door open", 2000));
        assertTrue(board.waitFor("board 1 cell 3 door open", 2000));
        assertTrue(events.waitFor("onCommandResult 6 true", 2000));
        assertTrue(events.waitFor("onCommandResult 3 true", 2000));

        // Board 2 stops answering, so cell 7, which is board 2 cell 3, must report failure.
        board.send("offline 2");
        service.openDoor(7);
        assertTrue(events.waitFor("onCommandResult 7 false", 2000));
        // A failed request reports false and never a late true.
        assertFalse(events.has("onCommandResult 7 true"));
    }

    @Test
    public void openAllDoorOpensOneCellASecondAndIgnoresCallsDuringTheSweep() throws Exception {
        BoardStandIn board = start("1:2,2:2", 2, 2);
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // The sweep returns -1 rather than a request id.
        assertEquals(-1, service.openAllDoor());
        assertTrue(board.waitFor("board 1 cell 1 door open", 1000));
        // The door is closed by hand during the sweep.
        board.send("close 1 1");
        assertTrue(board.waitFor("board 1 cell 1 door closed", 1000));
        // a second sweep during the first would open cell 1 again
        assertEquals(-1, service.closeAllDoor());
        // Both calls during the running sweep return -1 and change nothing, as the single open of
        // cell 1 below shows.
        assertEquals(-1, service.openAllDoor());
        assertTrue(board.waitFor("board 2 cell 2 door open", 5000));
        String[] order = {"board 1 cell 1 door open", "board 1 cell 2 door open", "board 2 cell 1 door open", "board 2 cell 2 door open"};
        for (int i = 1; i < order.length; i++) {
            long gap = board.time(order[i]) - board.time(order[i - 1]);
            assertTrue(order[i] + " after " + gap + " ms", gap > 850 && gap < 1200);
        }
        pass(1500);
        assertEquals(1, board.lines.stream().filter(line -> line.endsWith("board 1 cell 1 door open")).count());
    }

    @Test
    public void lightsAndHeatingFollowAtTheBoards() throws Exception {
        // Before start every output call returns -1.
        assertEquals(-1, service.controlLight(1, true));
        assertEquals(-1, service.controlDisinfectLight(1, true));
        assertEquals(-1, service.controlIndicatorLight(1, true));
        assertEquals(-1, service.controlHeating(1, true));
        assertEquals(-1, service.controlAllLight(true));
        assertEquals(-1, service.controlAllDisinfectLight(true));
        assertEquals(-1, service.controlAllIndicatorLight(true));
        assertEquals(-1, service.controlAllHeating(true));

        BoardStandIn board = start("1:2,2:2", 2, 2);
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // Cell 4 is board 2 cell 2.
        service.controlLight(4, true);
        service.controlDisinfectLight(4, true);
        service.controlIndicatorLight(4, true);
        service.controlHeating(4, true);
        for (String output : new String[] {"light", "disinfect", "indicator", "heating"}) {
            assertTrue(output, board.waitFor("board 2 cell 2 " + output + " on", 1000));
        }
        // Eight cabinet-wide calls over four cells are queued behind one another, so only the last
        // one needs waiting for.
        service.controlAllLight(true);
        service.controlAllDisinfectLight(true);
        service.controlAllIndicatorLight(true);
        service.controlAllHeating(true);
        service.controlAllLight(false);
        service.controlAllDisinfectLight(false);
        service.controlAllIndicatorLight(false);
        service.controlAllHeating(false);
        assertTrue(board.waitFor("board 2 cell 2 heating off", 6000)); // the last of 32 commands
        // Every cell must have seen each output both on and off.
        for (String output : new String[] {"light", "disinfect", "indicator", "heating"}) {
            for (String cell : new String[] {"board 1 cell 1 ", "board 1 cell 2 ", "board 2 cell 1 ", "board 2 cell 2 "}) {
                assertTrue(cell + output, board.saw(cell + output + " on") && board.saw(cell + output + " off"));
            }
        }
    }

    @Test
    public void doorPollingReportsChangesAndTreatsTwoWithinASecondAsALockFault() throws Exception {
        BoardStandIn board = start("1:2,2:2", 2, 2);
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // Board 1 cell 2 is cell 2.
        board.send("open 1 2");
        assertTrue(events.waitFor("onDoorStatusChanged 2 DOOR_STATUS_OPENED", 1000));
        assertEquals(1, service.getCellStatus(2).getDoorStatus());
        // The list is in cell order, so index 1 is cell 2.
        assertEquals(1, service.getCellStatusList().get(1).getDoorStatus());
        // Lets more than a second pass after the open, so the close counts as a normal change.
        pass(1100);
        board.send("close 1 2");
        assertTrue(events.waitFor("feedbackDoorClosed 2", 1000));
        assertTrue(events.has("onDoorStatusChanged 2 DOOR_STATUS_CLOSED"));
        assertEquals(0, service.getCellStatus(2).getDoorStatus());

        // Board 2 cell 1 is cell 3.
        board.send("open 2 1");
        assertTrue(events.waitFor("onDoorStatusChanged 3 DOOR_STATUS_OPENED", 1000));
        // Closing within a second of opening is reported as error 1000 with no close feedback, yet
        // the stored state still follows the door to 0.
        board.send("close 2 1");
        assertTrue(events.waitFor("onException 1000 board 0 cell 3", 1000));
        assertFalse(events.has("feedbackDoorClosed 3"));
        assertEquals(0, service.getCellStatus(3).getDoorStatus());

        // without an event listener, polling goes on after a missed reply
        service.setOnHardwareEventListener(null);
        // 600 ms offline makes at least one poll go unanswered.
        board.send("offline 1");
        pass(600);
        board.send("online 1");
        board.send("open 1 1");
        // The door state only changes if polling resumed after the missed reply.
        assertTrue(BoardStandIn.waitFor(() -> service.getCellStatus(1).getDoorStatus() == 1, 1500));
    }

    /**
     * Linear search by board number; null when the list has no entry for it.
     */
    private static BoardStatus status(List<BoardStatus> list, int boardNo) {
        for (BoardStatus boardStatus : list) {
            if (boardStatus.getBoardNo() == boardNo) {
                return boardStatus;
            }
        }
        return null;
    }

    @Test
    public void transferBoardFaultsAreReportedRecoveredAndKeptForTheNextStart() throws Exception {
        BoardStandIn first = start("1:2,2:2", 2, 2);
        assertTrue(events.waitFor("onBoardCheck [1, 2]", 3000));
        // An offline board is first reported with 1001, and only later with 1004, within two more
        // seconds.
        first.send("offline 2");
        assertTrue(events.waitFor("onException 1001 board 2 cell 0", 1000));
        assertFalse(events.has("onException 1004 board 2 cell 0"));
        assertTrue(events.waitFor("onException 1004 board 2 cell 0", 2000));
        BoardStatus board2 = status(service.getHardwareStatus().getTransferBoardStatusList(), 2);
        assertTrue(board2.isCommunicationError() && board2.isOffline() && board2.getCommunicationTimeOutCount() >= 5);

        // the next start, with a third board that does not answer: hardwareStatus.txt holds boards 1 and 2
        setUp();
        // Three boards are configured but only two answer, while the saved status from the
        // previous run is loaded.
        start("1:2,2:2", 2, 2, 2);
        // The saved offline flag for board 2 is in force right after start, before any board check
        // has run.
        assertTrue(status(service.getHardwareStatus().getTransferBoardStatusList(), 2).isOffline());
        // Board 2 answers again, so both of its faults are reported as recovered, 1001 first.
        assertTrue(events.waitFor("onExceptionRecover 1001 board 2 cell 0", 3000));
        assertTrue(events.waitFor("onExceptionRecover 1004 board 2 cell 0", 1000));
        // The third board is new and silent, so it gets its own offline report.
        assertTrue(events.waitFor("onException 1001 board 3 cell 0", 2000));
        assertFalse(status(service.getHardwareStatus().getTransferBoardStatusList(), 2).isOffline());
    }

    @Test
    public void noBoardAnsweringIsASerialCommunicationFault() throws Exception {
        start("9:2", 2);
        assertTrue(events.waitFor("onBoardCheck []", 3000));
        assertTrue(events.has("onException 1003 board 0 cell 0"));
        assertTrue(service.getHardwareStatus().isSerialPortCommunicationError());
    }

    @Test
    public void boardCheckRepeatsAfterTheSetIntervalAndAMissingCellGoesOfflineOnTheThirdMiss() throws Exception {
        // Board 1 is configured for 4 cells but holds 3.
        start("1:3", 4); // cell 4 is missing
        service.setCheckHardwareDuration(10); // 30 s at least
        // a start runs two check passes
        assertTrue(BoardStandIn.waitFor(() -> events.count("onBoardCheck [1]") == 2, 3000));
        // Time of the second pass, the base for measuring the interval to the third.
        long secondPass = SystemClock.uptimeMillis();
        // After two passes the missing cell has 1002 but not yet 1005.
        assertTrue(events.has("onException 1002 board 0 cell 4"));
        assertFalse(events.has("onException 1005 board 0 cell 4"));
        assertEquals(range(1, 3), service.getExistBoardList());

        // The limit is just above the 30 s minimum, so this waits the whole interval on the clock.
        assertTrue(BoardStandIn.waitFor(() -> events.count("onBoardCheck [1]") == 3, 32000));
        long interval = SystemClock.uptimeMillis() - secondPass;
        // With a setting of 10 the next pass comes between 30 and 31 s later.
        assertTrue("next pass after " + interval + " ms", interval >= 30000 && interval < 31000);
        // The third miss raises 1005 in the same pass, so a 100 ms wait is enough.
        assertTrue(events.waitFor("onException 1005 board 0 cell 4", 100));
        BoardStatus cell4 = status(service.getHardwareStatus().getSingleBoardStatusList(), 4);
        assertTrue(cell4.isCommunicationError() && cell4.isOffline());
    }

    @Test
    public void autoTestCountsExecutedCommandsAndTimeoutsAndSwitchesLightsOff() throws Exception {
        BoardStandIn board = standIn("v6", "1:1,2:1");
        // Going offline before start keeps board 1 out of the board check, so only [2] is found.
        board.send("offline 1"); // cell 1's commands time out
        assertTrue(board.waitFor("board 1 offline", 1000));
        service.start(board.link, boards(1, 1), false);
        assertTrue(events.waitFor("onBoardCheck [2]", 3000));
        // steps of 500 ms: cell 1's seven, then cell 2's door and light on
        service.autoTest(true, 500);
        assertTrue(board.waitFor("board 2 cell 1 door open", 5000));
        assertTrue(board.waitFor("board 2 cell 1 light on", 1000));
        // false ends the run and reports the result at once, which the 100 ms wait below relies
        // on.
        service.autoTest(false, 500);
        // 9 is cell 1's seven steps plus cell 2's door and light.
        assertTrue(events.waitFor("onHardwareTestResult executed 9", 100));
        // Ending the run switches the light that was left on back off.
        assertTrue(board.waitFor("board 2 cell 1 light off", 1000));
        HardwareTestResult result = events.testResult;
        assertEquals(500, result.getCommandDuration());
        assertTrue(result.getEndTimestamp() >= result.getStartTimestamp());
        assertEquals(1, result.getDoorCommandTimeoutCount());
        assertEquals(1, result.getOpenLightCommandTimeoutCount());
        assertEquals(1, result.getCloseLightCommandTimeoutCount());
        assertEquals(1, result.getOpenDisinfectLightCommandTimeoutCount());
        assertEquals(1, result.getCloseDisinfectLightCommandTimeoutCount());
    }

    @Test
    public void logIsWrittenOnlyWhileEnabled() throws Exception {
        BoardStandIn board = start("1:2", 2);
        assertTrue(events.waitFor("onBoardCheck [1]", 3000));
        // Logs are looked up under the base serial service's class name as their tag.
        String tag = SerialPortBaseService.class.getName();
        // No log message with this prefix exists before logging is enabled.
        assertTrue(ShadowLog.getLogsForTag(tag).stream().noneMatch(log -> log.msg.startsWith("接收串口数据")));
        service.setLogEnabled(true);
        service.controlLight(1, true);
        assertTrue(board.waitFor("board 1 cell 1 light on", 1000));
        assertTrue(BoardStandIn.waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith("接收串口数据")), 500));
    }

    @Test
    public void stopClosesThePort() throws Exception {
        BoardStandIn board = start("1:2", 2);
        assertTrue(events.waitFor("onBoardCheck [1]", 3000));
        // The first command shows the port is working before stop.
        service.controlLight(1, true);
        assertTrue(board.waitFor("board 1 cell 1 light on", 1000));
        service.stop();
        service.controlLight(2, true);
        pass(1000);
        // A command after stop never reaches the board.
        assertFalse(board.saw("board 1 cell 2 light on"));
    }

    @Test
    public void startWithoutBoardListReadsTheCellCountsFromTheBoards() throws Exception {
        BoardStandIn board = standIn("v6", "1:3,2:2");
        // events also answers the cell count confirmation.
        service.setOnCellCountConfirmListener(events);
        service.start(board.link, false);
        // Cell counts are read from the boards: 3 + 2 gives 5 cells.
        assertTrue(events.waitFor("onCellCountRead 5 1:3 2:2", 3000));
        assertTrue(events.has("onBoardCheck [1, 2]"));
        // Board 2 cell 2 is cell 5, after board 1's three cells.
        board.send("open 2 2");
        assertTrue(events.waitFor("onDoorStatusChanged 5 DOOR_STATUS_OPENED", 1000));
        assertTrue(BoardStandIn.waitFor(() -> range(1, 5).equals(service.getExistBoardList()), 1000));
        // Cell 4 is board 2 cell 1.
        service.openDoor(4);
        assertTrue(board.waitFor("board 2 cell 1 door open", 1000));
        assertTrue(events.waitFor("onCommandResult 4 true", 1000));
        service.controlLight(3, true);
        assertTrue(board.waitFor("board 1 cell 3 light on", 1000));
    }

    @Test
    public void startTurnOverOpensAndClosesTurnOverDoors() throws Exception {
        // v5 protocol with one cell per board, so board numbers and cell numbers coincide.
        BoardStandIn board = standIn("v5", "1,2");
        service.startTurnOver(board.link, 2, false);
        assertTrue(BoardStandIn.waitFor(() -> range(1, 2).equals(service.getExistBoardList()), 2000));
        service.openDoor(2);
        assertTrue(board.waitFor("board 2 cell 1 door open", 1000));
        assertTrue(events.waitFor("onCommandResult 2 true", 1000));
        assertTrue(events.waitFor("onDoorStatusChanged 2 DOOR_STATUS_OPENED", 1000));
        // Keeps the close more than a second after the open, so it counts as a normal change.
        pass(1100);
        // Here the service closes the door, unlike the hand-closed doors in the other tests.
        service.controlDoor(2, false);
        assertTrue(board.waitFor("board 2 cell 1 door closed", 1000));
        assertTrue(events.waitFor("feedbackDoorClosed 2", 1000));
        assertTrue(events.has("onDoorStatusChanged 2 DOOR_STATUS_CLOSED"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedStartPollsAndSweepsOnlyTheBoardsThatAnswered() throws Exception {
        // v3 protocol with one cell per board.
        BoardStandIn board = standIn("v3", "1,2"); // board 3 does not answer
        // The deprecated overload takes a board count rather than a board list.
        service.start(board.link, 3, false);
        assertTrue(BoardStandIn.waitFor(() -> range(1, 2).equals(service.getExistBoardList()), 2000));
        service.openAllDoor();
        assertTrue(board.waitFor("board 2 cell 1 door open", 2000));
        assertTrue(events.waitFor("onDoorStatusChanged 2 DOOR_STATUS_OPENED", 1000));
        assertTrue(events.has("onDoorStatusChanged 1 DOOR_STATUS_OPENED"));
        pass(2500); // the sweep passes cell 3 and ends
        service.closeAllDoor();
        assertTrue(board.waitFor("board 2 cell 1 door closed", 2000));
        // The close sweep also moves one cell per second.
        long gap = board.time("board 2 cell 1 door closed") - board.time("board 1 cell 1 door closed");
        assertTrue("cell 2 closed " + gap + " ms after cell 1", gap > 850 && gap < 1200);
        assertTrue(events.waitFor("feedbackDoorClosed 2", 1000));
        assertTrue(events.has("feedbackDoorClosed 1"));
        service.controlLight(1, true);
        assertTrue(board.waitFor("board 1 cell 1 light on", 1000));
        pass(1000);
        // The regex matches any event naming cell 3 or board 3, e.g. "onCommandResult 3 true", so
        // none may exist.
        for (String event : events.lines) {
            assertFalse(event, event.matches(".* (3 .*|board 3 .*)"));
        }
    }

    @Test
    public void supportedSerialPortsAreTheTtySDevices() {
        Set<String> devices = new HashSet<>();
        // The host's own /dev entries starting with ttyS.
        for (String name : new File("/dev").list((dir, name) -> name.startsWith("ttyS"))) {
            devices.add("/dev/" + name);
        }
        // Compared as sets, so order and duplicates do not matter.
        assertEquals(devices, new HashSet<>(HardwareControlService.getSupportSerialPort()));
    }

    @Test
    public void deviceNameComesFromDeviceInfoOrASavedUuid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(HardwareControlService.getDeviceName(context)); // no DeviceName and no ANDROID_ID

        // With an ANDROID_ID set, the name falls back to a UUID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a0c3e9d");
        String uuid = HardwareControlService.getDeviceName(context);
        // The round trip through UUID.fromString proves a canonical UUID string.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Changing the id afterwards keeps the first name, so that UUID is stored and reused.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "77e01b2f");
        assertEquals(uuid, HardwareControlService.getDeviceName(context));

        // The device info file sits in the device folder of external storage.
        File deviceInfo = new File(Environment.getExternalStorageDirectory(), "device/deviceInfo.txt");
        // A DeviceName in the file takes precedence over the stored UUID.
        Files.write(deviceInfo.toPath(), "{\"DeviceName\":\"cabinet-7\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("cabinet-7", HardwareControlService.getDeviceName(context));
        // Unreadable JSON falls back to a UUID rather than failing.
        Files.write(deviceInfo.toPath(), "{\"DeviceName\":".getBytes(StandardCharsets.UTF_8)); // cut short
        String name = HardwareControlService.getDeviceName(context);
        assertEquals(name, UUID.fromString(name).toString());
    }
}
