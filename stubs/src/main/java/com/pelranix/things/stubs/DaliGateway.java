package com.pelranix.things.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DALI gateway stand-in (no DALI bus or gateway can be had here): emulates LED ballasts at the short
 * addresses given on the command line, on the TCP port in DALI_GATEWAY_PORT (5123 by default).
 * A request is a DALI forward frame of two bytes (address byte, data byte); the answer is two
 * bytes: 1 and the backward frame, or 0 and 0 when the bus stays silent.
 */
public class DaliGateway {

    private static final int QUERY_CONTROL_GEAR_PRESENT = 0x91;
    private static final int QUERY_DEVICE_TYPE = 0x99;
    private static final int QUERY_ACTUAL_LEVEL = 0xA0;
    private static final int YES = 0xFF;
    private static final int MASK = 0xFF;
    private static final int LED_DEVICE_TYPE = 6;

    // Actual level of each emulated ballast, by short address
    private final Map<Integer, Integer> levels = new ConcurrentHashMap<>();

    public DaliGateway(int... shortAddresses) {
        for (int address : shortAddresses) {
            levels.put(address, 254);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("DALI_GATEWAY_PORT", "5123"));
        int[] addresses = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            addresses[i] = Integer.parseInt(args[i]);
        }
        new DaliGateway(addresses).serve(new ServerSocket(port));
        System.out.println("DALI gateway stand-in on port " + port + ", ballasts " + String.join(" ", args));
    }

    public void serve(ServerSocket serverSocket) {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> answer(socket), "dali-bus").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "dali-gateway").start();
    }

    private void answer(Socket socket) {
        try (Socket bus = socket) {
            DataInputStream in = new DataInputStream(bus.getInputStream());
            OutputStream out = bus.getOutputStream();
            while (true) {
                Integer backwardFrame = forwardFrame(in.readUnsignedByte(), in.readUnsignedByte());
                out.write(backwardFrame == null ? new byte[]{0, 0} : new byte[]{1, backwardFrame.byteValue()});
            }
        } catch (IOException e) {
            // the script closed the connection
        }
    }

    /**
     * Short addresses alone (0AAAAAAS): S=0 is direct arc power, S=1 a command or query.
     */
    private Integer forwardFrame(int address, int data) {
        int shortAddress = address >> 1;
        if ((address & 0x80) != 0 || !levels.containsKey(shortAddress)) {
            return null;
        }
        if ((address & 1) == 0) {
            if (data != MASK) {
                levels.put(shortAddress, data);
            }
            return null;
        }
        switch (data) {
            case QUERY_CONTROL_GEAR_PRESENT:
                return YES;
            case QUERY_DEVICE_TYPE:
                return LED_DEVICE_TYPE;
            case QUERY_ACTUAL_LEVEL:
                return levels.get(shortAddress);
            default:
                return null;
        }
    }
}
