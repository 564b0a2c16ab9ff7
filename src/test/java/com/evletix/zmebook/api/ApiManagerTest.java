/*
 * Tests ApiManager's caching and network rules and the JSON-RPC client: requests go to the stub
 * server, Answer records whichever callback fires, and waitFor idles the looper until one has.
 * Cached answers are written into the NETDATACACHE preferences, and proxy system properties are
 * pointed at port 1 to make HTTP or HTTPS calls fail. A local HttpServer serves malformed answers
 * to check how JsonRpcRequester sorts them.
 */
package com.evletix.zmebook.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.R;
import com.evletix.zmebook.model.VersionItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ApiManagerTest extends AppTestSupport {

    /**
     * Every callback sets done, with onApiError and onComplete routed into onError and onSuccess;
     * code starts at 1, so a success leaves it at 1.
     */
    static class Answer extends ResponseCallback.ResponseCallbackAdapter {
        /**
         * Volatile because the callback may run on a different thread from waitFor's; result, code
         * and message are written before done, so the volatile write makes them visible too.
         */
        volatile boolean done;
        Object result;
        int code = 1;
        String message;

        @Override
        public void onSuccess(String method, Object o) {
            result = o;
            done = true;
        }

        @Override
        public void onError(String method, int code, String msg) {
            this.code = code;
            message = msg;
            done = true;
        }

        @Override
        public void onApiError(int code, String msg) {
            onError(null, code, msg);
        }

        @Override
        public void onComplete(Object object) {
            onSuccess(null, object);
        }
    }

    /** A cached answer, under ApiManager's key: the method and its parameters without punctuation. */
    private static void cache(String key, String json) {
        // commit writes synchronously, so the entry is there before the request; for method
        // bookList with {"type":"3"} the key is "bookListtype3".
        RuntimeEnvironment.getApplication().getSharedPreferences("NETDATACACHE", Context.MODE_PRIVATE).edit().putString(key, json).commit();
    }

    private static Answer requestBookList() throws Exception {
        Answer answer = new Answer();
        // VersionItem serves only as a class with a pid field to parse into.
        ApiManager.getInstance().requestUnion("bookList", new JSONObject().put("type", "3"), VersionItem.class, answer);
        waitFor(() -> answer.done);
        return answer;
    }

    @Test
    public void errorAnswerOrFailedCallFallsBackToCache() throws Exception {
        // With nothing cached, the server's error code reaches onError.
        assertEquals("an error answer and nothing cached", -32601, requestBookList().code);

        cache("bookListtype3", "{\"pid\":\"cached\"}");
        assertEquals("cached", ((VersionItem) requestBookList().result).pid);
        String port = System.getProperty("https.proxyPort");
        // HTTPS through port 1 fails, so the cached answer must come back; the finally block puts
        // the port back for later tests.
        System.setProperty("https.proxyPort", "1");
        try {
            assertEquals("a failed call", "cached", ((VersionItem) requestBookList().result).pid);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void deviceInfoGoesToServerOnlyOverTls() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Only HTTP is broken, yet versionCheck with device info still answers, so that request
        // goes over HTTPS.
        System.setProperty("http.proxyPort", "1");
        try {
            Answer answer = new Answer();
            ApiManager.getInstance().requestUnion("versionCheck", ApiManager.getInstance().buildParams(), VersionItem.class, answer);
            waitFor(() -> answer.done);
            assertTrue(((VersionItem) answer.result).pid.matches("\\d+"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void offlineGivesCachedDataOrNoNetworkError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String noNetwork = RuntimeEnvironment.getApplication().getString(R.string.nonettoasttip);
        Answer answer = requestBookList();
        // Offline with nothing cached gives code 0 and the no-network text; with a cache entry the
        // cached data comes back and the text is toasted.
        assertEquals(0, answer.code);
        assertEquals(noNetwork, answer.message);

        cache("bookListtype3", "{\"pid\":\"cached\"}");
        assertEquals("cached", ((VersionItem) requestBookList().result).pid);
        assertEquals(noNetwork, toastText());
    }

    @Test
    public void jsonRpcGivesResultOrErrorCodeAndMessage() throws Exception {
        Answer result = new Answer();
        new JsonRpcRequester().send("http://api.reader.example/readUnionOfficial/readUnion", "versionCheck",
                new JSONObject().put("versioncode", "2").put("pid", "7"), result);
        waitFor(() -> result.done);
        // The requester hands over the raw result text; for versioncode "2" the answer carries no
        // "update".
        JSONObject version = new JSONObject((String) result.result);
        assertEquals("7", version.getString("pid"));
        assertTrue(!version.has("update"));

        Answer error = new Answer();
        new JsonRpcRequester().send("http://api.reader.example/readUnionOfficial/readUnion", "nope", new JSONObject(), error);
        waitFor(() -> error.done);
        // An unknown method yields the server's error code and a message naming the method.
        assertEquals(-32601, error.code);
        assertTrue(error.message, error.message.contains("nope"));
    }

    @Test
    public void nullErrorOrAnswerThatIsNoJsonObjectIsAnError() throws Exception {
        String[] answers = {"{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":null}", "server busy", "[1]"};
        // Port 0 lets the system choose a free port, on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path picks the body: "/1" gives index 1, the plain text.
            byte[] body = answers[Integer.parseInt(exchange.getRequestURI().getPath().substring(1))].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            for (int i = 0; i < answers.length; i++) {
                Answer error = new Answer();
                new JsonRpcRequester().send("http://127.0.0.1:" + server.getAddress().getPort() + "/" + i, "versionCheck", new JSONObject(), error);
                waitFor(() -> error.done);
                // A null error gives code 0; plain text and a JSON array give -2.
                assertEquals(answers[i], i == 0 ? 0 : -2, error.code);
            }
        } finally {
            server.stop(0);
        }
    }
}
