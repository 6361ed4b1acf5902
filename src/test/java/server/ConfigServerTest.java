package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigServerTest {

    @BeforeClass
    public static void start() throws IOException {
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
    }

    @AfterClass
    public static void stop() {
        ConfigServer.stop();
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:8077/" + path).openConnection();
    }

    @Test
    public void postOfTheSplashFormGetsTheUnpaidConfiguration() throws IOException {
        HttpURLConnection c = open("biblia.en.audio.json");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("request=abc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("\"run\": \"0\""));
            assertTrue(body, body.contains("\"natives\""));
        }
    }

    @Test
    public void missingFilesAndPathsOutsideTheFolderAre404() throws IOException {
        assertEquals(404, open("a/missing.html").getResponseCode());
        // the project's pom.xml exists, but outside the served folder
        assertEquals(404, open("a/%2e%2e/%2e%2e/%2e%2e/%2e%2e/pom.xml").getResponseCode());
    }
}
