package co.evrato.mercury.tools;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls; run them off the UI thread. A status other than 2xx throws an IOException.
 */
public class HttpTools {
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String httpGet(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    /** Posts the JSON text as the request body and returns the response body. */
    public static String httpPostFile(String url, String json) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build());
    }

    private static String execute(Request request) throws IOException {
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url());
            }
            return response.body().string();
        }
    }
}
