// Stand-in for the Baidu face API HttpsClient (com.baidu.idl.face.api.utils): POSTs a text body with
// plain HttpURLConnection (http or https) on a background thread and hands the reply text to the callback.
package com.baidu.idl.face.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpsClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-https-client");
        thread.setDaemon(true);
        return thread;
    });

    public interface Callback {
        void onFailure(Throwable e);

        /** The reply body of a 2xx answer. */
        void onResponse(String result);
    }

    public static class RequestBody {
        private String body = "";

        public void setBody(String body) {
            this.body = body;
        }
    }

    public static class RequestInfo {
        private final String url;
        private final RequestBody body;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private URL target;
        private IOException error;

        public RequestInfo(String url, RequestBody body) {
            this.url = url;
            this.body = body;
        }

        /** A later value for the same name replaces the earlier one. */
        public void setHeader(String name, String value) {
            headers.put(name, value);
        }

        /** Parses the address; a bad one is reported to the call's onFailure. */
        public void build() {
            try {
                target = new URL(url);
            } catch (IOException e) {
                error = e;
            }
        }
    }

    public class Call {
        private final RequestInfo request;

        Call(RequestInfo request) {
            this.request = request;
        }

        public void enqueue(final Callback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String result;
                    try {
                        result = post(request);
                    } catch (Throwable e) {
                        callback.onFailure(e);
                        return;
                    }
                    callback.onResponse(result);
                }
            });
        }
    }

    public Call newCall(RequestInfo request) {
        return new Call(request);
    }

    private static String post(RequestInfo request) throws IOException {
        if (request.error != null) {
            throw request.error;
        }
        if (request.target == null) {
            throw new IOException("request not built");
        }
        HttpURLConnection connection = (HttpURLConnection) request.target.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                return new String(reply.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
