// Replacement of FaceMark Pro's rank server (http://www.rankhost.example/FunnyFacePlus/...): it ranks the pictures
// in FACES_DIR (a picture's file name is its face's name) by the votes cast, kept in memory, and serves them.
// With it, a plain stand-in for the peldedex ad server (Const.REQUEST_ENDPOINT, POST /showad.asm), which answers
// every request with one ad naming the requested slot. The app reaches both through the JVM's proxy settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, and the ad server's https:// address through the tunnel on
// PORT+1 (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT+1), which speaks TLS with the key that the build makes.
// Run: java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=stubpass \
//          stubs/src/stubs/StubServer.java PORT FACES_DIR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class StubServer {
    private static final String PICTURES = "/FunnyFacePlus/android/";
    private final File facesDir;
    /** a face's name: its count of votes and the sum of their stars */
    private final Map<String, int[]> votes = new HashMap<>();

    private StubServer(File facesDir) {
        this.facesDir = facesDir;
    }

    public static HttpServer start(int port, File facesDir) throws IOException {
        StubServer stub = new StubServer(facesDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    /**
     * A proxy on 127.0.0.1:port (0: any free port) for https:// requests: it answers each CONNECT itself, speaks TLS
     * with the key of -Djavax.net.ssl.keyStore and hands the requests on to the plain server on 127.0.0.1:target.
     */
    public static ServerSocket tunnel(int port, int target) throws IOException {
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> relay(client, target)).start();
                }
            } catch (IOException closed) {
                // the proxy is closed
            }
        });
        accept.setDaemon(true);
        accept.start();
        return proxy;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = start(port, new File(args[1]));
        tunnel(port + 1, server.getAddress().getPort());
        System.out.println("Stub server on 127.0.0.1:" + port + ", https:// tunnel on " + (port + 1) + ", faces in " + args[1]);
    }

    private static void relay(Socket client, int target) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.append((char) b);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(client, null, client.getPort(), true);
            tls.setUseClientMode(false);
            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
            new Thread(() -> pipe(tls, server)).start();
            pipe(server, tls);
        } catch (IOException e) {
            close(client);
        }
    }

    /** copies from's bytes to to until one of them closes, then closes both */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // one side is closed
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/FunnyFacePlus/android_rank.php")) {
            reply(exchange, 200, String.join("\r\n", rank()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/FunnyFacePlus/android_vote.php")) {
            vote(exchange, params.get("n"), params.get("r"));
        } else if (path.startsWith(PICTURES) && faces().contains(path.substring(PICTURES.length()))) {
            reply(exchange, 200, Files.readAllBytes(new File(facesDir, path.substring(PICTURES.length())).toPath()));
        } else if (path.equals("/showad.asm") && exchange.getRequestMethod().equals("POST")) {
            params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, ad(params.get("mk-ad-slot"), "int".equals(params.get("adtype"))).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<String> faces() {
        String[] names = facesDir.list();
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    private synchronized double average(String face) {
        int[] v = votes.getOrDefault(face, new int[2]);
        return v[0] == 0 ? 0 : (double) v[1] / v[0];
    }

    /** name#votes#stars, best first */
    private synchronized List<String> rank() {
        List<String> faces = new ArrayList<>(faces());
        faces.sort(Comparator.comparingDouble(this::average).reversed().thenComparing(Comparator.naturalOrder()));
        List<String> lines = new ArrayList<>();
        for (String face : faces) {
            lines.add(face + "#" + votes.getOrDefault(face, new int[2])[0] + "#" + average(face));
        }
        return lines;
    }

    private synchronized void vote(HttpExchange exchange, String face, String stars) throws IOException {
        int r = stars != null && stars.matches("[1-5]") ? Integer.parseInt(stars) : 0;
        if (face == null || !faces().contains(face) || r == 0) {
            reply(exchange, 400, ("Error: no vote for face '" + face + "' with stars '" + stars + "'").getBytes(StandardCharsets.UTF_8));
            return;
        }
        int[] v = votes.computeIfAbsent(face, k -> new int[2]);
        v[0]++;
        v[1] += r;
        reply(exchange, 200, ("Thank you! " + face + " now has " + v[0] + " votes, " + average(face) + " stars on average.").getBytes(StandardCharsets.UTF_8));
    }

    private static String ad(String slot, boolean interstitial) {
        String markup = interstitial
                ? "<div style=\"height:100%;background:#fc0\"><a href=\"http://www.adsdk.example/click?slot=" + slot + "\">Full-screen ad for slot " + slot + "</a></div>"
                : "<a href=\"http://www.adsdk.example/click?slot=" + slot + "\">Banner ad for slot " + slot + "</a>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads><Ad actionType=\"url\" actionName=\"http://www.adsdk.example/click?slot="
                + slot + "\" height=\"" + (interstitial ? 480 : 50) + "\"><![CDATA[" + markup + "]]></Ad></Ads></AdResponse>";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
