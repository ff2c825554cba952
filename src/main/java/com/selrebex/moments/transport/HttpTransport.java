/*
 * Sends JSON POST requests to one base URL, with the API key in the query string, on a small
 * thread pool. The public post submits a task that runs the private post, which writes the body
 * with JsonMapper, reads the status and reports through a callback. The task turns a callback
 * error into an exception and otherwise broadcasts a local payload-sent intent. One shared
 * instance is built by the first getInstance call.
 */
package com.selrebex.moments.transport;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrebex.moments.MomentsConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class HttpTransport {
    private static HttpTransport instance = null;

    final String baseUrl;
    public String apiKey;
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;

    private HttpTransport( String baseUrl,
                           MomentsConfig momentsConfig,
                           LocalBroadcastManager serviceBroadcastManager
    ) {
        this.baseUrl = baseUrl;
        apiKey = momentsConfig.key;
        broadcastManager = serviceBroadcastManager;
        // The key is checked after the fields are set, so a null or empty key fails construction
        // and getInstance leaves instance null, letting a later call try again.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new RuntimeException("Moments SDK: API Key cannot be empty!");
        }
        // A SynchronousQueue holds no tasks, so a task goes to an idle or new thread, up to two.
        // When both are busy, CallerRunsPolicy runs the task on the submitting thread, which then
        // blocks until the request ends.
        BlockingQueue<Runnable> synchronousQueue = new SynchronousQueue<>();
        executor = new ThreadPoolExecutor(1, 2, 60, TimeUnit.SECONDS, synchronousQueue,
                new ThreadPoolExecutor.CallerRunsPolicy());

    }

    public static HttpTransport getInstance(
            String baseUrl,
            MomentsConfig momentsConfig,
            LocalBroadcastManager serviceBroadcastManager){
        // Only the first call's arguments are used; later calls return the existing instance
        // whatever they pass.
        if (instance == null){
            instance = new HttpTransport(baseUrl, momentsConfig, serviceBroadcastManager);
        }

        return instance;
    }

    public final <T, R> Future<R> post(final String path, final T payload,
            final Class<R> cls) {
        return executor.submit(new Callable<R>() {

            // Set by the callback, which runs synchronously inside the private post on the same
            // thread, so it is assigned before call returns.
            private R result;

            public R call() throws Exception {
                post(path, payload, new ResponseCallback<R>() {

                    public void onResponse(int statusCode, R response,
                            com.selrebex.moments.model.Error error) {
                        // Only the catch path in the private post passes an error, so the thrown
                        // RestException escapes call, skips the broadcast and reaches Future.get
                        // wrapped in an ExecutionException.
                        if (error != null) {
                            throw new RestException(statusCode, error);
                        }
                        result = response;
                    }
                }, cls);
                // Sent for every request that did not throw, including non-2xx responses, which
                // report a null error; MainActivity counts these intents.
                broadcastManager.sendBroadcast(new Intent("com.selrebex.moments.PAYLOAD_SENT_INTENT"));
                return result;
            }
        });
    }

    private <T, R> void post(
            String path, T payload, final ResponseCallback<R> cb, final Class<R> cls) {
        InputStream in = null;

        try {
            int responseCode;
            JsonMapper jsonMapper = new JsonMapper();
            URL url = new URL(baseUrl + path + "?api_key="+apiKey);

            // The cast to HttpsURLConnection depends on this substring test of the base URL; both
            // branches send the same headers and body.
            if (baseUrl.contains("https://"))
            {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "LD Android client/1.0");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                // The body is written before getResponseCode, which sends the request and reads
                // the status.
                jsonMapper.writeTo(urlConnection.getOutputStream(), payload);
                responseCode = urlConnection.getResponseCode();

                if (responseCode == 200 || responseCode == 204)
                    in = urlConnection.getInputStream();
                else
                    in = urlConnection.getErrorStream();
            }
            else
            {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "LD Android client/1.0");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                jsonMapper.writeTo(urlConnection.getOutputStream(), payload);
                responseCode = urlConnection.getResponseCode();
                if (responseCode == 200 || responseCode == 204){
                    in = urlConnection.getInputStream();

                }
                else
                {
                    in = urlConnection.getErrorStream();
                }

            }

            // Only 200 yields a response body; 204 and every other code report null response and
            // null error, so failure shows only in statusCode.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    cb.onResponse(responseCode, JsonMapper.readResponse(in), null);
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    cb.onResponse(HttpURLConnection.HTTP_NO_CONTENT, null, null);
                    break;
                default:
                    JsonMapper.readResponse(in);

                    cb.onResponse(responseCode, null, null);
                    break;
            }
        } catch (Exception e)
        {
            Log.e("LDTransport", "POST failed", e);
            e.printStackTrace();
            // Any exception, such as a bad URL or an IOException, is reported as status 503 with a
            // Network Error.
            cb.onResponse(503, null, new com.selrebex.moments.model.Error("Network Error"));
        }

    }
}
