package com.selrebex.moments.ntp;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Makes a query request to an NTP time server.
 */
public class NtpClient
{
    long correctedTime;
    long syncElapsedRealtime;
    private long roundTripDelay;

    public final boolean queryServer(String host, int timeout)
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress inetAddress = InetAddress.getByName(host);
            // NTP packets without extensions are 48 bytes. First byte 0x1B means leap indicator 0,
            // version 3, client mode.
            byte[] buf = new byte[48];
            DatagramPacket packet =
                    new DatagramPacket(buf, buf.length, inetAddress, 123);

            // NTP request header
            buf[0] = 0x1B;

            // Record the current time before sending the packet
            long requestTime = System.currentTimeMillis();
            // Elapsed realtime measures the round trip, so a wall-clock change during the exchange
            // does not skew it.
            long requestTicks = SystemClock.elapsedRealtime();
            long wholeSeconds = requestTime / 1000;
            // 2208988800 is the number of seconds from the NTP epoch to the Unix epoch.
            long ntpSeconds = wholeSeconds + 2208988800L;
            // The transmit timestamp sits in bytes 40–47 as big-endian seconds followed by a
            // fraction. The server echoes it back as the originate timestamp at offset 24.
            buf[40] = (byte) (ntpSeconds >> 24);
            buf[41] = (byte) (ntpSeconds >> 16);
            buf[42] = (byte) (ntpSeconds >> 8);
            buf[43] = (byte) (ntpSeconds >> 0);
            // Milliseconds become a 32-bit binary fraction, e.g. 500 ms gives 0x80000000. Only its
            // upper three bytes are written.
            long fraction = ((requestTime - wholeSeconds * 1000) * 0x100000000L) / 1000;
            buf[44] = (byte) (fraction >> 24);
            buf[45] = (byte) (fraction >> 16);
            buf[46] = (byte) (fraction >> 8);

            // Randomize the lowest byte of the transmit timestamp
            buf[47] = (byte) (Math.random() * 255.0);
            long sentFraction = readUInt32(buf, 44);

            socket.send(packet);

            // Get response
            packet = new DatagramPacket(buf, buf.length);
            // The reply overwrites buf, so from here on the offsets refer to the server's packet.
            socket.receive(packet);

            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            // Only a synchronized server's reply to this request counts: server or broadcast mode,
            // stratum 1 to 15, a transmit time, and the request's transmit timestamp echoed back.
            int mode = buf[0] & 0x7;
            int stratum = buf[1] & 0xff;
            if ((mode != 4 && mode != 5) || stratum < 1 || stratum > 15
                    || (readUInt32(buf, 40) == 0 && readUInt32(buf, 44) == 0)
                    || readUInt32(buf, 24) != (ntpSeconds & 0xFFFFFFFFL) || readUInt32(buf, 28) != sentFraction)
            {
                return false;
            }

            // Extract the results
            long originateTime = readNtpTimeMillis(buf, 24);
            long receiveTime = readNtpTimeMillis(buf, 32);
            long transmitTime = readNtpTimeMillis(buf, 40);
            // The offset is ((T2-T1)+(T3-T4))/2. For example, T1=1000, T2=1600, T3=1610 and
            // T4=1020 give (600+590)/2 = 595 ms.
            long clockOffset =
                    ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            correctedTime = responseTime + clockOffset;
            syncElapsedRealtime = responseTicks;
            roundTripDelay =
                    (responseTicks - requestTicks) - (transmitTime - receiveTime);
        }
        catch (Exception e)
        {
            // Any timeout, lookup or I/O failure returns false and leaves correctedTime and
            // syncElapsedRealtime unchanged.
            return false;
        }
        finally
        {
            if (socket != null) socket.close();
        }
        return true;
    }

    /**
     * Reads an unsigned 32 bit big endian number at the given offset.
     */
    private static long readUInt32(byte[] buf, int offset)
    {
        int i = buf[offset];
        // This maps a negative byte to its unsigned value, e.g. -1 becomes 127+128 = 255.
        long m0 = (i < 0) ? (i & 0x7f) + 128 : i;
        i = buf[offset + 1];
        long m1 = (i < 0) ? (i & 0x7f) + 128 : i;
        i = buf[offset + 2];
        long m2 = (i < 0) ? (i & 0x7f) + 128 : i;
        i = buf[offset + 3];
        long m3 = (i < 0) ? (i & 0x7f) + 128 : i;
        return (m0 << 24) + (m1 << 16) + (m2 << 8) + m3;
    }

    /**
     * Reads the NTP time in Unix epoch format starting at the given offset.
     * Returns milliseconds since January 1, 1970.
     */
    private static long readNtpTimeMillis(byte[] buf, int offset)
    {
        // The fraction is scaled to milliseconds, e.g. 0x80000000 gives 500 ms.
        long seconds = readUInt32(buf, offset);
        long fraction = readUInt32(buf, offset + 4);
        // Subtract the 2208988800 seconds between the NTP epoch
        // and the Unix epoch.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }
}
