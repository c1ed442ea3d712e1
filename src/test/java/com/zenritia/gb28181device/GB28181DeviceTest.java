package com.zenritia.gb28181device;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class GB28181DeviceTest {
    private static int start(String localIp) {
        return GB28181Device.start(localIp, 0, "device", "pwd", null, null, null, null, null, 0, 3600, 0, 0, 16000, 20);
    }

    @After
    public void stop() {
        GB28181Device.stop();
    }

    @Test
    public void startsOnlyOnAnIpv4AddressAndAgainAfterStop() {
        assertEquals(-1, start(""));
        assertEquals(1, start("127.0.0.1"));
        assertEquals(-1, start("127.0.0.1"));
        GB28181Device.stop();
        assertEquals(1, start("127.0.0.1"));
    }
}
