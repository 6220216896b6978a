// Stand-in for the Kingdee Cosmic platform: the workflow's HTTP client, a real request through HttpURLConnection.
package kd.bos.nocode.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.nocode.entity.WorkflowHttpResponse;

public final class WorkflowHttpClientUtils {
    private WorkflowHttpClientUtils() {
    }

    public static class FormDataEntity {
        private final String name;
        private final String value;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static WorkflowHttpResponse get(String url, Map<String, String> headers, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        return send("GET", url, headers, null, null, connectTimeout, readTimeout);
    }

    public static WorkflowHttpResponse postJson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        return send("POST", url, headers, "application/json; charset=UTF-8", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8), connectTimeout, readTimeout);
    }

    /** multipart/form-data, one text part per entity. */
    public static WorkflowHttpResponse postFormData(String url, Map<String, String> headers, List<FormDataEntity> data, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        String boundary = UUID.randomUUID().toString().replace("-", "");
        StringBuilder b = new StringBuilder();
        for (FormDataEntity e : data) {
            b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.name)
                    .append("\"\r\n\r\n").append(e.value == null ? "" : e.value).append("\r\n");
        }
        b.append("--").append(boundary).append("--\r\n");
        return send("POST", url, headers, "multipart/form-data; boundary=" + boundary, b.toString().getBytes(StandardCharsets.UTF_8), connectTimeout, readTimeout);
    }

    private static WorkflowHttpResponse send(String method, String url, Map<String, String> headers, String type, byte[] body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            if (type != null) {
                c.setRequestProperty("Content-Type", type);
            }
            if (headers != null) {
                headers.forEach(c::setRequestProperty);
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            WorkflowHttpResponse r = new WorkflowHttpResponse();
            r.setStatusCode(c.getResponseCode());
            c.getHeaderFields().forEach((k, v) -> {
                if (k != null) {
                    r.getOriginHeaders().put(k, String.join(",", v));
                }
            });
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            r.setResponseBody(in == null ? "" : read(in));
            return r;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
