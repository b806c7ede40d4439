import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for AWS Cognito Identity and S3 (outside services, not rebuilt): one HTTPS server on
 * 127.0.0.2:443, routed by Host, with the certificate that stubs/aws-up.sh makes.
 * Cognito: POST / with X-Amz-Target AWSCognitoIdentityService.GetId gives a new IdentityId;
 * GetCredentialsForIdentity gives fresh credentials for the IdentityId asked, valid for an hour.
 * S3: path-style PUT /BUCKET/KEY stores the body under DIR/s3/ and answers ETag: "MD5 of the body";
 * GET serves a stored object back.
 * Run: java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED stubs/AwsServer.java DIR
 */
public class AwsServer {
    private static final Pattern IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir.resolve("s3"));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange, Path s3) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (host != null && host.startsWith("cognito-identity.")) {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            Matcher asked = IDENTITY_ID.matcher(new String(body, StandardCharsets.UTF_8));
            String reply;
            if (target.endsWith(".GetId")) {
                reply = "{\"IdentityId\":\"us-east-1:" + UUID.randomUUID() + "\"}";
            } else if (target.endsWith(".GetCredentialsForIdentity") && asked.find()) {
                reply = "{\"IdentityId\":\"" + asked.group(1) + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA"
                        + UUID.randomUUID().toString().substring(0, 8).toUpperCase() + "\",\"SecretKey\":\"" + UUID.randomUUID()
                        + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":"
                        + (System.currentTimeMillis() / 1000 + 3600) + "}}";
            } else {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        Path object = s3.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!object.startsWith(s3)) {
            exchange.sendResponseHeaders(403, -1);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            Files.createDirectories(object.getParent());
            // Written aside and moved in whole, so that a reader never finds it half written.
            Files.move(Files.write(Files.createTempFile(s3, "put", null), body), object, StandardCopyOption.ATOMIC_MOVE);
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
            // Headers would spell the name "Etag"; the SDK looks for "ETag" as written.
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put("ETag", List.of("\"" + md5 + "\""));
            exchange.sendResponseHeaders(200, -1);
        } else if (Files.isRegularFile(object)) {
            byte[] bytes = Files.readAllBytes(object);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
