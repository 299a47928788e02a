// Stand-in for the web game's server (https://HOST/), run on this machine's loopback by the start and the
// tests. Its answers come from its data folder (sound/ files, productlist.json) and from the requests.
package gameserver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    final File dataDir;
    final AtomicInteger answers = new AtomicInteger();
    final AtomicInteger players = new AtomicInteger();

    public GameServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts HTTPS on loopback with a certificate made here, and has this process trust it the way a device
     * trusts an installed certificate. Returns the HOST part of https://HOST/.
     */
    public String start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
        return host();
    }

    public String host() {
        return "localhost:" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getUrl().encodedPath();
        MockResponse.Builder answer = new MockResponse.Builder()
                .addHeader("Set-Cookie", "session=s" + answers.incrementAndGet() + "; Path=/");
        if (request.getHeaders().get("X-Open-Social-Id") == null) {
            answer.addHeader("X-Open-Social-Id", String.format("player%05d", players.incrementAndGet()));
        }
        try {
            if (path.equals("/game/manageapi/filelist")) {
                return answer.addHeader("Content-Type", "application/json").body(fileList()).build();
            } else if (path.startsWith("/sound/")) {
                File file = new File(dataDir, "sound/" + path.substring(7));
                if (!file.isFile()) {
                    return answer.code(HttpURLConnection.HTTP_NOT_FOUND).build();
                }
                return answer.addHeader("Content-Type", "application/octet-stream")
                        .body(new Buffer().write(Files.readAllBytes(file.toPath()))).build();
            } else if (path.equals("/game/manageapi/productlist")) {
                return answer.addHeader("Content-Type", "application/json")
                        .body(new String(Files.readAllBytes(new File(dataDir, "productlist.json").toPath()), StandardCharsets.UTF_8)).build();
            } else if (path.equals("/game/shop/callback")) {
                return answer.addHeader("Status", receiptStatus(request.getBody().utf8())).body("").build();
            }
        } catch (IOException | JSONException e) {
            return answer.code(HttpURLConnection.HTTP_INTERNAL_ERROR).body(e.toString()).build();
        }
        return answer.addHeader("Content-Type", "text/html; charset=utf-8")
                .body("<html><body><h1>" + path + "</h1></body></html>").build();
    }

    String fileList() throws JSONException {
        JSONArray list = new JSONArray();
        File[] files = new File(dataDir, "sound").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                list.put(new JSONObject()
                        .put("filename", file.getName())
                        .put("size", String.valueOf(file.length()))
                        .put("last_modified", String.valueOf(file.lastModified() / 1000))
                        .put("download", "https://" + host() + "/sound/" + file.getName()));
            }
        }
        return list.toString();
    }

    // 200 when the receipt (URL-safe Base64 of the purchase JSON) decodes and was bought for that paymentId.
    static String receiptStatus(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            JSONObject purchase = new JSONObject(new String(Base64.getUrlDecoder().decode(fields.get("receipt")), StandardCharsets.UTF_8));
            return purchase.getString("developerPayload").startsWith(fields.get("paymentId")) ? "200" : "403";
        } catch (IllegalArgumentException | JSONException | NullPointerException e) {
            return "400";
        }
    }
}
