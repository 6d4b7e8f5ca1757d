"""DALI bus access through a DALI gateway reached over TCP.

The gateway is at the host and port that the scripts are given. A forward frame
is sent as two bytes (address byte, data byte); the gateway answers two bytes: 1 and the backward
frame, or 0 and 0 when no control gear answered.
"""
import socket

# Commands (IEC 62386-102)
QUERY_CONTROL_GEAR_PRESENT = 0x91
QUERY_DEVICE_TYPE = 0x99
QUERY_ACTUAL_LEVEL = 0xA0
YES = 0xFF


class Bus:
    def __init__(self, host, port):
        self.sock = socket.create_connection((host, int(port)), timeout=5)

    def send(self, address_byte, data_byte):
        """Sends a forward frame; returns the backward frame, or None."""
        self.sock.sendall(bytes([address_byte, data_byte]))
        answer = b""
        while len(answer) < 2:
            chunk = self.sock.recv(2 - len(answer))
            if not chunk:
                raise IOError("DALI gateway closed the connection")
            answer += chunk
        return answer[1] if answer[0] else None

    def query(self, short_address, command):
        """Sends a command to a short address (0AAAAAA1)."""
        return self.send((short_address << 1) | 1, command)

    def direct_arc_power(self, short_address, level):
        """Sets the arc power level of a short address (0AAAAAA0)."""
        self.send(short_address << 1, level)

    def close(self):
        self.sock.close()
