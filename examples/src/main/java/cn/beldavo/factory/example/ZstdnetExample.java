/*
 * Runs a real loopback exchange through DirectTransport over Netty NIO. A server bound to an
 * ephemeral port wraps each accepted channel in a connection handled by serverReceived, and a
 * client connection logs in to it. From there control passes by packets: the server answers the
 * handshake with login compression, the client applies what it got and sends the payload, the
 * server echoes it, and the client's check releases a latch. The main thread waits on that latch,
 * then prints both pipelines, the client snapshot and the server counters before closing
 * everything.
 */
package cn.beldavo.factory.example;

import cn.beldavo.factory.zstdnet.direct.DirectTransport;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2889;
import net.minecraft.class_2907;
import net.minecraft.class_3246;

/**
 * 004: the host's part. A server and a client connection over loopback; the client logs in, the
 * server sends login compression, then the payload (a file named by the argument, or the text
 * given) goes to the server and back.
 */
public final class ZstdnetExample {
    public static void main(String[] args) throws Exception {
        // A single argument naming a regular file sends that file's bytes; otherwise the arguments
        // joined by spaces, or a repeated default text, are sent as UTF-8.
        byte[] payload = args.length == 1 && Files.isRegularFile(Path.of(args[0])) ? Files.readAllBytes(Path.of(args[0]))
                : (args.length > 0 ? String.join(" ", args) : "zstdnet example payload ".repeat(400)).getBytes(StandardCharsets.UTF_8);
        LongAdder rawIn = new LongAdder(), rawOut = new LongAdder(), wireIn = new LongAdder(), wireOut = new LongAdder();
        LongAdder connections = new LongAdder();
        // Registered before either bootstrap starts, so no server connection runs without the
        // counters.
        DirectTransport.configureServerMetrics(rawIn::add, rawOut::add, wireIn::add, wireOut::add, connections::add);
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the initializer hand the accepted channel back to main for the
        // pipeline printout.
        Channel[] serverSide = new Channel[1];
        // Two event loop threads are shared by the server and the client.
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        try {
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            serverSide[0] = channel;
                            class_2535.method_48311(channel.pipeline(), new class_2535(ZstdnetExample::serverReceived));
                        }
                    }).bind(new InetSocketAddress("127.0.0.1", 0)).sync().channel();
            class_2535 client = new class_2535((connection, packet) -> {
                if (packet instanceof class_2907 compression) {
                    // Prints the threshold in hex exactly as the client received it.
                    System.out.println("client: login compression " + Integer.toHexString(compression.method_12634()));
                    // Compression setup is applied before the payload is sent, so the payload goes
                    // out under the new setup.
                    connection.method_10760(compression.method_12634(), false);
                    connection.method_10743(new class_2658(payload));
                } else if (packet instanceof class_2658 echo) {
                    System.out.println("client: " + echo.payload().length + " bytes back, intact " + Arrays.equals(payload, echo.payload()));
                    // Only the returning echo releases the main thread.
                    done.countDown();
                }
            });
            int port = ((InetSocketAddress) server.localAddress()).getPort();
            Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            class_2535.method_48311(channel.pipeline(), client);
                        }
                    }).connect("127.0.0.1", port).sync().channel();
            // Login starts only after the connect has completed, with localhost as the handshake
            // host.
            client.method_52903("localhost", port);
            // A lost or stuck exchange ends the wait after 10 seconds instead of hanging.
            if (!done.await(10, TimeUnit.SECONDS)) System.out.println("no answer within 10 s");
            System.out.println("client pipeline: " + channel.pipeline().names());
            System.out.println("server pipeline: " + serverSide[0].pipeline().names());
            // The stream decoder's presence in a pipeline is taken as the direct transport being
            // active on that side.
            System.out.println("direct transport active: client " + (channel.pipeline().get("zstdnet_stream_decoder") != null)
                    + ", server " + (serverSide[0].pipeline().get("zstdnet_stream_decoder") != null));
            System.out.println("client snapshot: " + DirectTransport.currentClientSnapshot());
            System.out.println("server counters: raw in " + rawIn + ", raw out " + rawOut + ", wire in " + wireIn
                    + ", wire out " + wireOut + ", connections " + connections);
            channel.close().sync();
            server.close().sync();
        } finally {
            // Runs even when setup fails, shutting the event loops down with no quiet period and
            // at most one second of waiting.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
        }
    }

    private static void serverReceived(class_2535 connection, class_2596<?> packet) {
        if (packet instanceof class_2889 handshake) {
            // The handshake handler runs before the compression packet is sent.
            new class_3246(connection).method_12576(handshake);
            System.out.println("server: handshake host '" + handshake.comp_1570() + "'");
            // The second argument is a callback that applies compression setup with threshold 256
            // on the server side.
            connection.method_10752(new class_2907(256), () -> connection.method_10760(256, true));
        } else if (packet instanceof class_2658 message) {
            System.out.println("server: " + message.payload().length + " bytes arrived");
            // Echoes the same bytes back in a new packet.
            connection.method_10743(new class_2658(message.payload()));
        }
    }
}
