// Replacement (not the real services) for the servers that the app talks to and that cannot be had here:
// the app's JSON-RPC server (https://api.reader.example/readUnionOfficial/readUnion and
// /readUserOfficial/readUser), WeChat's OAuth server (https://api.weixin.qq.com/sns/...) and the files
// their answers point to (http://api.reader.example/files/...). The app reaches it as its HTTP and HTTPS
// proxy (http.proxyHost/https.proxyHost = 127.0.0.1): plain requests come in absolute form, https ones
// as CONNECT, answered with TLS under a certificate for api.weixin.qq.com and api.reader.example
// (keystore from the build).
// The latest release is read from stubs/data/release.json, files from stubs/data/files/.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serves each proxied connection on its own thread, reading the request line and headers and, for
 * CONNECT, answering 200 and then reading the real request through TLS on the same socket, before
 * routing by method and path to the JSON-RPC handlers, the WeChat OAuth exchange or a file under
 * the data folder. Users, used codes and issued tokens are kept only in memory, so they last for
 * one run.
 */
public class StubServer {
    private final File dataDir;
    private final SSLContext tls;
    private long lastPid = 100000;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String[]> tokens = new HashMap<>();

    public StubServer(File dataDir, File keyStore, char[] password) throws Exception {
        this.dataDir = dataDir;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    /** Starts the server from the system properties stubserver.port, .data, .keystore; false if the port is taken. */
    public static boolean startFromProperties() throws Exception {
        int port = Integer.parseInt(System.getProperty("stubserver.port", "18089"));
        StubServer server = new StubServer(new File(System.getProperty("stubserver.data", "stubs/data")),
                new File(System.getProperty("stubserver.keystore", "target/stub-server.p12")), "changeit".toCharArray());
        try {
            server.listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    private void listen(final ServerSocket serverSocket) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "stubserver-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stubserver");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(request[0])) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, request[1].split(":")[0], s.getPort(), true);
                ssl.setUseClientMode(false);
                InputStream sin = ssl.getInputStream();
                String[] inner = readLine(sin).split(" ");
                answer(ssl.getOutputStream(), inner[0], inner[1], readBody(sin, readHeaders(sin)));
                ssl.close();
            } else {
                answer(s.getOutputStream(), request[0], request[1], readBody(in, headers));
            }
        } catch (Exception e) {
            System.err.println("stubserver: " + e);
        }
    }

    private void answer(OutputStream out, String method, String target, byte[] body) throws IOException {
        URI uri = URI.create(target);
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] content;
        if ("POST".equals(method) && ("/readUnionOfficial/readUnion".equals(path) || "/readUserOfficial/readUser".equals(path))) {
            content = jsonRpc(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if ("/sns/oauth2/access_token".equals(path)) {
            content = accessToken(query).toString().getBytes(StandardCharsets.UTF_8);
        } else if ("/sns/userinfo".equals(path)) {
            content = userInfo(query).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && new File(dataDir, path).isFile() && !path.contains("..")) {
            content = Files.readAllBytes(new File(dataDir, path).toPath());
            type = path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
        } else {
            status = 404;
            type = "text/plain";
            content = "not found".getBytes(StandardCharsets.UTF_8);
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** JSON-RPC 2.0: an answer carries result or error, never both. */
    synchronized String jsonRpc(String body) {
        JsonObject call = JsonParser.parseString(body).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", call.get("id"));
        JsonObject params = call.has("params") && call.get("params").isJsonObject() ? call.getAsJsonObject("params") : new JsonObject();
        String method = call.has("method") ? call.get("method").getAsString() : "";
        try {
            JsonElement result;
            if ("versionCheck".equals(method)) {
                result = versionCheck(params);
            } else if ("qqLogin".equals(method)) {
                result = login(params, "openid", "qq", "QQ");
            } else if ("weChatLogin".equals(method)) {
                result = login(params, "unionid", "wechat", "WX");
            } else {
                throw new RpcError(-32601, "method not found: " + method);
            }
            reply.add("result", result);
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply.add("error", error);
        }
        return reply.toString();
    }

    private JsonObject versionCheck(JsonObject params) throws RpcError {
        JsonObject release;
        try {
            release = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "release.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RpcError(-32603, "no release data: " + e.getMessage());
        }
        JsonObject result = new JsonObject();
        result.addProperty("pid", pidOf(params));
        result.addProperty("starturl", release.get("starturl").getAsString());
        if (intOf(params, "versioncode") < release.get("versioncode").getAsInt()) {
            JsonObject update = new JsonObject();
            for (String key : new String[] {"update_type", "version", "iconurl", "memo", "size", "apkname", "apkurl"}) {
                update.addProperty(key, release.get(key).getAsString());
            }
            result.add("update", update);
        }
        return result;
    }

    private JsonObject login(JsonObject params, String idKey, String idField, String namePrefix) throws RpcError {
        String id = stringOf(params, idKey);
        if (id.isEmpty()) {
            throw new RpcError(-32602, idKey + " missing");
        }
        String userKey = idField + ":" + id;
        JsonObject user = users.get(userKey);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            user.addProperty("pid", pidOf(params));
            user.addProperty(idField, id);
            user.addProperty("isNews", "0");
            user.addProperty("isTen", "0");
            user.addProperty("phone", "");
            user.addProperty("signature", "");
            users.put(userKey, user);
        }
        String nickname = stringOf(params, "nickname");
        user.addProperty("name", nickname.isEmpty() ? namePrefix + id.substring(0, Math.min(6, id.length())) : nickname);
        user.addProperty("imageurl", stringOf(params, "uimageurl"));
        user.addProperty("sex", stringOf(params, "sex"));
        JsonObject result = new JsonObject();
        result.addProperty("iswriter", 0);
        result.add("pid", user.get("pid"));
        result.add("userinfo", user.deepCopy());
        return result;
    }

    /** The caller's pid, or a new one; a pid is a JSON number. */
    private long pidOf(JsonObject params) {
        try {
            return Long.parseLong(stringOf(params, "pid"));
        } catch (NumberFormatException e) {
            return ++lastPid;
        }
    }

    private synchronized JsonObject accessToken(Map<String, String> query) {
        String code = query.get("code");
        String user = WeChatAccount.userOf(code, query.get("appid"));
        // An issued code is accepted only once, as at WeChat, but it never lapses with time,
        // whereas WeChat's sign-in codes expire a short while after they are issued.
        if (user == null || !usedCodes.add(code)) {
            return oauthError(40029, "invalid code");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String openid = "o" + Integer.toHexString((query.get("appid") + user).hashCode()) + user.substring(0, 8);
        // Tokens stay valid for the whole run although the answer states they expire after 7200
        // seconds; WeChat rejects an access token once it has expired.
        tokens.put(token, new String[] {openid, "u" + user});
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 7200);
        answer.addProperty("openid", openid);
        answer.addProperty("unionid", "u" + user);
        answer.addProperty("scope", "snsapi_userinfo");
        return answer;
    }

    private synchronized JsonObject userInfo(Map<String, String> query) {
        String[] ids = tokens.get(query.get("access_token"));
        if (ids == null || !ids[0].equals(query.get("openid"))) {
            return oauthError(40001, "invalid credential, access_token is invalid");
        }
        // WeChat's user info also has fields such as province, city, country and privilege, which
        // are not sent here, and the sex value is fixed at 1 for every user.
        JsonObject answer = new JsonObject();
        answer.addProperty("openid", ids[0]);
        answer.addProperty("unionid", ids[1]);
        answer.addProperty("nickname", "微信用户" + ids[1].substring(1, 5));
        answer.addProperty("sex", 1);
        answer.addProperty("headimgurl", "http://api.reader.example/files/icon.png");
        return answer;
    }

    private static JsonObject oauthError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errcode", code);
        error.addProperty("errmsg", message);
        return error;
    }

    private static String stringOf(JsonObject params, String key) {
        return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : "";
    }

    private static int intOf(JsonObject params, String key) {
        try {
            return Integer.parseInt(stringOf(params, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return body;
    }

    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
