/*
 * Tests ProjectorFinder over real UDP on loopback: which replies count as a found device, whether
 * a search after a timed-out one times out again, and how LookupSender spaces its resends. The
 * listener records found addresses and counts timeouts.
 */
package com.teltetix.mirawire.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProjectorFinderTest {
    /**
     * Copy-on-write because the finder's receive thread adds to it while the test thread reads it.
     */
    private final List<String> found = new CopyOnWriteArrayList<>();
    private int timeouts;
    private final ProjectorFinder finder = new ProjectorFinder(new ProjectorListener() {
        @Override
        public void onWireFound(String ip) {
            found.add(ip);
        }

        @Override
        public void onSearchTimeout() {
            timeouts++;
        }
    });

    private static void reply(String from, int port, String text) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            // Address reuse lets the reply bind port 63630 on another loopback address while the
            // finder holds that port.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(from, port));
            byte[] data = text.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 63630));
        }
    }

    @Test
    public void onlyAReplyFromPort63630WithTypeWireInItsFirstFieldCounts() throws Exception {
        finder.search();
        // Only the third reply counts. The first comes from port 5000, the second's first
        // NUL-ended field names projector, and the third's first field holds type=wire.
        reply("127.0.0.2", 5000, "type=wire\0");
        reply("127.0.0.3", 63630, "type=projector\0type=wire\0");
        reply("127.0.0.4", 63630, "name=Mirawire;type=wire\0version=1\0");
        for (int i = 0; i < 100 && found.isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of("127.0.0.4"), found);
    }

    @Test
    public void aSearchAfterAnEndedOneTimesOutToo() {
        for (int search = 1; search <= 2; search++) {
            finder.search();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(search, timeouts);
        }
    }

    @Test
    public void resendIntervalGrowsByASecondUpToSix() throws Exception {
        // The socket and searching flag are set by hand, so each run() is driven by the test, not
        // by a search.
        finder.socket = new DatagramSocket();
        finder.searching = true;
        LookupSender sender = new LookupSender(finder);
        for (long expected : new long[]{1, 2, 3, 4, 5, 6, 6}) {
            sender.run();
            // The delay of the task each run() schedules. It is 1 s after the first run, a second
            // longer per run, and held at 6 s from the sixth run on.
            long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertEquals(expected * 1000, delay);
        }
        finder.stop();
    }
}
