/*
 * Serves an in-memory object store over HTTP on the loopback address. acceptLoop hands each socket
 * to connection, which reads requests one by one and passes each to handle. handle resolves the
 * bucket and key from the Host header or the path, and checks the V1 signature against the
 * credentials that readToken recovers from the self-issued security token. It then stores, returns
 * or removes the object and writes the response headers with their names in exactly the case set.
 * The test-facing methods read and change the same bucket maps that the HTTP path uses, with no
 * lock beyond the concurrent maps.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the object storage the app's OSS SDK talks to, on 127.0.0.1. It answers the
 * object requests the app makes (PutObject from OssFileUploadHandler, GetObject from
 * OssFileDownloadHandler) plus HEAD and DELETE, keeps the objects in memory by bucket and key,
 * and answers like the storage service: ETag (upper-case MD5 in quotes), x-oss-request-id,
 * x-oss-hash-crc64ecma (CRC-64/ECMA-182 as the service computes it), Content-MD5, Last-Modified,
 * and on failure an {@code <Error>} XML body with the service's codes (NoSuchKey, NoSuchBucket,
 * AccessDenied, InvalidAccessKeyId, SecurityTokenExpired, SignatureDoesNotMatch, InvalidDigest...).
 *
 * <p>It speaks plain HTTP/1.1 over its own socket loop (keep-alive, Content-Length or chunked
 * bodies, Expect: 100-continue) rather than com.sun.net.httpserver, because that one rewrites
 * header names ("Etag", "X-oss-request-id") and the SDK reads response headers from a
 * case-sensitive map ("ETag", "x-oss-request-id", "x-oss-hash-crc64ecma").
 *
 * <p>The app is pointed at it with System property "qaapp.oss.endpoint" = {@link #url()}. With an
 * IP endpoint the SDK uses path-style URLs, {@code http://127.0.0.1:PORT/<bucket>/<key>}; a
 * virtual-host name {@code <bucket>.<host>} is understood as well.
 *
 * <p>Requests must be signed (V1, "Authorization: OSS id:signature", or a presigned URL) with STS
 * credentials from {@link #issueSts} (what the backend stand-in's /oss/sts hands out): the
 * security token carries the key id, secret and expiry under this stand-in's own HMAC, so any
 * OssServer checks credentials any BackendServer issued without sharing state.
 * {@link #setRequireAuth(boolean)} false lets unsigned requests through (e.g. for curl).
 */
public class OssServer {

    /** The app's bucket (BUCKET_NAME of OssFileUploadHandler / OssFileDownloadHandler). */
    public static final String DEFAULT_BUCKET = "qaapp";

    /** How long issued STS credentials stay valid (the app itself refetches after 30 minutes). */
    public static volatile long stsLifetimeMs = 3600 * 1000L;

    private static final byte[] STS_MASTER_KEY = "standin-oss-sts-master-key-0001".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Query parameters that are part of the signed resource (the SDK signs these when present). */
    private static final Set<String> SIGNED_PARAMS = new HashSet<>(Arrays.asList(
            "acl", "uploadId", "partNumber", "uploads", "cors", "logging", "website", "delete", "referer",
            "lifecycle", "security-token", "append", "position", "x-oss-process", "restore", "sequential",
            "symlink", "tagging", "objectMeta", "location", "bucketInfo", "versionId", "versioning",
            "x-oss-traffic-limit", "response-cache-control", "response-content-disposition",
            "response-content-encoding", "response-content-language", "response-content-type",
            "response-expires"));

    /** One stored object. */
    public static final class StoredObject {
        public final byte[] data;
        public final String contentType;
        /** Upper-case hex MD5, as the service's ETag of a simple upload. */
        public final String etag;
        public final String contentMd5;
        public final long crc64;
        public final long lastModified;
        /** x-oss-meta-* headers it was uploaded with (lower-case names). */
        public final Map<String, String> userMeta;

        StoredObject(byte[] data, String contentType, Map<String, String> userMeta) {
            this.data = data;
            this.contentType = contentType;
            byte[] md5 = md5(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) sb.append(String.format("%02X", b & 0xff));
            this.etag = sb.toString();
            this.contentMd5 = Base64.getEncoder().encodeToString(md5);
            this.crc64 = crc64(data);
            this.lastModified = System.currentTimeMillis();
            this.userMeta = userMeta;
        }
    }

    /** Credentials recovered from a security token. */
    private static final class Sts {
        final String keyId;
        final String secret;
        final long expiresAt;
        final long userId;

        Sts(String keyId, String secret, long expiresAt, long userId) {
            this.keyId = keyId;
            this.secret = secret;
            this.expiresAt = expiresAt;
            this.userId = userId;
        }
    }

    /** A refused request, answered as the service's error XML. */
    private static final class OssError extends Exception {
        final int status;
        final String code;
        final Map<String, String> extra = new HashMap<>();

        OssError(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }

        OssError with(String k, String v) {
            extra.put(k, v);
            return this;
        }
    }

    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final AtomicLong requestSeq = new AtomicLong(RANDOM.nextInt(1 << 20));
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile boolean requireAuth = true;
    private ServerSocket serverSocket;
    private ExecutorService pool;

    public OssServer() {
        createBucket(DEFAULT_BUCKET);
    }

    /**
     * Starts on 127.0.0.1:port (0 = a free port) with bucket {@link #DEFAULT_BUCKET} holding the
     * seed file's "oss_objects" (see {@link #seedFrom}), if the seed file {@link State#seedPath()} is there.
     */
    public static OssServer start(int port) throws IOException {
        OssServer s = new OssServer();
        Path seed = Paths.get(State.seedPath());
        if (Files.exists(seed)) {
            try {
                s.seedFrom(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException("seed " + seed + ": " + e.getMessage(), e);
            }
        }
        s.listen(port);
        return s;
    }

    /**
     * Stores the seed's "oss_objects": each {"key", optional "bucket", and "text" (UTF-8 bytes) or
     * "png": [w, h, "RRGGBB"] (a one-colour image)}, e.g. the faces of the seed users and the APK
     * a release's apk_url names.
     */
    public void seedFrom(JSONObject seed) throws Exception {
        JSONArray list = seed.optJSONArray("oss_objects");
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            String bucket = o.optString("bucket", DEFAULT_BUCKET);
            JSONArray png = o.optJSONArray("png");
            byte[] data = png != null ? placeholderPng(png.getInt(0), png.getInt(1), Integer.parseInt(png.getString(2), 16))
                    : o.optString("text", "").getBytes(StandardCharsets.UTF_8);
            put(bucket, o.getString("key"), data);
        }
    }

    public void listen(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-oss");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
        log("listening on " + url());
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The value for System property "qaapp.oss.endpoint". */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        if (serverSocket != null) closeQuietly(serverSocket);
        for (Socket s : openSockets) closeQuietly(s);
        openSockets.clear();
        if (pool != null) pool.shutdownNow();
        serverSocket = null;
    }

    // ---- test-facing API ----

    /** The object's bytes, or null if there is none. */
    public byte[] get(String bucket, String key) {
        StoredObject o = object(bucket, key);
        return o == null ? null : o.data.clone();
    }

    /** The stored object with its metadata, or null. */
    public StoredObject object(String bucket, String key) {
        Map<String, StoredObject> b = buckets.get(bucket);
        return b == null ? null : b.get(key);
    }

    /** Stores an object (creating the bucket if needed), typed by the key's extension. */
    public void put(String bucket, String key, byte[] data) {
        put(bucket, key, data, contentTypeFor(key));
    }

    public void put(String bucket, String key, byte[] data, String contentType) {
        createBucket(bucket);
        buckets.get(bucket).put(key, new StoredObject(data.clone(), contentType, new TreeMap<>()));
    }

    public boolean delete(String bucket, String key) {
        Map<String, StoredObject> b = buckets.get(bucket);
        return b != null && b.remove(key) != null;
    }

    /** The bucket's keys, sorted. */
    public List<String> keys(String bucket) {
        Map<String, StoredObject> b = buckets.get(bucket);
        List<String> list = b == null ? new ArrayList<>() : new ArrayList<>(b.keySet());
        list.sort(null);
        return list;
    }

    public void createBucket(String bucket) {
        buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
    }

    /** false: unsigned requests are served too (signed ones are still checked). */
    public void setRequireAuth(boolean requireAuth) {
        this.requireAuth = requireAuth;
    }

    /** How many requests of this method ("PUT", "GET", "HEAD", "DELETE") reached this object. */
    public int hits(String method, String bucket, String key) {
        return hits.getOrDefault(method + " /" + bucket + "/" + key, 0);
    }

    /** A w x h PNG of one colour (0xRRGGBB), e.g. to seed faces and message images. */
    public static byte[] placeholderPng(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- STS ----

    /**
     * New temporary credentials for a user, as the app's OssProvider.load reads them:
     * access_key_id, access_key_secret, security_token, last_refresh_time (epoch ms), plus
     * expiration (epoch ms) and bucket.
     */
    public static JSONObject issueSts(long userId) {
        long now = System.currentTimeMillis();
        long expiresAt = now + stsLifetimeMs;
        String keyId = "STS.standin" + hex(8);
        String secret = hex(20);
        String payload = keyId + "\n" + secret + "\n" + expiresAt + "\n" + userId;
        String token = "sts." + b64(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64(hmac("HmacSHA256", STS_MASTER_KEY,
                payload.getBytes(StandardCharsets.UTF_8)));
        return BackendServer.obj("access_key_id", keyId, "access_key_secret", secret, "security_token", token,
                "last_refresh_time", now, "expiration", expiresAt, "bucket", DEFAULT_BUCKET);
    }

    private static Sts readToken(String token) throws OssError {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !"sts".equals(parts[0])) {
            throw new OssError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            byte[] mac = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(mac, hmac("HmacSHA256", STS_MASTER_KEY, payload))) throw new IllegalArgumentException();
            String[] f = new String(payload, StandardCharsets.UTF_8).split("\n");
            return new Sts(f[0], f[1], Long.parseLong(f[2]), Long.parseLong(f[3]));
        } catch (RuntimeException e) {
            throw new OssError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
    }

    // ---- HTTP ----

    /** One parsed request. */
    private static final class Request {
        String method;
        String path;
        String rawQuery;
        boolean http10;
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** One answer; header names go out exactly as set, since the SDK looks them up case-sensitively. */
    private static final class Response {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        /** Content-Length announced without a body (HEAD), or -1. */
        long headLength = -1;
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            openSockets.add(socket);
            try {
                pool.execute(() -> connection(socket));
            } catch (RejectedExecutionException e) {
                closeQuietly(socket);
                return;
            }
        }
    }

    /** Serves requests on one connection until the client closes it or asks to (keep-alive otherwise). */
    private void connection(Socket socket) {
        try {
            socket.setSoTimeout(60 * 1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                Request req;
                try {
                    req = readRequest(in, out);
                } catch (IllegalArgumentException e) {
                    Response bad = errorResponse(newRequestId(), "GET", "", "",
                            new OssError(400, "InvalidRequest", "Malformed HTTP request: " + e.getMessage()));
                    write(out, false, bad, true);
                    return;
                }
                if (req == null) return;
                Response res = handle(req);
                boolean close = req.http10 || "close".equalsIgnoreCase(req.header("Connection"));
                write(out, "HEAD".equals(req.method), res, close);
                if (close) return;
            }
        } catch (IOException e) {
            // client went away or idled out
        } finally {
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /** The next request on the connection, or null at its end. */
    private static Request readRequest(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) throw new IllegalArgumentException(line);
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        req.http10 = parts[2].equals("HTTP/1.0");
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        req.path = percentDecode(q < 0 ? target : target.substring(0, q));
        req.rawQuery = q < 0 ? null : target.substring(q + 1);
        int headerBytes = 0;
        while (true) {
            String h = readLine(in);
            if (h == null) throw new IOException("connection closed in headers");
            if (h.isEmpty()) break;
            headerBytes += h.length();
            int colon = h.indexOf(':');
            if (colon <= 0 || headerBytes > 64 * 1024) throw new IllegalArgumentException("bad header");
            req.headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) throw new IOException("connection closed in body");
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                body.write(readFully(in, n));
                readLine(in);
            }
            req.body = body.toByteArray();
        } else if (req.header("Content-Length") != null) {
            req.body = readFully(in, Integer.parseInt(req.header("Content-Length")));
        }
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
            if (line.size() > 16 * 1024) throw new IllegalArgumentException("line too long");
        }
        if (c == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) throw new IOException("connection closed in body");
        return b;
    }

    private static void write(OutputStream out, boolean head, Response res, boolean close) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        sb.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
        for (Map.Entry<String, String> h : res.headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        if (res.status != 204) {
            sb.append("Content-Length: ").append(head && res.headLength >= 0 ? res.headLength : res.body.length).append("\r\n");
        }
        sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head && res.status != 204) out.write(res.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 501: return "Not Implemented";
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    // ---- dispatch ----

    private Response handle(Request req) {
        String requestId = newRequestId();
        String method = req.method;
        String bucket = "", key = "";
        try {
            String[] target = target(req);
            bucket = target[0];
            key = target[1];
            Map<String, String> query = query(req.rawQuery);
            // The real service answers a request on the root with the caller's list of buckets;
            // here it is always refused with 403.
            if (bucket.isEmpty()) throw new OssError(403, "AccessDenied", "Listing buckets is not supported here.");
            Map<String, StoredObject> objects = buckets.get(bucket);
            if (objects == null) {
                throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.").with("BucketName", bucket);
            }
            Sts sts = checkAuth(req, bucket, key, query);
            // Operations on a bucket itself, such as listing its objects with GET or creating it
            // with PUT, are supported by the real service but get 501 here. Only requests naming
            // an object key go further.
            if (key.isEmpty()) throw new OssError(501, "NotImplemented", "Bucket operations are not supported here.");
            hits.merge(method + " /" + bucket + "/" + key, 1, Integer::sum);
            Response res;
            switch (method) {
                case "PUT":
                    res = putObject(req, requestId, objects, key, query);
                    break;
                case "GET":
                case "HEAD":
                    res = getObject(req, requestId, objects, key);
                    break;
                case "DELETE":
                    objects.remove(key);
                    res = new Response();
                    res.status = 204;
                    common(res, requestId);
                    break;
                default:
                    throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
            log(method + " /" + bucket + "/" + key + " -> " + res.status + (sts == null ? " (unsigned)" : " (user " + sts.userId + ")"));
            return res;
        } catch (OssError e) {
            log(method + " /" + bucket + "/" + key + " -> " + e.status + " " + e.code);
            return errorResponse(requestId, method, bucket, key, e);
        } catch (Exception e) {
            e.printStackTrace();
            return errorResponse(requestId, method, bucket, key,
                    new OssError(500, "InternalError", "We encountered an internal error. " + e));
        }
    }

    /** {bucket, key}: virtual-host style when the Host starts with a known bucket, else path-style. */
    private String[] target(Request req) {
        String path = req.path.isEmpty() ? "/" : req.path;
        String host = req.header("Host");
        if (host != null) {
            host = host.replaceFirst(":\\d+$", "");
            int dot = host.indexOf('.');
            if (dot > 0 && buckets.containsKey(host.substring(0, dot)) && !host.matches("[0-9.]+")) {
                return new String[]{host.substring(0, dot), path.substring(1)};
            }
        }
        String rest = path.substring(1);
        int slash = rest.indexOf('/');
        return slash < 0 ? new String[]{rest, ""} : new String[]{rest.substring(0, slash), rest.substring(slash + 1)};
    }

    private Response putObject(Request req, String requestId, Map<String, StoredObject> objects, String key,
                               Map<String, String> query) throws OssError {
        // The real service supports multipart upload, append and object ACL through these query
        // parameters. Here each of them gets 501, and only a simple whole-object PutObject is
        // stored.
        if (query.containsKey("uploads") || query.containsKey("uploadId") || query.containsKey("append")
                || query.containsKey("partNumber") || query.containsKey("acl")) {
            throw new OssError(501, "NotImplemented", "Only simple PutObject is supported here.");
        }
        String md5 = req.header("Content-MD5");
        String type = req.header("Content-Type");
        StoredObject o = new StoredObject(req.body, type != null ? type : contentTypeFor(key), userMeta(req));
        if (md5 != null && !md5.equals(o.contentMd5)) {
            throw new OssError(400, "InvalidDigest", "The Content-MD5 you specified was invalid.").with("Key", key);
        }
        if ("true".equalsIgnoreCase(req.header("x-oss-forbid-overwrite")) && objects.containsKey(key)) {
            throw new OssError(409, "FileAlreadyExists", "The object you specified already exists and can not be overwritten.");
        }
        objects.put(key, o);
        Response res = new Response();
        common(res, requestId);
        res.headers.put("ETag", "\"" + o.etag + "\"");
        res.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(o.crc64));
        res.headers.put("Content-MD5", o.contentMd5);
        return res;
    }

    private Response getObject(Request req, String requestId, Map<String, StoredObject> objects, String key)
            throws OssError {
        StoredObject o = objects.get(key);
        if (o == null) throw new OssError(404, "NoSuchKey", "The specified key does not exist.").with("Key", key);
        Response res = new Response();
        common(res, requestId);
        res.headers.put("Content-Type", o.contentType);
        res.headers.put("ETag", "\"" + o.etag + "\"");
        res.headers.put("Last-Modified", httpDate(o.lastModified));
        res.headers.put("Accept-Ranges", "bytes");
        res.headers.put("x-oss-object-type", "Normal");
        res.headers.put("x-oss-storage-class", "Standard");
        res.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(o.crc64));
        res.headers.put("Content-MD5", o.contentMd5);
        res.headers.putAll(o.userMeta);
        int from = 0, to = o.data.length - 1;
        String range = req.header("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-") && o.data.length > 0) {
            String[] r = range.substring(6).split("-", -1);
            int a, b;
            if (r[0].isEmpty()) {
                a = Math.max(0, o.data.length - Integer.parseInt(r[1]));
                b = o.data.length - 1;
            } else {
                a = Integer.parseInt(r[0]);
                b = r[1].isEmpty() ? o.data.length - 1 : Math.min(Integer.parseInt(r[1]), o.data.length - 1);
            }
            // The service ignores a range it cannot satisfy and sends the whole object.
            if (a <= b && a < o.data.length) {
                from = a;
                to = b;
                res.status = 206;
                res.headers.put("Content-Range", "bytes " + a + "-" + b + "/" + o.data.length);
            }
        }
        res.body = Arrays.copyOfRange(o.data, from, to + 1);
        res.headLength = res.body.length;
        return res;
    }

    private static void common(Response res, String requestId) {
        // The Server value is fixed to this name, whereas the real service sends its own server
        // name.
        res.headers.put("Server", "StandinOSS");
        res.headers.put("x-oss-request-id", requestId);
    }

    private static Map<String, String> userMeta(Request req) {
        Map<String, String> meta = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : req.headers.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-meta-") && !e.getValue().isEmpty()) meta.put(name, e.getValue().get(0));
        }
        return meta;
    }

    private static Response errorResponse(String requestId, String method, String bucket, String key, OssError e) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n")
                .append("  <Code>").append(esc(e.code)).append("</Code>\n")
                .append("  <Message>").append(esc(e.getMessage())).append("</Message>\n")
                .append("  <RequestId>").append(requestId).append("</RequestId>\n")
                .append("  <HostId>").append(esc(bucket.isEmpty() ? "127.0.0.1" : bucket + ".127.0.0.1")).append("</HostId>\n");
        for (Map.Entry<String, String> x : new TreeMap<>(e.extra).entrySet()) {
            xml.append("  <").append(x.getKey()).append('>').append(esc(x.getValue()))
                    .append("</").append(x.getKey()).append(">\n");
        }
        xml.append("</Error>\n");
        Response res = new Response();
        res.status = e.status;
        common(res, requestId);
        res.headers.put("Content-Type", "application/xml");
        res.body = xml.toString().getBytes(StandardCharsets.UTF_8);
        return res;
    }

    private String newRequestId() {
        return String.format("%08X%016X", System.currentTimeMillis() / 1000, requestSeq.incrementAndGet());
    }

    // ---- signature (V1) ----

    /** The credentials the request is signed with, or null for an unsigned request let through. */
    private Sts checkAuth(Request req, String bucket, String key, Map<String, String> query) throws OssError {
        String auth = req.header("Authorization");
        String keyId, signature, token, date;
        if (auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4) {
            keyId = auth.substring(4, auth.lastIndexOf(':')).trim();
            signature = auth.substring(auth.lastIndexOf(':') + 1).trim();
            token = req.header("x-oss-security-token");
            // The Date header is neither required nor compared with the clock here: a missing one
            // is signed as an empty line. The real service rejects a header-signed request without
            // a Date, and one whose time is off by more than 15 minutes (RequestTimeTooSkewed).
            date = req.header("Date");
            if (date == null) date = "";
        } else if (query.containsKey("OSSAccessKeyId") && query.containsKey("Signature")) {
            keyId = query.get("OSSAccessKeyId");
            signature = query.get("Signature");
            token = query.get("security-token");
            date = query.getOrDefault("Expires", "");
            try {
                if (Long.parseLong(date) * 1000 < System.currentTimeMillis()) {
                    throw new OssError(403, "AccessDenied", "Request has expired.").with("Expires", date);
                }
            } catch (NumberFormatException e) {
                throw new OssError(403, "AccessDenied", "Invalid Expires.");
            }
        } else if (auth != null) {
            throw new OssError(400, "InvalidArgument", "Authorization header is invalid.");
        } else {
            if (!requireAuth) return null;
            throw new OssError(403, "AccessDenied", "You have no right to access this object because of bucket acl.");
        }
        if (token == null) {
            throw new OssError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.")
                    .with("OSSAccessKeyId", keyId);
        }
        Sts sts = readToken(token);
        if (!sts.keyId.equals(keyId)) {
            throw new OssError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not match the security token.")
                    .with("OSSAccessKeyId", keyId);
        }
        if (sts.expiresAt <= System.currentTimeMillis()) {
            throw new OssError(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        String stringToSign = stringToSign(req, date, "/" + bucket + "/" + key, query);
        String expected = Base64.getEncoder().encodeToString(hmac("HmacSHA1",
                sts.secret.getBytes(StandardCharsets.UTF_8), stringToSign.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(signature)) {
            throw new OssError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your key and signing method.")
                    .with("OSSAccessKeyId", keyId).with("StringToSign", stringToSign);
        }
        return sts;
    }

    /** VERB, Content-MD5, Content-Type, Date, sorted x-oss-* headers, resource with its signed parameters. */
    private static String stringToSign(Request req, String date, String resource, Map<String, String> query) {
        StringBuilder sb = new StringBuilder(req.method).append('\n');
        sb.append(trimmed(req.header("Content-MD5"))).append('\n');
        sb.append(trimmed(req.header("Content-Type"))).append('\n');
        sb.append(date.trim()).append('\n');
        TreeMap<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : req.headers.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-") && !e.getValue().isEmpty()) oss.put(name, e.getValue().get(0).trim());
        }
        for (Map.Entry<String, String> e : oss.entrySet()) sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        sb.append(resource);
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> q : query.entrySet()) if (SIGNED_PARAMS.contains(q.getKey())) signed.put(q.getKey(), q.getValue());
        char sep = '?';
        for (Map.Entry<String, String> q : signed.entrySet()) {
            sb.append(sep).append(q.getKey());
            if (q.getValue() != null && !q.getValue().isEmpty()) sb.append('=').append(q.getValue());
            sep = '&';
        }
        return sb.toString();
    }

    // ---- helpers ----

    /** CRC-64/ECMA-182 as the storage service reports it (reflected, init and xorout all ones). */
    public static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) crc = CRC_TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
        return ~crc;
    }

    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String contentTypeFor(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".gif")) return "image/gif";
        if (k.endsWith(".webp")) return "image/webp";
        if (k.endsWith(".m4a")) return "audio/mp4";
        if (k.endsWith(".mp3")) return "audio/mpeg";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (k.endsWith(".pdf")) return "application/pdf";
        if (k.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** %XX decoding of a URL path (UTF-8); '+' stays '+'. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void log(String line) {
        System.out.println("[standin-oss] " + line);
    }

    /** java standin.OssServer [port]: an open (unsigned requests allowed) store for trying by hand. */
    public static void main(String[] args) throws Exception {
        OssServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        s.setRequireAuth(false);
        System.out.println("qaapp.oss.endpoint=" + s.url());
        Thread.currentThread().join();
    }
}
