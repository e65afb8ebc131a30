package cn.beldavo.factory.zstdnet.direct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.LongAdder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2889;
import net.minecraft.class_2907;
import net.minecraft.class_3246;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DirectTransportTest {
    private static final String MARKER = "\u0000zstdnet-direct-v1";
    private static final Path CONFIG = Path.of("config", "zstdnet-server.properties");
    private final List<class_2596<?>> clientGot = new ArrayList<>(), serverGot = new ArrayList<>();
    private final LongAdder rawIn = new LongAdder(), wireIn = new LongAdder(), rawOut = new LongAdder(), connections = new LongAdder();
    private boolean rewriteHost;
    private final class_2535 client = new class_2535((connection, packet) -> {
        clientGot.add(packet);
        if (packet instanceof class_2907 compression) connection.method_10760(compression.method_12634(), false);
    });
    private final class_2535 server = new class_2535((connection, packet) -> {
        serverGot.add(packet);
        if (packet instanceof class_2889 handshake) {
            new class_3246(connection).method_12576(rewriteHost ? new class_2889(767, "rewritten", 25565, 2) : handshake);
            connection.method_10752(new class_2907(256), () -> connection.method_10760(256, true));
        }
    });
    private final EmbeddedChannel clientChannel = new EmbeddedChannel(), serverChannel = new EmbeddedChannel();

    DirectTransportTest() {
        class_2535.method_48311(clientChannel.pipeline(), client);
        class_2535.method_48311(serverChannel.pipeline(), server);
        DirectTransport.configureServerMetrics(rawIn::add, rawOut::add, wireIn::add, null, connections::add);
    }

    @AfterEach
    void cleanUp() throws Exception {
        System.clearProperty("zstdnet.transport.disabled");
        Files.deleteIfExists(CONFIG);
    }

    /** Moves the bytes each side wrote to the other until both are quiet; chunk splits each write. */
    private void pump(int chunk) {
        for (boolean moved = true; moved; ) {
            moved = move(clientChannel, serverChannel, chunk) | move(serverChannel, clientChannel, chunk);
        }
    }

    private static boolean move(EmbeddedChannel from, EmbeddedChannel to, int chunk) {
        boolean moved = false;
        for (ByteBuf bytes; (bytes = from.readOutbound()) != null; moved = true) {
            while (bytes.isReadable()) to.writeInbound(bytes.readRetainedSlice(Math.min(chunk, bytes.readableBytes())));
            bytes.release();
        }
        return moved;
    }

    private void login() {
        client.method_52903("play.example", 25565);
        pump(Integer.MAX_VALUE);
    }

    private static boolean direct(EmbeddedChannel channel) {
        return channel.pipeline().get("zstdnet_stream_decoder") != null && channel.pipeline().get("zstdnet_stream_encoder") != null;
    }

    private byte[] roundTrip(byte[] payload, int chunk) {
        client.method_10743(new class_2658(payload));
        pump(chunk);
        return ((class_2658) serverGot.get(serverGot.size() - 1)).payload();
    }

    @Test
    void serverAcceptsTheMarkerStripsItAndSignalsTheConfiguredLevel() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "level = 5\n");
        login();
        assertEquals("play.example", ((class_2889) serverGot.get(0)).comp_1570());
        assertEquals(0x5A530005, ((class_2907) clientGot.get(0)).method_12634());
    }

    @Test
    void bothSidesActivateBesideVanillaCompressionAndCount() {
        login();
        assertTrue(direct(clientChannel));
        assertTrue(direct(serverChannel));
        List<String> names = serverChannel.pipeline().names();
        assertEquals(List.of("zstdnet_stream_decoder", "splitter", "decompress", "decoder",
                "zstdnet_stream_encoder", "prepender", "compress", "encoder", "packet_handler"), names.subList(0, 9));
        assertEquals(1, connections.sum());
        serverChannel.close();
        assertEquals(0, connections.sum());
    }

    @Test
    void payloadCrossesTheStreamAndTheSnapshotAndMetricsMove() {
        login();
        byte[] payload = "block update ".repeat(2000).getBytes();
        assertArrayEquals(payload, roundTrip(payload, Integer.MAX_VALUE));
        DirectTransport.ClientSnapshot snapshot = DirectTransport.currentClientSnapshot();
        assertTrue(snapshot.rawUpBytes() > payload.length);
        assertTrue(snapshot.wireUpBytes() < snapshot.rawUpBytes() / 10);
        assertTrue(snapshot.ratioPercent() < 100);
        assertTrue(rawIn.sum() >= payload.length);
        assertTrue(wireIn.sum() > 0 && wireIn.sum() < rawIn.sum() / 10);
    }

    @Test
    void vanillaCompressionSetupIsSkippedOnceDirect() {
        login();
        byte[] payload = "chunk data ".repeat(200).getBytes();
        server.method_10743(new class_2658(payload));
        pump(Integer.MAX_VALUE);
        assertArrayEquals(payload, ((class_2658) clientGot.get(clientGot.size() - 1)).payload());
        // Vanilla's threshold of 256 would have deflated the frame before it reached the stream.
        assertTrue(rawOut.sum() > payload.length, "raw bytes into the server's stream: " + rawOut.sum());
    }

    @Test
    void aHostRewrittenBeforeTheListenerIsAcceptedThroughTheRawHost() {
        rewriteHost = true;
        login();
        assertTrue(direct(clientChannel));
        assertTrue(direct(serverChannel));
    }

    @Test
    void largeMessagesAndFramesSplitOverManyReadsDecode() {
        login();
        byte[] payload = new byte[300 * 1024];
        new Random(7).nextBytes(payload);
        assertArrayEquals(payload, roundTrip(payload, Integer.MAX_VALUE));
        byte[] text = "split ".repeat(30_000).getBytes();
        assertArrayEquals(text, roundTrip(text, 3));
    }

    @Test
    void activatesBesideEncryption() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        client.method_10746(cipher(Cipher.DECRYPT_MODE, key), cipher(Cipher.ENCRYPT_MODE, key));
        server.method_10746(cipher(Cipher.DECRYPT_MODE, key), cipher(Cipher.ENCRYPT_MODE, key));
        login();
        List<String> names = clientChannel.pipeline().names();
        assertEquals(names.indexOf("decrypt") + 1, names.indexOf("zstdnet_stream_decoder"));
        assertEquals(names.indexOf("encrypt") + 1, names.indexOf("zstdnet_stream_encoder"));
        byte[] payload = "encrypted ".repeat(500).getBytes();
        assertArrayEquals(payload, roundTrip(payload, 100));
    }

    private static Cipher cipher(int mode, SecretKeySpec key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
        return cipher;
    }

    @Test
    void peerWithoutTheMarkerKeepsVanillaCompression() {
        System.setProperty("zstdnet.transport.disabled", "true");
        login();
        assertEquals(256, ((class_2907) clientGot.get(0)).method_12634());
        assertFalse(direct(clientChannel));
        assertFalse(direct(serverChannel));
        assertNotNull(serverChannel.pipeline().get("compress"));
        byte[] payload = "vanilla ".repeat(100).getBytes();
        assertArrayEquals(payload, roundTrip(payload, Integer.MAX_VALUE));
    }

    @Test
    void markerIsLeftOffWhenTooLongOrAlreadyThere() {
        assertEquals("host" + MARKER, DirectTransport.advertiseCapability("host" + MARKER));
        String longHost = "h".repeat(255 - MARKER.length() + 1);
        assertEquals(longHost, DirectTransport.advertiseCapability(longHost));
        assertNull(DirectTransport.advertiseCapability(null));
    }

    @Test
    void serverLevelDefaultsToNineAndIsClamped() throws Exception {
        assertEquals(0x5A530009, signal());
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "level=fast\n");
        assertEquals(0x5A530009, signal());
        Files.writeString(CONFIG, "level=30\n");
        assertEquals(0x5A530016, signal());
        Files.writeString(CONFIG, "level=0\n");
        assertEquals(0x5A530001, signal());
    }

    private int signal() {
        EmbeddedChannel channel = new EmbeddedChannel();
        class_2535 connection = new class_2535((c, p) -> {});
        class_2535.method_48311(channel.pipeline(), connection);
        connection.method_52903("host", 1);
        ByteBuf handshake = channel.readOutbound();
        EmbeddedChannel serverSide = new EmbeddedChannel();
        class_2535 accepting = new class_2535((c, p) -> new class_3246(c).method_12576((class_2889) p));
        class_2535.method_48311(serverSide.pipeline(), accepting);
        serverSide.writeInbound(handshake);
        return ((class_2907) DirectTransport.replaceCompressionPacket(accepting, new class_2907(256))).method_12634();
    }
}
