#!/usr/bin/env python3
"""Stand-in for the cabinet's control boards (a device), answering Modbus RTU frames on a pseudo-terminal.

    python3 stubs/board.py LINK PROTOCOL BOARDS

LINK is made a symlink to the far end of the pseudo-terminal; the service opens it as its serial device.
PROTOCOL is v6, v5 or v3 (the frames of SerialPortServiceV6, V5 and V3). BOARDS is board:cells,...
(e.g. 1:4,2:6) for v6, the physical cells of each board, and board,... (e.g. 1,2,3) for v5 and v3,
one cell a board. Prints "ready", then a line per change of board state. Reads lines on stdin:
"open B C" / "close B C" (a person moves a door), "offline B" / "online B" (a board stops or starts
answering); ends at the end of stdin. Frames with a bad CRC, or to a board not held or offline, get
no answer.
"""
import os
import select
import sys
import tty

# v6 writes: register -> (output, on); the value written is the cell
V6_OUTPUTS = {1: ("light", True), 6: ("light", False), 2: ("disinfect", True), 7: ("disinfect", False),
              3: ("indicator", True), 4: ("indicator", False), 8: ("heating", True), 9: ("heating", False)}
# v3 and v5 writes: register -> output; the value is 1 on, 0 off
V3_OUTPUTS = {1: "light", 2: "disinfect", 3: "indicator", 4: "heating"}
# door register 5: value -> door state
V3_DOOR = {1: "open", 0: "closed"}
V5_DOOR = {2: "open", 1: "closed", 0: "stopped"}


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def with_crc(data):
    crc = crc16(data)
    return bytes(data) + bytes([crc & 0xFF, crc >> 8])


class Board:
    def __init__(self, number, cells):
        self.number = number
        self.cells = cells  # physical cells
        self.cell_count = cells  # v6 register 0x012d, written through 0x0a
        self.online = True
        self.doors = {cell: "closed" for cell in range(1, cells + 1)}
        self.outputs = {}

    def set_door(self, cell, state):
        if cell in self.doors and self.doors[cell] != state:
            self.doors[cell] = state
            say(f"board {self.number} cell {cell} door {state}")

    def set_output(self, cell, name, on):
        if cell in self.doors and self.outputs.get((cell, name), False) != on:
            self.outputs[(cell, name)] = on
            say(f"board {self.number} cell {cell} {name} {'on' if on else 'off'}")

    def register(self, protocol, address):
        if protocol == "v6":
            if address == 0x012D:
                return self.cell_count
            cell, field = address // 3 + 1, address % 3
            if field == 0:
                return cell if cell <= self.cells else 0
            return (0 if self.doors.get(cell) == "open" else 1) if field == 1 else 0
        door = self.doors[1]
        if address == 0:
            return 1  # the board is there
        if protocol == "v5" and address in (1, 2):
            return int(door == ("open" if address == 1 else "closed"))
        return (0 if door == "open" else 1) if address == 1 else 0  # v3: door, then no item at 2

    def write(self, protocol, address, value):
        if protocol == "v6":
            if address == 0x0A:
                if self.cell_count != value:
                    self.cell_count = value
                    say(f"board {self.number} cells {value}")
            elif address == 5:
                self.set_door(value, "open")
            elif address in V6_OUTPUTS:
                self.set_output(value, *V6_OUTPUTS[address])
        elif address == 5:
            doors = V5_DOOR if protocol == "v5" else V3_DOOR
            if value in doors:
                self.set_door(1, doors[value])
        elif address in V3_OUTPUTS:
            self.set_output(1, V3_OUTPUTS[address], value != 0)

    def answer(self, protocol, frame):
        address = frame[2] << 8 | frame[3]
        value = frame[4] << 8 | frame[5]
        if frame[1] == 6:
            self.write(protocol, address, value)
            return bytes(frame)
        data = bytearray([self.number, 3, value * 2])
        for register in range(address, address + value):
            data += self.register(protocol, register).to_bytes(2, "big")
        return with_crc(data)


def say(line):
    print(line, flush=True)


def command(boards, line):
    words = line.split()
    if len(words) < 2 or not words[1].isdigit() or int(words[1]) not in boards:
        return
    board = boards[int(words[1])]
    if words[0] in ("open", "close") and len(words) == 3 and words[2].isdigit():
        board.set_door(int(words[2]), "open" if words[0] == "open" else "closed")
    elif words[0] in ("offline", "online") and board.online != (words[0] == "online"):
        board.online = words[0] == "online"
        say(f"board {board.number} {words[0]}")


def main():
    link, protocol, spec = sys.argv[1:4]
    if protocol not in ("v6", "v5", "v3"):
        sys.exit("PROTOCOL is v6, v5 or v3")
    boards = {}
    for item in filter(None, spec.split(",")):
        number, _, cells = item.partition(":")
        boards[int(number)] = Board(int(number), int(cells) if protocol == "v6" else 1)

    master, slave = os.openpty()
    tty.setraw(slave)  # the slave stays open here, so the line lives while the service reopens it
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    say("ready")

    received, typed = bytearray(), b""
    try:
        while True:
            readable, _, _ = select.select([master, 0], [], [])
            if 0 in readable:
                chunk = os.read(0, 1024)
                if not chunk:
                    break
                *lines, typed = (typed + chunk).split(b"\n")
                for line in lines:
                    command(boards, line.decode())
            if master in readable:
                received += os.read(master, 1024)
                while len(received) >= 8:
                    frame = received[:8]
                    if crc16(frame[:6]) != (frame[6] | frame[7] << 8) or frame[1] not in (3, 6):
                        del received[0]  # out of step: look for a frame one byte further on
                        continue
                    del received[:8]
                    board = boards.get(frame[0])
                    if board is not None and board.online:
                        os.write(master, board.answer(protocol, frame))
    finally:
        if os.path.islink(link):
            os.remove(link)


if __name__ == "__main__":
    main()
