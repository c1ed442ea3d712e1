/*
 * Runs a device call against a loopback UDP socket acting as the peer. Callbacks record the call
 * id, start registers and connects, and one audio frame and one video frame go out as RTP. The
 * socket reads both packets and echoes the first one back, which the device reports through the
 * audio callback before the program stops.
 */
import static com.zenritia.gb28181device.GB28181Device.*;

import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;

/** Calls a peer on 127.0.0.1, sends it a call's audio and video, and gets the audio back. */
public class Example {
    /**
     * Written by notifyCallback and read by main after start returns; the test finds start's
     * events already delivered by then.
     */
    static int callId;

    public static void main(String[] args) throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        CountDownLatch back = new CountDownLatch(1);
        setCallback(new Callback() {
            public void notifyCallback(int state, int call_id) {
                System.out.println("event " + state + ", call " + call_id);
                callId = call_id;
            }

            public void audioCallback(int call_id, int type, int size, int frameno, byte[] data, int dsize) {
                System.out.println("audio back: " + Arrays.toString(data));
                back.countDown();
            }
        });
        setNotifyCallback();
        setAudioCallback();
        // The test expects -1 for an empty local IP, so this call only prints the failure, and the
        // next start can still succeed.
        System.out.println("start on \"\": " + start("", 0, "device", "pwd", null, null, null, null,
                null, 0, 3600, 0, 0, 16000, 20));
        start("127.0.0.1", 0, "device", "pwd", "34020000001320000001", "3402000000", "127.0.0.1",
                String.valueOf(peer.getLocalPort()), "peerpwd", 0, 3600, 0, 0, 16000, 20);
        System.out.println(getLocalName(callId) + " -> " + getRemoteName(callId) + ", "
                + getCallType(callId) + ", state " + getCallState(callId));
        // The size argument limits what is sent: the test passes four bytes with size 3, and the
        // peer gets only the first three.
        sendAudioData(callId, new byte[] {1, 2, 3}, 3);
        sendVideoData(callId, new byte[] {4, 5, 6, 7}, 4);
        for (int i = 0; i < 2; i++) {
            DatagramPacket got = new DatagramPacket(new byte[2048], 2048);
            peer.receive(got);
            // Byte 1 of an RTP header holds the marker bit and the 7-bit payload type, and the
            // fixed header is 12 bytes; the test expects type 8 for audio and 96 for video.
            System.out.println("peer got payload type " + (got.getData()[1] & 0x7f) + ": "
                    + Arrays.toString(Arrays.copyOfRange(got.getData(), 12, got.getLength())));
            // Only the first packet is echoed, to the address it came from, so the device receives
            // RTP it can pass to audioCallback.
            if (i == 0) peer.send(got);
        }
        // Waits at most 5 seconds, then stops either way.
        back.await(5, TimeUnit.SECONDS);
        stop();
        peer.close();
    }
}
