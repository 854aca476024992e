// Stand-in for a Planet card terminal, which this machine lacks (not the real device). It listens on
// localhost and answers each XML request with one accepted response that carries the request's
// RequesterTransRefNum, Amount and Currency.
// Run: java stubs/PlanetTerminal.java <port>   (port 0 picks a free one; the port is printed)
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlanetTerminal {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1236;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Planet stand-in listening on " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    String request = readRequest(socket.getInputStream());
                    if (request == null) continue;
                    System.out.println("Request:\n" + request);
                    String response = "<Response Type=\"EftSettlementEmv\" RequesterTransRefNum=\""
                        + find(request, "RequesterTransRefNum=\"([^\"]*)\"") + "\">"
                        + "<Result>A</Result>"
                        + "<Amount>" + find(request, "<Amount>([^<]*)</Amount>") + "</Amount>"
                        + "<Currency>" + find(request, "<Currency>([^<]*)</Currency>") + "</Currency>"
                        + "</Response>";
                    socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                    System.out.println("Response:\n" + response);
                } catch (Exception e) {
                    System.out.println("Connection error: " + e);
                }
            }
        }
    }

    // Reads up to the closing tag; null when the peer closes first.
    private static String readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (buffer.toString(StandardCharsets.UTF_8).endsWith("</Request>")) {
                return buffer.toString(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
