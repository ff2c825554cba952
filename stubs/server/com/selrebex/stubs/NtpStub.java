// Stand-in NTP server (see README), run on this machine: it answers NtpClient's requests with this
// machine's clock, moved by a given offset. Run it alone (port 123 needs root) with
//   java stubs/server/com/selrebex/stubs/NtpStub.java [OFFSET_MILLIS]
package com.selrebex.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NtpStub implements Runnable {
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;

    public NtpStub(int port, long offsetMillis) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        this.offsetMillis = offsetMillis;
        Thread thread = new Thread(this, "NtpStub");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMillis;
                // The client's transmit time comes back as the originate time.
                System.arraycopy(buf, 40, buf, 24, 8);
                buf[0] = 0x1C; // leap indicator 0, version 3, server mode
                buf[1] = 1;    // stratum 1
                writeTime(buf, 32, received);
                writeTime(buf, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(buf, buf.length, packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeTime(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        new NtpStub(123, args.length > 0 ? Long.parseLong(args[0]) : 0);
        System.out.println("NTP stand-in on 127.0.0.1:123");
        Thread.currentThread().join();
    }
}
