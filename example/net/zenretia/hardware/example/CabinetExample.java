package net.zenretia.hardware.example;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zenretia.hardware.BoardStandIn;
import net.zenretia.hardware.HardwareControlService;
import net.zenretia.hardware.model.BoardInfo;
import net.zenretia.hardware.model.CellStatus;

/**
 * The app's part, run by `mvn -Pexample test` under Robolectric against stubs/board.py: a cabinet
 * of two boards of four cells, door 6 opened and its light switched on, then closed by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetExample {

    @Test
    public void run() throws Exception {
        try (BoardStandIn board = new BoardStandIn("v6", "1:4,2:4")) {
            List<BoardInfo> boards = BoardStandIn.boards(4, 4); // boards 1 and 2, four cells each
            BoardStandIn.Events events = new BoardStandIn.Events(true); // prints every callback
            HardwareControlService service = HardwareControlService.getInstance();
            service.setOnHardwareEventListener(events);
            System.out.println("start: " + service.start(board.link, boards, false));
            events.waitFor("onBoardCheck [1, 2]", 5000);

            System.out.println("openDoor(6): request " + service.openDoor(6));
            System.out.println("controlLight(6, true): request " + service.controlLight(6, true));
            BoardStandIn.pass(1500);
            board.send("close 2 2"); // a person closes door 6 (board 2, cell 2)
            events.waitFor("feedbackDoorClosed 6", 5000);

            for (CellStatus cellStatus : service.getCellStatusList()) {
                System.out.println("cell " + cellStatus.getCellNo() + " door " + (cellStatus.getDoorStatus() == 1 ? "open" : "closed"));
            }
            System.out.println("board stand-in: " + board.lines);
            service.stop();
        }
    }
}
