/*
 * Runs one request per task. doInBackground sends the first HttpApi and reads the whole reply as
 * UTF-8 text. onPostExecute passes that text to the receiver together with the requestType label,
 * so one receiver can tell several kinds of request apart.
 */
package co.zenvavia.attendance;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends an HttpApi request off the main thread and hands the reply's JSON to the receiver's
 * onHttpResponseReceived on the main thread. An HTTP error status gives a JSON with
 * httpErrorResponseCode and httpErrorResponseMessage (the reply's text); no answer at all gives
 * code 0 and the failure's message.
 */
public class SendHttpRequestTask extends AsyncTask<HttpApi, Void, String> {

    /**
     * Called once per execution, on the main thread, from onPostExecute.
     */
    private final OnHttpResponseReceived receiver;
    /**
     * An arbitrary label chosen by the caller; it is echoed back to the receiver and added to the
     * failure log.
     */
    private final String requestType;

    public SendHttpRequestTask(OnHttpResponseReceived receiver, String requestType) {
        this.receiver = receiver;
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(HttpApi... httpApis) {
        try {
            // execute must be given at least one HttpApi; any beyond the first are ignored.
            HttpURLConnection connection = httpApis[0].send();
            int responseCode = connection.getResponseCode();
            // Any status below 400, redirects included, counts as success, and its body is
            // returned unchanged.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                return readText(connection.getInputStream());
            }
            InputStream errorStream = connection.getErrorStream();
            // getErrorStream is null when the error reply has no body, so the status line's reason
            // phrase is used instead. A 409 with body "Already reported in on X" gives
            // {"httpErrorResponseCode":"409","httpErrorResponseMessage":"Already reported in on
            // X"}.
            return errorJson(responseCode, errorStream == null ? connection.getResponseMessage() : readText(errorStream));
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "doInBackground: " + requestType, e);
            // Code 0 marks a request that got no reply at all, such as a refused connection;
            // e.toString() puts the exception's class name before its message.
            return errorJson(0, e.toString());
        }
    }

    @Override
    protected void onPostExecute(String responseObjectJson) {
        receiver.onHttpResponseReceived(requestType, responseObjectJson);
    }

    private static String readText(InputStream inputStream) throws IOException {
        try (InputStream stream = inputStream) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
            // All bytes are decoded at once, so a multibyte character split across two reads of
            // the 8192-byte buffer stays whole.
            return text.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String errorJson(int responseCode, String responseMessage) {
        try {
            return new JSONObject()
                    .put("httpErrorResponseCode", String.valueOf(responseCode))
                    .put("httpErrorResponseMessage", responseMessage)
                    .toString();
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, which cannot happen with
            // these fixed keys and string values.
            throw new IllegalStateException(e);
        }
    }
}
