/*
 * Compresses each outbound ByteBuf write with one long-lived zstd context, ending every write with
 * FLUSH so the peer can decode it without waiting for later writes. handlerAdded creates the
 * context at the clamped level with checksum, content size and dictionary ID turned off, and
 * handlerRemoved closes it. write feeds the message through the context into 128 KiB direct chunks
 * collected in a composite buffer. It then releases the input, reports raw and compressed sizes to
 * the counters, and forwards the result with the original promise. Messages that are not ByteBufs,
 * or are empty, pass through unchanged.
 */
package cn.beldavo.factory.zstdnet.direct;

import com.github.luben.zstd.EndDirective;
import com.github.luben.zstd.ZstdCompressCtx;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteBuffer;
import java.util.function.LongConsumer;

final class DirectZstdStreamEncoder extends ChannelOutboundHandlerAdapter {

    private static final int CHUNK_SIZE = 128 * 1024;

    private final int level;
    private final LongConsumer rawCounter;
    private final LongConsumer wireCounter;

    private ZstdCompressCtx compressor;

    DirectZstdStreamEncoder(int level, LongConsumer rawCounter, LongConsumer wireCounter) {
        // Clamps the level to zstd's range of 1 to 22, so a level of 0 becomes 1 and a level of 30
        // becomes 22.
        this.level = Math.max(1, Math.min(22, level));
        this.rawCounter = rawCounter;
        this.wireCounter = wireCounter;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        DirectZstdNativeLoader.prepare();
        this.compressor = new ZstdCompressCtx()
                .setLevel(this.level)
                .setChecksum(false)
                .setContentSize(false)
                .setDictID(false);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Messages passed through here are handed on as they are, and nothing is counted for them.
        if (!(msg instanceof ByteBuf in) || !in.isReadable()) {
            ctx.write(msg, promise);
            return;
        }

        int rawBytes = in.readableBytes();
        CompositeByteBuf out = ctx.alloc().compositeDirectBuffer();
        boolean success = false;
        try {
            ByteBuffer src = directSource(in);
            long wireBytes = 0L;
            int iterations = 0;

            while (true) {
                iterations++;
                if (iterations > 65536) {
                    throw new IllegalStateException("zstd encoder made too many iterations");
                }
                ByteBuf dst = ctx.alloc().directBuffer(CHUNK_SIZE);
                boolean added = false;
                try {
                    ByteBuffer dstBuffer = dst.internalNioBuffer(0, dst.capacity());
                    int dstBefore = dstBuffer.position();
                    int srcBefore = src.position();
                    // FLUSH makes the context emit everything it has taken so far. done turns true
                    // only when that output has fully fit, so a full 128 KiB chunk leads to
                    // another round.
                    boolean done = compressor.compressDirectByteBufferStream(
                            dstBuffer,
                            src,
                            EndDirective.FLUSH
                    );

                    int consumed = src.position() - srcBefore;
                    int produced = dstBuffer.position() - dstBefore;
                    if (produced > 0) {
                        dst.writerIndex(produced);
                        out.addComponent(true, dst);
                        added = true;
                        wireBytes += produced;
                    }

                    if (done) {
                        break;
                    }
                    // A round that is not done but neither consumes nor produces anything would
                    // loop forever, so it fails instead.
                    if (consumed == 0 && produced == 0) {
                        throw new IllegalStateException("zstd encoder made no progress");
                    }
                } finally {
                    if (!added) {
                        dst.release();
                    }
                }
            }

            rawCounter.accept(rawBytes);
            wireCounter.accept(wireBytes);
            ReferenceCountUtil.release(in);
            if (out.isReadable()) {
                ctx.write(out, promise);
            } else {
                // An empty result still writes EMPTY_BUFFER, so the promise is passed on and
                // completed downstream.
                out.release();
                ctx.write(Unpooled.EMPTY_BUFFER, promise);
            }
            success = true;
        } finally {
            // On failure, both the input and the partly built output are released, because neither
            // has been handed on.
            if (!success) {
                ReferenceCountUtil.release(in);
                out.release();
            }
        }
    }

    private static ByteBuffer directSource(ByteBuf in) {
        if (in.isDirect() && in.nioBufferCount() == 1) {
            return in.nioBuffer(in.readerIndex(), in.readableBytes());
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(in.readableBytes());
        in.getBytes(in.readerIndex(), copy);
        copy.flip();
        return copy;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        if (compressor != null) {
            compressor.close();
            compressor = null;
        }
    }
}
