// Stand-in for Minecraft's net.minecraft.class_2532 (CompressionDecoder).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class class_2532 extends ByteToMessageDecoder {
    private final Inflater inflater = new Inflater();
    private int threshold;
    private boolean validateDecompressed;

    public class_2532(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws DataFormatException {
        int size = new class_2540(in).method_10816();
        if (size == 0) {
            out.add(in.readBytes(in.readableBytes()));
            return;
        }
        // No upper bound on the stated size is checked here, unlike Minecraft, which rejects a
        // packet above its maximum decompressed length.
        if (validateDecompressed && size < threshold) {
            throw new DecoderException("Badly compressed packet - size of " + size + " is below server threshold of " + threshold);
        }
        byte[] compressed = new byte[in.readableBytes()];
        in.readBytes(compressed);
        inflater.setInput(compressed);
        byte[] raw = new byte[size];
        inflater.inflate(raw);
        inflater.reset();
        out.add(Unpooled.wrappedBuffer(raw));
    }

    public void method_10739(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }
}
