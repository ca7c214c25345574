package co.zenvavia.attendance;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request to serverUrl + requestPath. REQUEST_METHOD_POST sends the parameters, which the
 * callers have already percent-encoded, as a form body (POST); any other value sends them in the
 * query string (GET).
 */
public class HttpApi {

    public static final int REQUEST_METHOD_POST = 2;

    private final int requestMethod;
    private final String requestUrl;
    private final String encodedParameters;

    public HttpApi(int requestMethod, String serverUrl, String requestPath, Map<String, String> requestParameters) {
        this.requestMethod = requestMethod;
        this.requestUrl = serverUrl + requestPath;
        StringBuilder parameters = new StringBuilder();
        for (Map.Entry<String, String> parameter : requestParameters.entrySet()) {
            parameters.append(parameters.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        this.encodedParameters = parameters.toString();
    }

    /** Sends the request; the caller reads the reply from the returned connection. */
    public HttpURLConnection send() throws IOException {
        if (requestMethod != REQUEST_METHOD_POST) {
            return (HttpURLConnection) new URL(requestUrl + "?" + encodedParameters).openConnection();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream body = connection.getOutputStream()) {
            body.write(encodedParameters.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
