package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the wire device on the USB-tethered network. It answers the 3-byte lookup "0:3" on
 * UDP port 63630 with a reply from port 63630 whose first NUL-separated field holds type=wire.
 * Its settings page is the device's own: Robolectric's WebView loads nothing. Tests run it in the
 * device's network namespace (src/test/netns/bin/java); it prints "ready" once it listens.
 */
public class WireDevice {
    public static void main(String[] args) throws Exception {
        byte[] reply = "type=wire\0name=Mirawire\0".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket(63630)) {
            System.out.println("ready");
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket lookup = new DatagramPacket(buffer, buffer.length);
                socket.receive(lookup);
                String text = new String(lookup.getData(), 0, lookup.getLength(), StandardCharsets.US_ASCII);
                if (text.equals("0:3")) {
                    socket.send(new DatagramPacket(reply, reply.length, lookup.getSocketAddress()));
                }
            }
        }
    }
}
