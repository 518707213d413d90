/*
 * Runs the V3, V5 and V6 serial port services against a simulated board, with the test class
 * itself as the listener. Each callback records what arrives: data replies with the threads that
 * delivered them, and cell counts read at startup. reply() then polls until a returned request
 * shows up among the replies. Every test assigns both board and service before anything can fail,
 * because tearDown stops and closes them.
 */
package net.zenretia.hardware.service;

import static net.zenretia.hardware.BoardStandIn.boards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zenretia.hardware.BoardStandIn;
import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.DoorStatus;
import net.zenretia.hardware.model.ErrorCode;

/**
 * The serial port services as an app uses them directly, against stubs/board.py.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortServiceTest implements OnSerialPortReceiveDataListener {
    /**
     * Callbacks append here while reply() polls it with contains, so the list must tolerate reads
     * during concurrent adds.
     */
    private final List<SerialPortRequestData> replies = new CopyOnWriteArrayList<>();
    private final Set<Thread> replyThreads = new HashSet<>();
    /**
     * Written by the onCellCountRead callback and polled by the waitFor lambda, so volatile makes
     * the write visible to the poller.
     */
    private volatile List<BoardInfo> boardsRead;
    private BoardStandIn board;
    private SerialPortService service;

    @After
    public void tearDown() throws Exception {
        service.stop();
        board.close();
    }

    @Override
    public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
        // The thread is recorded before the reply is added, so once reply() sees the request its
        // thread is already in the set.
        replyThreads.add(Thread.currentThread());
        replies.add(serialPortRequestData);
    }

    @Override
    public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
    }

    @Override
    public void onBoardChecked(List<Integer> existBoardNumberList) {
    }

    @Override
    public void onCellCountRead(List<BoardInfo> boardInfoList) {
        boardsRead = boardInfoList;
    }

    /** the request once its reply has come */
    private SerialPortRequestData reply(SerialPortRequestData request) {
        // A reply is recognised when the request object the service returned turns up (by equals)
        // in replies; the test fails if that takes more than 2000 ms.
        assertTrue(BoardStandIn.waitFor(() -> replies.contains(request), 2000));
        return request;
    }

    @Test
    public void v6ReadDoorStatusReadsTheCellsOwnRegisters() throws Exception {
        board = new BoardStandIn("v6", "1:4");
        // Cell 1's door is opened on the board before the service starts, so reading cell 2 must
        // give CLOSED and reading cell 1 must give OPENED.
        board.send("open 1 1");
        assertTrue(board.waitFor("board 1 cell 1 door open", 1000));
        service = new SerialPortServiceV6(this, board.link, 115200, boards(4), true, false, 300000);
        SerialPortRequestData request = reply(service.readDoorStatus(1, 2));
        assertEquals(1, request.getDoorStatusCount());
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, request.getDoorStatusList()[0]);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, reply(service.readDoorStatus(1, 1)).getDoorStatusList()[0]);
    }

    @Test
    public void v6ReadBoardCellCountReadsCountsAbove127() throws Exception {
        // 200 cells does not fit a signed byte, which would read it as 200 - 256 = -56; board 2
        // with 2 cells checks that the second entry is kept apart.
        board = new BoardStandIn("v6", "1:200,2:2");
        service = new SerialPortServiceV6(this, board.link, 115200, null, true, true, 300000);
        // Nothing is requested here: the service reports the counts through onCellCountRead on its
        // own after construction.
        assertTrue(BoardStandIn.waitFor(() -> boardsRead != null, 2000));
        assertEquals(2, boardsRead.size());
        assertEquals(200, boardsRead.get(0).getCellCount());
        assertEquals(2, boardsRead.get(1).getCellCount());
    }

    @Test
    public void v3ReadObjectStatusGetsItsReply() throws Exception {
        board = new BoardStandIn("v3", "1");
        service = new SerialPortServiceV3(this, board.link, 115200, boards(1), true, 300000);
        SerialPortRequestData request = reply(service.readObjectStatus(1, 1));
        assertEquals(SerialPortCommand.COMMAND_READ_OBJECT_STATUS, request.getCommand());
        assertTrue(request.isSuccess());
        assertEquals(1, request.getReceiveData()[0]); // from board 1
        assertEquals(0, request.getReceiveData()[4]); // no item
        // reported early, but on the main Looper's thread like every other callback
        assertEquals(Set.of(Looper.getMainLooper().getThread()), replyThreads);
    }

    @Test
    public void v5StopTurnOverDoorLeavesTheDoorBetween() throws Exception {
        board = new BoardStandIn("v5", "1");
        SerialPortServiceV5 turnOver = new SerialPortServiceV5(this, board.link, 115200, boards(1), 300000);
        service = turnOver;
        turnOver.controlFrontDoor(1, 1, true);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, reply(turnOver.readDoorStatus(1, 1)).getDoorStatusList()[0]);
        // Stopping the door while it is moving leaves it neither open nor closed, which the next
        // read reports as EXECUTING.
        turnOver.stopTurnOverDoor(1, 1);
        assertTrue(board.waitFor("board 1 cell 1 door stopped", 1000));
        assertEquals(DoorStatus.DOOR_STATUS_EXECUTING, reply(turnOver.readDoorStatus(1, 1)).getDoorStatusList()[0]);
    }

    private static Set<Thread> readThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose class is the nested ReadThread of SerialPortUtils, matched by
        // name.
        threads.removeIf(thread -> !thread.getClass().getName().endsWith("SerialPortUtils$ReadThread"));
        return threads;
    }

    @Test
    public void theReaderThreadEndsWhenTheDeviceGoesAway() throws Exception {
        // Reader threads still running from earlier tests are taken away, so only the one this
        // service starts is counted.
        Set<Thread> before = readThreads();
        board = new BoardStandIn("v6", "1:1");
        service = new SerialPortServiceV6(this, board.link, 115200, boards(1), true, false, 300000);
        Set<Thread> reader = readThreads();
        reader.removeAll(before);
        assertEquals(1, reader.size());
        board.close();
        Thread thread = reader.iterator().next();
        // Waits at most 2000 ms for the reader to end once its device has been closed.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
