// A stand-in for the OTA server, for host runs and tests only: not the real server. It answers by
// ../shared/protocol.md, computing each answer from the request and its folders.
// Start: java stubs/OtaServer.java [--port 18090] [--firmware DIR] [--data DIR] [--interval MIN]
//        [--logtype N] [--exe JSON] [--cloudtype T]
// In tests: OtaServer s = OtaServer.start("--port", "0", "--firmware", dir, ...); s.port(); s.stop();
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.*;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class OtaServer {
    private static final List<String> OPTIONS =
            Arrays.asList("port", "firmware", "data", "interval", "logtype", "exe", "cloudtype");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final String JSON_STRING = "\"(?:[^\"\\\\]++|\\\\.)*+\"";
    private static final Pattern KEY = Pattern.compile("\\s*[{,]\\s*(" + JSON_STRING + ")\\s*:\\s*");
    private static final Pattern JSON_TOKEN = Pattern.compile(JSON_STRING + "|[^\"{}\\[\\],\\s]++|\\S|\\s++");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String S3_NS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">";

    private final Map<String, String> opts;
    private final Path firmware;
    private final Path data;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "OtaServer");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws IOException {
        OtaServer s = start(args);
        System.out.println("OtaServer on " + s.base() + ", firmware " + s.firmware.toAbsolutePath()
                + ", data " + s.data.toAbsolutePath());
    }

    /** Starts a server with the command line's options; port 0 takes a free port. */
    public static OtaServer start(String... args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (!OPTIONS.contains(name) || i + 1 >= args.length) {
                throw new IllegalArgumentException("usage: OtaServer [--port 18090] [--firmware DIR] [--data DIR]"
                        + " [--interval MIN] [--logtype N] [--exe JSON] [--cloudtype T]; bad: " + args[i]);
            }
            o.put(name, args[i + 1]);
        }
        Integer.parseInt(o.getOrDefault("interval", "0"));
        Integer.parseInt(o.getOrDefault("logtype", "0"));
        return new OtaServer(o);
    }

    private OtaServer(Map<String, String> o) throws IOException {
        opts = o;
        firmware = Paths.get(o.getOrDefault("firmware", "firmware"));
        data = Paths.get(o.getOrDefault("data", "data"));
        int port = Integer.parseInt(o.getOrDefault("port", "18090"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private String base() {
        return "http://localhost:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = new byte[0];
        String result;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
            result = String.valueOf(route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    Objects.toString(ex.getRequestURI().getRawQuery(), ""), body));
        } catch (Exception e) {
            // A transfer the client broke off has sent its status already.
            result = (ex.getResponseCode() > 0 ? ex.getResponseCode() : send(ex, 500, "text/plain", e.toString())) + " " + e;
        }
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " (" + body.length + " bytes) -> " + result);
        ex.close();
    }

    private int route(HttpExchange ex, String m, String p, String q, byte[] body) throws Exception {
        Map<String, String> f = members(new String(body, UTF_8));
        if (m.equals("POST") && p.equals("/ota/check")) {
            return send(ex, 200, "application/json", check(f));
        } else if (m.equals("POST") && (p.equals("/ota/report") || p.equals("/log/report"))) {
            report(f);
            return send(ex, 200, "application/json", "{\"code\":1500}");
        } else if (m.equals("POST") && p.equals("/log/s3")) {
            return send(ex, 200, "application/json", "{\"code\":1500,\"fw\":{\"key\":\"stub-key\",\"secret\":\"stub-secret\","
                    + "\"token\":\"stub-token\",\"region\":\"us-east-1\",\"endpoint\":" + q(base()) + ",\"bucket\":\"logs\","
                    + "\"cloudtype\":" + q(opts.getOrDefault("cloudtype", "minio"))
                    + ",\"cloudpath\":" + q(str(f.get("devid")) + ".zip") + "}}");
        } else if (m.equals("POST") && p.equals("/log/info")) {
            String url = base() + "/log/upload/" + enc(str(f.get("devid")) + ".zip");
            return send(ex, 200, "application/json", "{\"code\":1500,\"url\":" + q(url) + "}");
        } else if (m.equals("GET") && p.startsWith("/files/")) {
            return file(ex, firmware.resolve(Paths.get(p.substring(7)).getFileName().toString()));
        } else if (m.equals("PUT") && p.startsWith("/log/upload/")) {
            store(p.substring(12), body);
            return send(ex, 200, null, null);
        }
        // The MinIO client (S3 API): the bucket's region (asked only when the client has none), a PUT
        // of the object, or for files over 5 MiB a multipart upload (initiate, PUT parts, complete).
        String[] bo = p.substring(1).split("/", 2);
        String uploadId = param(q, "uploadId");
        // Any bucket name, existing or not, gets us-east-1 here, while S3 answers NoSuchBucket for
        // a bucket that does not exist.
        if (m.equals("GET") && q.startsWith("location")) {
            return send(ex, 200, "application/xml", "<LocationConstraint" + S3_NS + "us-east-1</LocationConstraint>");
        } else if (bo.length < 2 || bo[1].isEmpty()) {
            return send(ex, 404, "text/plain", "not found");
        } else if (m.equals("POST") && q.startsWith("uploads")) {
            return send(ex, 200, "application/xml", "<InitiateMultipartUploadResult" + S3_NS + "<Bucket>" + bo[0]
                    + "</Bucket><Key>" + bo[1] + "</Key><UploadId>" + UUID.randomUUID() + "</UploadId>"
                    + "</InitiateMultipartUploadResult>");
        } else if (m.equals("PUT")) {
            String part = param(q, "partNumber");
            // No request signature or credential is checked here, while S3 rejects requests that
            // are unsigned or wrongly signed.
            Path stored = store(uploadId != null && part != null ? ".parts/" + uploadId + "/" + part : p, body);
            ex.getResponseHeaders().set("ETag", "\"" + md5(stored) + "\"");
            return send(ex, 200, null, null);
        } else if (m.equals("POST") && uploadId != null) {
            // The CompleteMultipartUpload body, with its list of part numbers and ETags, is
            // ignored, and every stored part is joined in number order. S3 joins only the listed
            // parts, rejects a list that does not match, and requires every part but the last to
            // be at least 5 MiB.
            Path parts = upload(".parts/" + uploadId);
            Path target = store(p, new byte[0]);
            try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.APPEND);
                 Stream<Path> list = Files.list(parts)) {
                for (Path x : (Iterable<Path>) list.sorted(Comparator.comparingInt(
                        x -> Integer.parseInt(x.getFileName().toString())))::iterator) {
                    Files.copy(x, out);
                    Files.delete(x);
                }
            }
            Files.delete(parts);
            // The ETag here is the MD5 of the whole object, while S3 gives a multipart object the
            // MD5 of the parts' MD5s followed by a dash and the part count.
            return send(ex, 200, "application/xml", "<CompleteMultipartUploadResult" + S3_NS + "<Location>" + base() + p
                    + "</Location><Bucket>" + bo[0] + "</Bucket><Key>" + bo[1] + "</Key><ETag>\"" + md5(target)
                    + "\"</ETag></CompleteMultipartUploadResult>");
        }
        return send(ex, 404, "text/plain", "not found");
    }

    /** FUMO-RSP: the newest package of the request's model whose version sorts after its swv. */
    private String check(Map<String, String> f) throws Exception {
        String mod = dec(str(f.get("mod")));
        String swv = Objects.toString(dec(str(f.get("swv"))), "");
        Path best = null;
        String bestVersion = null;
        if (Files.isDirectory(firmware)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(firmware, "*.zip")) {
                for (Path z : ds) {
                    String key = z.getFileName().toString().replaceFirst("\\.zip$", "");
                    int u = key.indexOf('_');
                    String v = key.substring(u + 1);
                    if (u > 0 && key.substring(0, u).equals(mod) && compare(v, swv) > 0
                            && (bestVersion == null || compare(v, bestVersion) > 0)) {
                        best = z;
                        bestVersion = v;
                    }
                }
            }
        }
        StringBuilder b = new StringBuilder("{\"version\":\"A1.0\",\"session\":\"FUMO-RSP\",\"code\":1500");
        for (String n : new String[] {"interval", "logtype", "exe"}) {
            if (opts.containsKey(n)) {
                b.append(",\"").append(n).append("\":").append(n.equals("exe") ? q(opts.get(n)) : opts.get(n));
            }
        }
        if (best != null) {
            String name = best.getFileName().toString();
            String key = name.substring(0, name.length() - 4);
            Map<String, String> fw = new LinkedHashMap<>();
            fw.put("key", q(key));
            fw.put("version", q(bestVersion));
            fw.put("size", String.valueOf(Files.size(best)));
            fw.put("icv", q(md5(best)));
            fw.put("url", q(base() + "/files/" + enc(name)));
            fw.put("correlator", q(UUID.randomUUID().toString().replace("-", "")));
            String description = beside(best, key, ".txt");
            if (description != null) {
                fw.put("description", q(description.trim()));
            }
            fw.putAll(members(beside(best, key, ".json")));
            StringJoiner j = new StringJoiner(",", ",\"fw\":{", "}");
            fw.forEach((k, v) -> j.add(q(k) + ":" + v));
            b.append(j);
        }
        return b.append('}').toString();
    }

    /** The text of <key><ext> or else <key>.zip<ext> beside the package; null when neither is there. */
    private static String beside(Path zip, String key, String ext) throws IOException {
        for (Path p : new Path[] {zip.resolveSibling(key + ext), zip.resolveSibling(zip.getFileName() + ext)}) {
            if (Files.isRegularFile(p)) {
                return Files.readString(p);
            }
        }
        return null;
    }

    private synchronized void report(Map<String, String> f) throws IOException {
        Map<String, String> st = members(f.get("status"));
        String line = Instant.now() + " session=" + str(f.get("session")) + " code=" + str(st.get("code"))
                + " correlator=" + str(st.get("correlator")) + " key=" + str(st.get("key")) + "\n";
        Files.createDirectories(data);
        Files.writeString(data.resolve("reports.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The file, or with "Range: bytes=N-[M]" the part of it, 206. */
    private int file(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return send(ex, 404, "text/plain", "no such file");
        }
        long len = Files.size(file);
        long from = 0;
        long to = len - 1;
        Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (r.matches()) {
            from = Long.parseLong(r.group(1));
            to = r.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(r.group(2)));
            ex.getResponseHeaders().set("Content-Range", from > to ? "bytes */" + len : "bytes " + from + "-" + to + "/" + len);
            if (from > to) {
                return send(ex, 416, null, null);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        int status = r.matches() ? 206 : 200;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (FileChannel in = FileChannel.open(file); WritableByteChannel out = Channels.newChannel(ex.getResponseBody())) {
            for (long done = 0; done < count; ) {
                done += in.transferTo(from + done, count - done, out);
            }
        }
        return status;
    }

    /** <data>/uploads/<rel>, which must lie inside <data>/uploads. */
    private Path upload(String rel) throws IOException {
        Path root = data.resolve("uploads").toAbsolutePath().normalize();
        Path target = root.resolve(rel.replaceFirst("^/+", "")).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IOException("bad upload path " + rel);
        }
        return target;
    }

    /** Writes the body to <data>/uploads/<rel> and returns that file, which appears whole. */
    private Path store(String rel, byte[] body) throws IOException {
        Path target = upload(rel);
        Files.createDirectories(target.getParent());
        Path part = Files.write(target.resolveSibling(target.getFileName() + ".part"), body);
        return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static String md5(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    /** Natural order: digit runs compare as numbers, so V1.10 sorts after V1.9. */
    static int compare(String a, String b) {
        return natural(a).compareTo(natural(b));
    }

    private static String natural(String s) {
        return DIGITS.matcher(s).replaceAll(r -> "0".repeat(Math.max(0, 30 - r.group().length())) + r.group());
    }

    private static String param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]+)").matcher(query);
        return m.find() ? m.group(1) : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    private static String dec(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The members of a JSON object, each as its raw JSON text; empty when s is not an object. */
    static Map<String, String> members(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        String t = s == null ? "" : s;
        Matcher k = KEY.matcher(t);
        for (int i = 0; k.region(i, t.length()).lookingAt(); ) {
            i = valueEnd(t, k.end());
            m.put(str(k.group(1)), t.substring(k.end(), i));
        }
        return m;
    }

    /** The index just past the JSON value that starts at i. */
    private static int valueEnd(String s, int i) {
        Matcher t = JSON_TOKEN.matcher(s);
        for (int depth = 0; t.region(i, s.length()).lookingAt(); i = t.end()) {
            char c = t.group().charAt(0);
            depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            if (depth < 0 || depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                return t.start();
            } else if (depth == 0) {
                return t.end();
            }
        }
        return s.length();
    }

    /** A raw JSON value as a string: strings unescaped, null as null, anything else as its text. */
    static String str(String raw) {
        if (raw == null || raw.length() < 2 || !raw.startsWith("\"")) {
            return raw == null || raw.equals("null") ? null : raw;
        }
        return ESCAPE.matcher(raw.substring(1, raw.length() - 1)).replaceAll(r -> Matcher.quoteReplacement(unescape(r.group(1))));
    }

    private static String unescape(String e) {
        int k = "nrtbf".indexOf(e);
        return e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                : k < 0 ? e : "\n\r\t\b\f".substring(k, k + 1);
    }

    /** s as a JSON string. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
