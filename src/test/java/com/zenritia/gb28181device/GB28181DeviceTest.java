/*
 * Tests the device API against a loopback UDP socket playing the server. setUp records each event
 * state, the last call id and incoming audio. tearDown stops the device so each test starts fresh.
 * The tests cover when start succeeds, the order of call events, call details until stop, and RTP
 * media in both directions.
 */
package com.zenritia.gb28181device;

import static com.zenritia.gb28181device.GB28181Device.*;
import static org.junit.Assert.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class GB28181DeviceTest {
    /**
     * Kept in arrival order so whole event sequences can be compared.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * A blocking queue lets the test thread wait for audio with a timeout.
     */
    private final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<>();
    private int callId;
    private DatagramSocket peer;
    /**
     * Set by payload from the packet's source, so replies reach the device's RTP port.
     */
    private SocketAddress device;

    @Before
    public void setUp() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that gets nothing fails with a timeout instead of hanging the test.
        peer.setSoTimeout(5000);
        setCallback(new Callback() {
            public void notifyCallback(int state, int call_id) {
                events.add(state);
                callId = call_id;
            }

            public void audioCallback(int call_id, int type, int size, int frameno, byte[] data, int dsize) {
                audio.add(data);
            }
        });
        setNotifyCallback();
        setAudioCallback();
    }

    @After
    public void tearDown() {
        stop();
        peer.close();
    }

    /**
     * Fixed device settings with the peer socket as server; only local IP and server password
     * vary.
     */
    private int start(String localIp, String serverPwd) {
        return GB28181Device.start(localIp, 0, "device", "pwd", "34020000001320000001", "3402000000", "127.0.0.1",
                String.valueOf(peer.getLocalPort()), serverPwd, 0, 3600, 0, 0, 16000, 20);
    }

    /**
     * Receives one packet, keeps its sender, checks the payload type and returns the bytes after
     * the 12-byte header.
     */
    private byte[] payload(int type) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        device = packet.getSocketAddress();
        assertEquals(type, packet.getData()[1] & 0x7f);
        return Arrays.copyOfRange(packet.getData(), 12, packet.getLength());
    }

    @Test
    public void startsOnceOnAnIpv4AddressAndCallsOnlyWhenRegistered() {
        // Empty IP fails. A null password starts but registration fails. A second start while
        // running fails. After stop, start works again.
        assertEquals(-1, start("", "pwd"));
        assertEquals(1, start("127.0.0.1", null));
        assertEquals(-1, start("127.0.0.1", "pwd"));
        assertEquals(Arrays.asList(PUEVT_REGING, PUEVT_REG_FAIL), events);
        stop();
        assertEquals(1, start("127.0.0.1", "pwd"));
    }

    @Test
    public void callReportsItsEventsAndAnswersForItsIdUntilStop() {
        start("127.0.0.1", "pwd");
        // All four events arrive before start returns.
        assertEquals(Arrays.asList(PUEVT_REGING, PUEVT_REG_PASS, PUEVT_CALL_OUT, PUEVT_CONNECT), events);
        assertEquals("device", getLocalName(callId));
        assertEquals("34020000001320000001", getRemoteName(callId));
        assertEquals("GB28181", getCallType(callId));
        assertEquals(PUEVT_CONNECT, getCallState(callId));
        stop();
        // Stop adds the hangup as the fifth event, after which the id resolves to nothing.
        assertEquals(PUEVT_HANGUP, (int) events.get(4));
        assertNull(getLocalName(callId));
        assertEquals(PUEVT_NULL, getCallState(callId));
    }

    @Test
    public void mediaReachesThePeerAsRtpAndAudioComesBack() throws Exception {
        start("127.0.0.1", "pwd");
        sendAudioData(callId, new byte[] {1, 2, 3, 4}, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, payload(8));
        sendVideoData(callId, new byte[] {5, 6}, 2);
        assertArrayEquals(new byte[] {5, 6}, payload(96));
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; type 8, sequence 1, zero
        // timestamp and SSRC, then one payload byte.
        peer.send(new DatagramPacket(new byte[] {(byte) 0x80, 8, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 7}, 13, device));
        assertArrayEquals(new byte[] {7}, audio.poll(5, TimeUnit.SECONDS));
    }
}
