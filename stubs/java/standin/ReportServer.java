/*
 * Stand-in for the server that NetworkTest.post2Server reports to: a small HTTP server on this
 * machine, at the port of the glnk.post_url setting. It decodes did, type and rs as NetworkTest
 * encodes them (RC4 with its key, then Base64), keeps them, and answers "re", encoded the same
 * way: the number of results it holds for that did.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import glnk.client.NetworkTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

public final class ReportServer implements AutoCloseable {
    /** The results received, each {did, type, rs}, by did. */
    public final Map<String, List<String[]>> results = new HashMap<>();
    private final HttpServer server;
    private final String key = ReflectionHelpers.getStaticField(NetworkTest.class, "RC4_KEY");

    public ReportServer() throws IOException {
        URI url = URI.create(System.getProperty("glnk.post_url"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            int code = 200;
            String answer;
            try {
                JSONObject param = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] fields = {decode(param, "did"), decode(param, "type"), decode(param, "rs")};
                int count;
                synchronized (results) {
                    List<String[]> list = results.computeIfAbsent(fields[0], k -> new ArrayList<>());
                    list.add(fields);
                    count = list.size();
                }
                answer = new JSONObject().put("re", Base64.getEncoder().encodeToString(rc4(String.valueOf(count).getBytes()))).toString();
            } catch (Exception e) {
                code = 400;
                answer = String.valueOf(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the server by itself; it keeps running until the process is ended. */
    public static void main(String[] args) throws IOException {
        new ReportServer();
    }

    private String decode(JSONObject param, String name) throws Exception {
        return new String(rc4(Base64.getDecoder().decode(param.getString(name))));
    }

    private byte[] rc4(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "ARCFOUR"));
        return cipher.doFinal(data);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
