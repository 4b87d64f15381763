// Stand-in for Amazon S3 (can't be had here): a small HTTPS server on 127.0.0.1, ephemeral port, for the served
// AWS Android SDK. It keeps path-style objects (PUT /bucket/key, with their content type and x-amz-acl header),
// answers 200 with the body's MD5 as ETag as S3 does, and serves them back on GET. start(region) is the helper for a
// run or test: it starts the server once a process, writes the SDK's regions override file mapping that region's
// s3 endpoint to the server, sets com.amazonaws.regions.RegionUtils.fileOverride and reloads the SDK's regions.
// The SDK's default client speaks https only, so the server uses a throwaway self-signed certificate for 127.0.0.1,
// made by the JDK's keytool at start, and start() makes HttpsURLConnection in this process trust it (and only it).
package local;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class S3Server {

    private static S3Server instance;

    private final HttpsServer server;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    private static class StoredObject {
        final byte[] body;
        final String contentType;
        final String acl;
        final String etag;

        StoredObject(byte[] body, String contentType, String acl, String etag) {
            this.body = body;
            this.contentType = contentType;
            this.acl = acl;
            this.etag = etag;
        }
    }

    /** Starts the server (once a process) and points the AWS SDK's region at it; see the top of this file. */
    public static synchronized S3Server start(String region) throws Exception {
        if (instance == null) {
            instance = new S3Server();
        }
        File regions = File.createTempFile("s3-regions", ".xml");
        regions.deleteOnExit();
        String xml = "<XML><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>s3</ServiceName><Http>true</Http><Https>true</Https>"
                + "<Hostname>" + instance.address() + "</Hostname></Endpoint></Region></Regions></XML>";
        Files.write(regions.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
        RegionUtils.init();
        return instance;
    }

    /** The base URL, e.g. https://127.0.0.1:PORT; objects are at /bucket/key. */
    public String endpoint() {
        return "https://" + address();
    }

    private String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private S3Server() throws Exception {
        SSLContext ssl = throwawayTls();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static SSLContext throwawayTls() throws Exception {
        File store = File.createTempFile("s3-tls", ".p12");
        store.delete();
        store.deleteOnExit();
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s3", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getAbsolutePath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        byte[] output = readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("s3", keys.getCertificate("s3"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return ssl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                // Neither the Authorization header nor the chunk signatures of an aws-chunked body
                // are checked, and no bucket has to exist first, whereas S3 answers a bad
                // signature with 403 and a PUT into a missing bucket with NoSuchBucket.
                String hash = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (hash != null && hash.startsWith("STREAMING-")) {
                    body = decodeAwsChunked(body);
                }
                String etag = "\"" + md5Hex(body) + "\"";
                objects.put(path, new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestHeaders().getFirst("x-amz-acl"), etag));
                exchange.getResponseHeaders().set("ETag", etag);
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(path)) {
                StoredObject object = objects.get(path);
                if (object.contentType != null) {
                    exchange.getResponseHeaders().set("Content-Type", object.contentType);
                }
                if (object.acl != null) {
                    // S3 does not send x-amz-acl back on GET, but this stub echoes the value the
                    // PUT carried.
                    exchange.getResponseHeaders().set("x-amz-acl", object.acl);
                }
                exchange.getResponseHeaders().set("ETag", object.etag);
                exchange.sendResponseHeaders(200, object.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(object.body);
                }
            } else {
                // Every other request ends here, so a DELETE or HEAD on a stored object gets 404
                // NoSuchKey. S3 would delete the object and answer 204, or answer HEAD with the
                // object's headers.
                byte[] error = ("<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message>"
                        + "<Key>" + path + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(404, error.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(error);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The body of a signed streaming upload: chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n". */
    private static byte[] decodeAwsChunked(byte[] chunked) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < chunked.length) {
            int lineEnd = at;
            while (chunked[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(chunked, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(chunked, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] body) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
