// Stand-in for the B4J runtime's OkHttpClientWrapper: sends requests with the JDK's java.net.http,
// then raises <event>_responsesuccess(body, taskId) or <event>_responseerror(reason, statusCode, taskId).
package anywheresoftware.b4h.okhttp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import anywheresoftware.b4a.BA;
import javafx.application.Platform;

public class OkHttpClientWrapper {
    private final HttpClient client = HttpClient.newHttpClient();
    private String event;

    public void Initialize(String event) {
        this.event = event;
    }

    /** Sends once the calling code has returned, so headers set after this call go out too. */
    public void Execute(BA ba, OkHttpRequest request, int taskId) {
        Platform.runLater(() -> client.sendAsync(request.builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, error) -> {
                    if (error == null && response.statusCode() / 100 == 2)
                        ba.raiseEventFromUI(this, event + "_responsesuccess", response.body(), taskId);
                    else if (error == null)
                        ba.raiseEventFromUI(this, event + "_responseerror", response.body(), response.statusCode(), taskId);
                    else
                        ba.raiseEventFromUI(this, event + "_responseerror", error.toString(), -1, taskId);
                }));
    }

    public static class OkHttpRequest {
        private HttpRequest.Builder builder;

        public void InitializePost2(String url, byte[] data) {
            builder = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofByteArray(data));
        }

        public void SetHeader(String name, String value) {
            builder.setHeader(name, value);
        }
    }
}
