package cn.beldavo.factory.zstdnet.direct;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.util.AttributeKey;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

import net.minecraft.class_2532;
import net.minecraft.class_2534;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2889;
import net.minecraft.class_2907;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectTransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectTransport.class);
    private static final String MARKER = "\u0000zstdnet-direct-v1";
    private static final int SIGNAL_BASE = 0x5A530000;
    private static final int SIGNAL_MASK = 0xFFFFFF00;
    private static final int VANILLA_THRESHOLD = 1 << 20;
    private static final String INBOUND = "zstdnet_stream_decoder";
    private static final String OUTBOUND = "zstdnet_stream_encoder";
    private static final AttributeKey<Boolean> CAPABLE = AttributeKey.valueOf("zstdnet:direct_capable");
    private static final AttributeKey<Boolean> SERVER_ARMED = AttributeKey.valueOf("zstdnet:direct_server_armed");
    private static final AttributeKey<Integer> SERVER_LEVEL = AttributeKey.valueOf("zstdnet:direct_server_level");
    private static final ThreadLocal<String> RAW_HANDSHAKE_HOST = new ThreadLocal<>();

    private static final LongConsumer NOOP_LONG = ignored -> {
    };
    private static final IntConsumer NOOP_INT = ignored -> {
    };

    private static volatile IntSupplier clientLevel = () -> 3;
    private static volatile LongConsumer serverRawIngress = NOOP_LONG;
    private static volatile LongConsumer serverRawEgress = NOOP_LONG;
    private static volatile LongConsumer serverWireIngress = NOOP_LONG;
    private static volatile LongConsumer serverWireEgress = NOOP_LONG;
    private static volatile IntConsumer serverConnections = NOOP_INT;
    private static volatile ClientSession clientSession;

    private DirectTransport() {
    }

    public static void configureClientLevel(IntSupplier supplier) {
        clientLevel = supplier == null ? (() -> 3) : supplier;
    }

    public static void configureServerMetrics(LongConsumer rawIngress, LongConsumer rawEgress,
                                              LongConsumer wireIngress, LongConsumer wireEgress,
                                              IntConsumer connections) {
        serverRawIngress = rawIngress == null ? NOOP_LONG : rawIngress;
        serverRawEgress = rawEgress == null ? NOOP_LONG : rawEgress;
        serverWireIngress = wireIngress == null ? NOOP_LONG : wireIngress;
        serverWireEgress = wireEgress == null ? NOOP_LONG : wireEgress;
        serverConnections = connections == null ? NOOP_INT : connections;
    }

    public static String advertiseCapability(String host) {
        if (Boolean.getBoolean("zstdnet.transport.disabled") || host == null || host.contains(MARKER))
            return host;
        String advertised = host + MARKER;
        return advertised.getBytes(StandardCharsets.UTF_8).length <= 255 ? advertised : host;
    }

    /**
     * 只有携带 direct capability 的连接才会收到 0x5a53XX 激活信号，其余连接保持原有压缩包。
     */
    public static class_2596<?> replaceCompressionPacket(class_2535 connection, class_2596<?> packet) {
        if (packet instanceof class_2907 compression) {
            int original = compression.method_12634();
            int selected = serverCompressionSignal(connection, original);
            if (selected != original)
                return new class_2907(selected);
        }
        return packet;
    }

    /**
     * 若握手主机名带有 direct 标记，则记录该连接的 capability，并从握手包中剥离标记。
     */
    public static void acceptServerHandshake(class_2535 connection, class_2889 packet) {
        String host = handshakeHost(packet);
        String rawHost = RAW_HANDSHAKE_HOST.get();
        RAW_HANDSHAKE_HOST.remove();
        if ((host == null || !host.contains(MARKER)) && rawHost != null)
            host = rawHost;

        if (host == null || !host.contains(MARKER))
            return;
        channel(connection).attr(CAPABLE).set(true);
        LOGGER.info("[zstdnet-transport] direct capability accepted from {}", connection.method_10755());
        stripMarker(packet, host.replace(MARKER, ""));
    }

    /** Keeps the raw handshake host for the current thread until the handshake is accepted. */
    public static String rememberRawHandshakeHost(String host) {
        RAW_HANDSHAKE_HOST.set(host);
        return host;
    }

    public static int serverCompressionSignal(class_2535 connection, int vanillaThreshold) {
        Channel channel = channel(connection);
        if (!Boolean.TRUE.equals(channel.attr(CAPABLE).get())) {
            LOGGER.debug("[zstdnet-transport] keeping vanilla compression for {}", connection.method_10755());
            return vanillaThreshold;
        }
        int level = readServerLevel();
        channel.attr(SERVER_LEVEL).set(level);
        channel.attr(SERVER_ARMED).set(true);
        LOGGER.info("[zstdnet-transport] sending direct activation signal to {}", connection.method_10755());
        return SIGNAL_BASE | level;
    }

    /**
     * Activates the direct transport for a client activation signal or an armed server connection.
     * Returns false when the compression setup should proceed as usual.
     */
    public static boolean interceptSetupCompression(class_2535 connection, int threshold,
                                                    boolean validateDecompressed) {
        Channel channel = channel(connection);
        if ((threshold & SIGNAL_MASK) == SIGNAL_BASE) {
            int remoteLevel = Math.max(1, Math.min(22, threshold & 0xFF));
            ClientSession session = new ClientSession(connection);
            clientSession = session;
            activate(connection, Math.max(1, Math.min(22, clientLevel.getAsInt())), validateDecompressed,
                    session::addWireDown, session::addRawDown, session::addRawUp, session::addWireUp);
            channel.closeFuture().addListener(ignored -> {
                if (clientSession == session)
                    clientSession = null;
            });
            LOGGER.info("[zstdnet-transport] client direct transport active (server_level={}, encrypted={})",
                    remoteLevel, connection.method_10771());
            return true;
        }

        if (Boolean.TRUE.equals(channel.attr(SERVER_ARMED).getAndSet(false))) {
            int level = channel.attr(SERVER_LEVEL).get() == null ? 9 : channel.attr(SERVER_LEVEL).get();
            activate(connection, level, validateDecompressed, serverWireIngress,
                    serverRawIngress, serverRawEgress, serverWireEgress);
            serverConnections.accept(1);
            channel.closeFuture().addListener(ignored -> serverConnections.accept(-1));
            LOGGER.info("[zstdnet-transport] server direct transport active for {} (encrypted={})",
                    connection.method_10755(), connection.method_10771());
            return true;
        }
        return false;
    }

    public static ClientSnapshot currentClientSnapshot() {
        ClientSession session = clientSession;
        return session == null ? null : session.snapshot();
    }

    private static void activate(class_2535 connection, int outboundLevel, boolean validateDecompressed,
                                 LongConsumer inboundWire, LongConsumer inboundRaw,
                                 LongConsumer outboundRaw, LongConsumer outboundWire) {
        Channel channel = channel(connection);
        Runnable mutation = () -> {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler decompressHandler = pipeline.get("decompress");
            if (decompressHandler instanceof class_2532 decoder) {
                decoder.method_10739(VANILLA_THRESHOLD, validateDecompressed);
            } else {
                pipeline.addAfter("splitter", "decompress", new class_2532(VANILLA_THRESHOLD, validateDecompressed));
            }

            ChannelHandler compressHandler = pipeline.get("compress");
            if (compressHandler instanceof class_2534 encoder) {
                encoder.method_10742(VANILLA_THRESHOLD);
            } else {
                pipeline.addAfter("prepender", "compress", new class_2534(VANILLA_THRESHOLD));
            }

            if (pipeline.get(INBOUND) == null) {
                if (pipeline.get("decrypt") != null) {
                    pipeline.addAfter("decrypt", INBOUND, new DirectZstdStreamDecoder(inboundWire, inboundRaw));
                } else {
                    pipeline.addBefore("splitter", INBOUND, new DirectZstdStreamDecoder(inboundWire, inboundRaw));
                }
            }
            if (pipeline.get(OUTBOUND) == null) {
                if (pipeline.get("encrypt") != null) {
                    pipeline.addAfter("encrypt", OUTBOUND, new DirectZstdStreamEncoder(outboundLevel, outboundRaw, outboundWire));
                } else {
                    pipeline.addBefore("prepender", OUTBOUND, new DirectZstdStreamEncoder(outboundLevel, outboundRaw, outboundWire));
                }
            }
        };
        if (channel.eventLoop().inEventLoop())
            mutation.run();
        else
            channel.eventLoop().submit(mutation).syncUninterruptibly();
    }

    private static Channel channel(class_2535 connection) {
        try {
            Method method = connection.getClass().getMethod("channel");
            Object value = method.invoke(connection);
            if (value instanceof Channel channel)
                return channel;
        } catch (ReflectiveOperationException ignored) {
        }
        for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return (Channel) field.get(connection);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        throw new IllegalStateException("Minecraft Connection channel field not found");
    }

    private static String handshakeHost(class_2889 packet) {
        for (String methodName : new String[]{"hostName", "getHostName"}) {
            try {
                Method method = packet.getClass().getMethod(methodName);
                Object value = method.invoke(packet);
                if (value instanceof String host)
                    return host;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        for (Field field : packet.getClass().getDeclaredFields()) {
            if (field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(packet);
                    if (value instanceof String host)
                        return host;
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    private static void stripMarker(class_2889 packet, String host) {
        for (Field field : packet.getClass().getDeclaredFields()) {
            if (field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    field.set(packet, host);
                    return;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
    }

    private static int readServerLevel() {
        Properties properties = new Properties();
        Path path = Path.of("config", "zstdnet-server.properties");
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception ignored) {
            }
        }
        try {
            return Math.max(1, Math.min(22, Integer.parseInt(properties.getProperty("level", "9").trim())));
        } catch (NumberFormatException ignored) {
            return 9;
        }
    }

    private static final class ClientSession {
        private final class_2535 connection;
        private final AtomicLong rawUp = new AtomicLong();
        private final AtomicLong rawDown = new AtomicLong();
        private final AtomicLong wireUp = new AtomicLong();
        private final AtomicLong wireDown = new AtomicLong();
        private long sampledAt = System.currentTimeMillis();
        private long sampledRawUp;
        private long sampledRawDown;
        private long sampledWireUp;
        private long sampledWireDown;
        private long rawUpRate;
        private long rawDownRate;
        private long wireUpRate;
        private long wireDownRate;

        private ClientSession(class_2535 connection) {
            this.connection = connection;
        }

        private void addRawUp(long bytes) { rawUp.addAndGet(Math.max(0, bytes)); }
        private void addRawDown(long bytes) { rawDown.addAndGet(Math.max(0, bytes)); }
        private void addWireUp(long bytes) { wireUp.addAndGet(Math.max(0, bytes)); }
        private void addWireDown(long bytes) { wireDown.addAndGet(Math.max(0, bytes)); }

        private synchronized ClientSnapshot snapshot() {
            long now = System.currentTimeMillis();
            long ru = rawUp.get(), rd = rawDown.get(), wu = wireUp.get(), wd = wireDown.get();
            long elapsed = now - sampledAt;
            if (elapsed >= 500) {
                rawUpRate = rate(ru - sampledRawUp, elapsed);
                rawDownRate = rate(rd - sampledRawDown, elapsed);
                wireUpRate = rate(wu - sampledWireUp, elapsed);
                wireDownRate = rate(wd - sampledWireDown, elapsed);
                sampledRawUp = ru;
                sampledRawDown = rd;
                sampledWireUp = wu;
                sampledWireDown = wd;
                sampledAt = now;
            }
            long raw = ru + rd;
            long wire = wu + wd;
            SocketAddress remote = connection.method_10755();
            return new ClientSnapshot(String.valueOf(remote), ru, rd, wu, wd,
                    rawUpRate, rawDownRate, wireUpRate, wireDownRate,
                    raw == 0 ? 0.0 : wire * 100.0 / raw);
        }
    }

    private static long rate(long bytes, long millis) {
        return bytes <= 0 || millis <= 0 ? 0 : Math.max(0, Math.round(bytes * 1000.0 / millis));
    }

    public record ClientSnapshot(String remoteAddress, long rawUpBytes, long rawDownBytes,
                                 long wireUpBytes, long wireDownBytes, long rawUpRate,
                                 long rawDownRate, long wireUpRate, long wireDownRate,
                                 double ratioPercent) {
    }
}
