package app.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

/**
 * One-shot HTTPS GET; casting to HttpsURLConnection makes a plain http URL fail with
 * ClassCastException.
 */
public class HttpGetRequest {

    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public HttpGetRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Keys and values are appended as given with no URL encoding; a null value becomes "key=".
     * Order follows the map's iteration order.
     */
    private String buildQuery(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry<String, String> firstParameter = iterator.next();
        query.append(firstParameter.getKey()).append("=").append(firstParameter.getValue() != null ? firstParameter.getValue() : "");
        while (iterator.hasNext()) {
            Map.Entry<String, String> parameter = iterator.next();
            query.append("&").append(parameter.getKey()).append("=").append(parameter.getValue() != null ? parameter.getValue() : "");
        }
        return query.toString();
    }

    /**
     * Example: "a?x=1" with {y=2} gives "a?x=1&y=2"; "a?" gives "a?&y=2", since only a trailing
     * "&" is checked.
     */
    private String appendQuery(String url, Map<String, String> parameters) {
        String query = buildQuery(parameters);
        if (query.isEmpty()) {
            return url;
        } else if (url.contains("?")) {
            if (url.endsWith("&")) {
                return url + query;
            } else {
                return url + "&" + query;
            }
        } else {
            return url + "?" + query;
        }
    }

    /**
     * Reads the whole body as UTF-8 in 8192-char chunks, whatever charset the server declares.
     */
    private String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] buffer = new char[0x2000];
        StringBuilder builder = new StringBuilder();
        int len;
        while ((len = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, len);
        }
        return builder.toString();
    }

    public HttpResponse execute() throws IOException {

        int responseCode;
        String content = null;
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        try {
            String urlString = appendQuery(url, params);
            // The full URL, query included, goes to the log.
            Logger.getLogger().i("GET Request URL: " + urlString);
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            // Both timeouts are 10 seconds.
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(10 * 1000);
            connection.setRequestMethod("GET");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            connection.connect();
            // Reading the code first means a 4xx or 5xx makes getInputStream throw, so the caller
            // gets an IOException rather than an HttpResponse.
            responseCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            if (inputStream != null) {

                content = readStream(inputStream);

            }

        } finally {
            // The stream closes before disconnect, and both run even when a step above throws.
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }


        return new HttpResponse(responseCode, content);
    }

    /**
     * Headers must be added before execute; repeated keys overwrite earlier values.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
