// Stand-in for the Azure speech service's synthesis endpoint (a remote service, not to be had
// here): a local WebSocket server on 127.0.0.1 that the real Speech SDK synthesizes against when
// SpeechConfig.fromHost points it here. It speaks the part of the service's protocol the SDK's
// synthesis needs: it takes the key or bearer token header, the synthesis.context (the audio
// format asked for) and the ssml message, and answers turn.start, response, the audio in binary
// messages and turn.end, matching X-RequestId. The audio is a quiet tone, 150 ms per character of
// the SSML's text, in the raw PCM format asked for (the SDK adds the RIFF header itself). As the service does for a failed synthesis, it
// closes the connection with code 1007 for SSML it can't read, a voice not named by its locale
// (such as zh-CN-XiaoxiaoNeural) or a format it doesn't give.
package com.ixrenia.server;

import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class TtsServiceStandIn extends WebSocketServer {
    private static final int MS_PER_CHAR = 150;
    /**
     * Only raw 16-bit mono PCM is accepted. The service also gives other formats, such as
     * RIFF-wrapped PCM and MP3, which this stub refuses with 1007.
     */
    private static final Pattern FORMAT = Pattern.compile("raw-(\\d+)(k?)hz-16bit-mono-pcm");
    /**
     * Any name shaped like a locale-prefixed voice passes, so a voice the service doesn't have
     * still gets audio here, where the service fails the synthesis.
     */
    private static final Pattern VOICE = Pattern.compile("[a-z]{2,3}-[A-Z]{2}-\\S+");

    private final CountDownLatch started = new CountDownLatch(1);

    private TtsServiceStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setDaemon(true);
    }

    /** Starts a stand-in on an ephemeral port and returns once it listens. */
    public static TtsServiceStandIn launch() {
        TtsServiceStandIn server = new TtsServiceStandIn();
        server.start();
        try {
            server.started.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** The host to give SpeechConfig.fromHost, e.g. ws://127.0.0.1:40123. */
    public String getHost() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        // The service refuses a connection that carries neither a key nor a bearer token.
        if (request.getFieldValue("Ocp-Apim-Subscription-Key").isEmpty()
                && !request.getFieldValue("Authorization").matches("Bearer \\S+")) {
            // Only presence is checked: any non-empty key or any bearer token is let in here,
            // where the service also refuses one that is not valid.
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unauthorized");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        int split = message.indexOf("\r\n\r\n");
        String headers = split < 0 ? message : message.substring(0, split);
        String body = split < 0 ? "" : message.substring(split + 4);
        String path = header(headers, "Path");
        if ("synthesis.context".equalsIgnoreCase(path)) {
            // The SDK asks for its format here, e.g. raw-24khz-16bit-mono-pcm, before each ssml.
            conn.setAttachment(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("synthesis")
                    .getAsJsonObject("audio").get("outputFormat").getAsString());
        } else if ("ssml".equalsIgnoreCase(path)) {
            synthesize(conn, header(headers, "X-RequestId"), body);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    private void synthesize(WebSocket conn, String requestId, String ssml) {
        Matcher format = FORMAT.matcher(String.valueOf((Object) conn.getAttachment()));
        if (!format.matches()) {
            conn.close(CloseFrame.NO_UTF8, "Unsupported output format: " + conn.getAttachment());
            return;
        }
        String voice;
        String text;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ssml.getBytes(StandardCharsets.UTF_8)));
            Element voiceElement = (Element) document.getElementsByTagName("voice").item(0);
            voice = voiceElement == null ? "" : voiceElement.getAttribute("name");
            text = document.getDocumentElement().getTextContent().trim().replaceAll("\\s+", " ");
        } catch (Exception e) {
            conn.close(CloseFrame.NO_UTF8, "Invalid SSML: " + e.getMessage());
            return;
        }
        if (!VOICE.matcher(voice).matches()) {
            conn.close(CloseFrame.NO_UTF8, "Unsupported voice " + voice + ".");
            return;
        }

        int sampleRate = Integer.parseInt(format.group(1)) * (format.group(2).isEmpty() ? 1 : 1000);
        byte[] audio = tone(sampleRate, (long) text.length() * MS_PER_CHAR);

        String streamId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String serviceTag = UUID.randomUUID().toString().replace("-", "");
        sendText(conn, requestId, "turn.start", "{\"context\":{\"serviceTag\":\"" + serviceTag + "\"}}");
        sendText(conn, requestId, "response", "{\"context\":{\"serviceTag\":\"" + serviceTag
                + "\"},\"audio\":{\"type\":\"inline\",\"streamId\":\"" + streamId + "\"}}");
        byte[] audioHeaders = ("X-RequestId:" + requestId + "\r\nX-StreamId:" + streamId + "\r\nPath:audio\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        // Chunks of half a second, as the service streams audio while it synthesizes.
        int chunk = sampleRate;
        for (int offset = 0; offset < audio.length; offset += chunk) {
            int length = Math.min(chunk, audio.length - offset);
            ByteBuffer frame = ByteBuffer.allocate(2 + audioHeaders.length + length);
            frame.putShort((short) audioHeaders.length).put(audioHeaders).put(audio, offset, length).flip();
            conn.send(frame);
        }
        sendText(conn, requestId, "turn.end", "{}");
    }

    private static void sendText(WebSocket conn, String requestId, String path, String body) {
        conn.send("X-RequestId:" + requestId + "\r\nContent-Type:application/json; charset=utf-8\r\nPath:" + path
                + "\r\n\r\n" + body);
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /** A quiet 220 Hz tone, 16-bit little-endian mono samples. */
    private static byte[] tone(int sampleRate, long durationMs) {
        int samples = (int) (sampleRate * durationMs / 1000);
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (600 * Math.sin(2 * Math.PI * 220 * i / sampleRate)));
        }
        return pcm.array();
    }
}
