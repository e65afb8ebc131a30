// Stand-in for Minecraft's net.minecraft.class_2535 (Connection, intermediary names): the packet
// handler on a netty channel whose pipeline carries Minecraft's handler names.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.net.SocketAddress;
import java.util.List;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private final BiConsumer<class_2535, class_2596<?>> listener;
    private Channel channel;
    private boolean encrypted;

    /** The listener stands in for the packet listener that handles each received packet. */
    public class_2535(BiConsumer<class_2535, class_2596<?>> listener) {
        this.listener = listener;
    }

    /** configureSerialization: frames, packet codec and this connection as "packet_handler". */
    public static void method_48311(ChannelPipeline pipeline, class_2535 connection) {
        pipeline.addLast("splitter", new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                in.markReaderIndex();
                int length = 0;
                // After three bytes the loop ends even if the high bit is still set, and the
                // partial length is used; Minecraft's frame decoder throws there.
                for (int shift = 0; shift < 21; shift += 7) {
                    if (!in.isReadable()) {
                        in.resetReaderIndex();
                        return;
                    }
                    byte next = in.readByte();
                    length |= (next & 0x7F) << shift;
                    if ((next & 0x80) == 0) break;
                }
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                out.add(in.readRetainedSlice(length));
            }
        });
        pipeline.addLast("decoder", new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                class_2540 buf = new class_2540(in);
                int id = buf.method_10816();
                // Any other id becomes a class_2658; Minecraft looks the id up in the protocol and
                // rejects an unknown one.
                out.add(id == 0 ? new class_2889(buf) : id == 3 ? new class_2907(buf) : new class_2658(buf));
            }
        });
        pipeline.addLast("prepender", new MessageToByteEncoder<ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
                new class_2540(out).method_10804(in.readableBytes());
                out.writeBytes(in);
            }
        });
        pipeline.addLast("encoder", new MessageToByteEncoder<class_2596<?>>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, class_2596<?> packet, ByteBuf out) {
                class_2540 buf = new class_2540(out);
                buf.method_10804(packet instanceof class_2889 ? 0 : packet instanceof class_2907 ? 3 : 0x7F);
                packet.method_11052(buf);
            }
        });
        pipeline.addLast("packet_handler", connection);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // The channel is taken when the handler is added, not on channel activation as in
        // Minecraft.
        channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) {
        listener.accept(this, packet);
    }

    /** initiateServerboundPlayConnection: sends the handshake for a login. */
    public void method_52903(String hostName, int port) {
        method_10743(new class_2889(767, hostName, port, 2));
    }

    public void method_10743(class_2596<?> packet) {
        method_10752(packet, null);
    }

    public void method_10752(class_2596<?> packet, class_7648 sendListener) {
        method_52906(packet, sendListener, true);
    }

    public void method_52906(class_2596<?> packet, class_7648 sendListener, boolean flush) {
        // The flush flag is ignored and each packet is flushed at once, unlike Minecraft, which
        // skips the flush when it is false and queues packets until connected.
        channel.writeAndFlush(packet).addListener(future -> {
            if (future.isSuccess() && sendListener != null) sendListener.method_45083();
        });
    }

    public SocketAddress method_10755() {
        return channel.remoteAddress();
    }

    /** setEncryptionKey: AES/CFB8 ciphers around the frames, as "decrypt" and "encrypt". */
    public void method_10746(Cipher decrypting, Cipher encrypting) {
        encrypted = true;
        channel.pipeline().addBefore("splitter", "decrypt", new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                byte[] bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                out.add(io.netty.buffer.Unpooled.wrappedBuffer(decrypting.update(bytes)));
            }
        });
        channel.pipeline().addBefore("prepender", "encrypt", new MessageToByteEncoder<ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
                byte[] bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                out.writeBytes(encrypting.update(bytes));
            }
        });
    }

    public boolean method_10771() {
        return encrypted;
    }

    /** setupCompression: adds or updates "decompress" and "compress"; a negative threshold removes them. */
    public void method_10760(int threshold, boolean validateDecompressed) {
        ChannelPipeline pipeline = channel.pipeline();
        if (threshold < 0) {
            if (pipeline.get("decompress") != null) pipeline.remove("decompress");
            if (pipeline.get("compress") != null) pipeline.remove("compress");
        } else {
            if (pipeline.get("decompress") instanceof class_2532 decoder) decoder.method_10739(threshold, validateDecompressed);
            else pipeline.addAfter("splitter", "decompress", new class_2532(threshold, validateDecompressed));
            if (pipeline.get("compress") instanceof class_2534 encoder) encoder.method_10742(threshold);
            else pipeline.addAfter("prepender", "compress", new class_2534(threshold));
        }
    }
}
