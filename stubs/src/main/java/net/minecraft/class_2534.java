// Stand-in for Minecraft's net.minecraft.class_2534 (CompressionEncoder): a var-int of the raw size
// (0 below the threshold) and the deflated frame.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

public class class_2534 extends MessageToByteEncoder<ByteBuf> {
    private final Deflater deflater = new Deflater();
    private int threshold;

    public class_2534(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int size = in.readableBytes();
        class_2540 buf = new class_2540(out);
        // Minecraft's encoder throws for a frame larger than 8 MiB; this stub compresses a frame
        // of any size.
        if (size < threshold) {
            buf.method_10804(0);
            out.writeBytes(in);
            return;
        }
        byte[] raw = new byte[size];
        in.readBytes(raw);
        buf.method_10804(size);
        deflater.setInput(raw);
        deflater.finish();
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) out.writeBytes(chunk, 0, deflater.deflate(chunk));
        deflater.reset();
    }

    public void method_10742(int threshold) {
        this.threshold = threshold;
    }
}
