// Stand-in for the firmware update server (it cannot be had here): on this machine, it answers the
// app's firmware lookup from a folder of firmware files, and serves those files.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A firmware file is named {@code <model>_<firmware version>.<ext>}, or {@code <model>_<firmware
 * version>} with no extension (and a version with no dot). POST api/ota/update answers
 * the newest file for the request's model, under files/, with code 0, or code 1 when the folder has
 * none for it.
 */
public class UpdateServer extends Dispatcher {
    /** The folder of firmware files it answers from; a run may point it elsewhere at any time. */
    public volatile File folder;
    private final MockWebServer server = new MockWebServer();
    /** Every lookup received, as its JSON body, in order. */
    public final BlockingQueue<JsonObject> lookups = new LinkedBlockingQueue<>();

    public UpdateServer(File folder) {
        this.folder = folder;
        server.setDispatcher(this);
    }

    /** Starts it on this machine; returns the base URL the app is to use. */
    public String start() throws IOException {
        server.start();
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("POST".equals(request.getMethod()) && path.equals("/api/ota/update")) {
            JsonObject query = new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class);
            lookups.add(query);
            return lookup(query);
        }
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if ("GET".equals(request.getMethod()) && path.startsWith("/files/") && file.isFile()) {
            try {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse lookup(JsonObject query) {
        String model = query.get("model").getAsString();
        File best = null;
        String bestVersion = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot <= model.length()) {
                // No extension: the version runs to the end of the name.
                dot = name.length();
            }
            if (name.startsWith(model + "_") && dot > model.length()) {
                String version = name.substring(model.length() + 1, dot);
                if (bestVersion == null || compareVersions(version, bestVersion) > 0) {
                    best = file;
                    bestVersion = version;
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (best == null) {
            answer.addProperty("code", 1);
            answer.addProperty("msg", "no firmware for model " + model);
            return json(answer);
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", query.get("name").getAsString());
        data.addProperty("device_type", query.get("device_type").getAsInt());
        data.addProperty("firmware_ver", bestVersion);
        data.addProperty("hardware_ver", query.get("hardware_ver").getAsString());
        data.addProperty("ota_path", server.url("/files/" + best.getName()).toString());
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        answer.add("data", data);
        return json(answer);
    }

    /** Dotted versions, number by number: 1.10 is newer than 1.9. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
