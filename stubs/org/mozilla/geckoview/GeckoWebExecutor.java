// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoWebExecutor (the engine's
// network access), written from the project's callers.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Makes real http(s) requests with HttpURLConnection on a background thread and settles on the
 * main looper. Sessions read their pages through the same helpers.
 */
public class GeckoWebExecutor {
    /** Connect and read timeout of every request. */
    private static final int TIMEOUT_MS = 30_000;

    /** The engine's network threads. */
    static final ExecutorService NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gecko-network");
        thread.setDaemon(true);
        return thread;
    });

    private final GeckoRuntime runtime;

    public GeckoWebExecutor(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Sends the request and settles with the response (its body still to be read) or with a
     * WebRequestError. Flag 8 asks for a private fetch: the stand-in keeps no cookies or cache, so
     * every fetch already leaves nothing behind.
     */
    public GeckoResult<WebResponse> fetch(WebRequest request, int flags) {
        GeckoResult<WebResponse> result = new GeckoResult<>();
        NETWORK.execute(() -> {
            try {
                WebResponse response = respond(open(request.uri, null));
                postToMain(() -> result.complete(response));
            } catch (Exception error) {
                WebRequestError failure = toError(error);
                postToMain(() -> result.completeExceptionally(failure));
            }
        });
        return result;
    }

    static void postToMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Opens a GET connection for an http(s) address. */
    static HttpURLConnection open(String uri, String userAgent) throws Exception {
        URL url = new URL(uri);
        String scheme = url.getProtocol();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new WebRequestError(WebRequestError.ERROR_UNKNOWN_PROTOCOL, WebRequestError.CATEGORY_URI);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** Sends the request and wraps the answer; the body is the error stream for 4xx and 5xx. */
    static WebResponse respond(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() == null) continue; // the status line
            headers.put(field.getKey(), String.join(", ", field.getValue()));
        }
        return new WebResponse(
                connection.getURL().toString(),
                status,
                headers,
                status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }

    /** The error code and category that mean what went wrong. */
    static WebRequestError toError(Throwable error) {
        if (error instanceof WebRequestError) return (WebRequestError) error;
        String message = String.valueOf(error.getMessage());
        int code;
        int category;
        if (error instanceof MalformedURLException) {
            code = message.contains("unknown protocol")
                    ? WebRequestError.ERROR_UNKNOWN_PROTOCOL : WebRequestError.ERROR_MALFORMED_URI;
            category = WebRequestError.CATEGORY_URI;
        } else if (error instanceof IllegalArgumentException) {
            code = WebRequestError.ERROR_MALFORMED_URI;
            category = WebRequestError.CATEGORY_URI;
        } else if (error instanceof UnknownHostException) {
            code = WebRequestError.ERROR_UNKNOWN_HOST;
            category = WebRequestError.CATEGORY_URI;
        } else if (error instanceof SocketTimeoutException) {
            code = WebRequestError.ERROR_NET_TIMEOUT;
            category = WebRequestError.CATEGORY_NETWORK;
        } else if (error instanceof ConnectException) {
            code = WebRequestError.ERROR_CONNECTION_REFUSED;
            category = WebRequestError.CATEGORY_NETWORK;
        } else if (error instanceof SSLHandshakeException || error instanceof SSLPeerUnverifiedException) {
            code = WebRequestError.ERROR_SECURITY_BAD_CERT;
            category = WebRequestError.CATEGORY_SECURITY;
        } else if (error instanceof SSLException) {
            code = WebRequestError.ERROR_SECURITY_SSL;
            category = WebRequestError.CATEGORY_SECURITY;
        } else if (error instanceof ProtocolException && message.contains("redirected")) {
            code = WebRequestError.ERROR_REDIRECT_LOOP;
            category = WebRequestError.CATEGORY_NETWORK;
        } else if (error instanceof SocketException) {
            code = WebRequestError.ERROR_NET_RESET;
            category = WebRequestError.CATEGORY_NETWORK;
        } else if (error instanceof IOException) {
            code = WebRequestError.ERROR_NET_INTERRUPT;
            category = WebRequestError.CATEGORY_NETWORK;
        } else {
            code = WebRequestError.ERROR_UNKNOWN;
            category = WebRequestError.CATEGORY_UNKNOWN;
        }
        return new WebRequestError(code, category, error);
    }
}
