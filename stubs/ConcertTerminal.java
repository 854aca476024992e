// Stand-in for a Concert V3 card terminal, which this machine lacks (not the real device). It
// listens on localhost, reads each Concert V3 message as key(2) + length(3) + value fields (BA has a
// one-character value and ends the message; a pause of 300 ms ends one without it) and answers one
// line: AE=10 (accepted) and AK, a Base64 ticket that states the amount (CB) and currency code (CE)
// it was sent.
// Run: java stubs/ConcertTerminal.java <port>   (port 0 picks a free one; the port is printed)
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConcertTerminal {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Concert stand-in listening on " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    Map<String, String> fields = readMessage(socket);
                    if (fields.isEmpty()) continue;
                    System.out.println("Message: " + fields);
                    String ticket = "TICKET CB\nMontant (centimes) : " + fields.getOrDefault("CB", "")
                        + "\nDevise : " + fields.getOrDefault("CE", "") + "\n";
                    String ak = Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8));
                    String reply = field("AE", "10") + field("AK", ak) + "\n";
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                    System.out.print("Reply: " + reply);
                } catch (Exception e) {
                    System.out.println("Connection error: " + e);
                }
            }
        }
    }

    private static String field(String key, String value) {
        return key + String.format("%03d", value.length()) + value;
    }

    private static Map<String, String> readMessage(Socket socket) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        InputStream in = socket.getInputStream();
        while (true) {
            String key;
            try {
                key = read(in, 2);
            } catch (SocketTimeoutException e) {
                return fields;
            }
            if (key == null) return fields;
            if (key.equals("BA")) {
                fields.put(key, read(in, 1));
                return fields;
            }
            String length = read(in, 3);
            String value = length == null ? null : read(in, Integer.parseInt(length));
            if (value == null) return fields;
            fields.put(key, value);
            socket.setSoTimeout(300);
        }
    }

    // Reads exactly count bytes; null when the peer closes first.
    private static String read(InputStream in, int count) throws Exception {
        byte[] bytes = in.readNBytes(count);
        return bytes.length < count ? null : new String(bytes, StandardCharsets.US_ASCII);
    }
}
