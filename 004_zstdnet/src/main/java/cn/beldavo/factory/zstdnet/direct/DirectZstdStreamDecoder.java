/*
 * Decompresses an inbound zstd stream in a Netty pipeline, using one ZstdDecompressCtx per handler
 * that handlerAdded creates and handlerRemoved0 closes. Each decode call views the readable bytes
 * as a direct ByteBuffer and decompresses into fresh 128 KiB direct buffers. Every non-empty chunk
 * goes straight to the next handler with fireChannelRead, not through the out list. Afterwards the
 * input reader index moves forward by exactly the bytes the context consumed, and the consumed and
 * produced totals go to the wire and raw counters.
 */
package cn.beldavo.factory.zstdnet.direct;

import com.github.luben.zstd.ZstdDecompressCtx;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.LongConsumer;

final class DirectZstdStreamDecoder extends ByteToMessageDecoder {

    private static final int CHUNK_SIZE = 128 * 1024;

    private final LongConsumer wireCounter;
    private final LongConsumer rawCounter;

    private ZstdDecompressCtx decompressor;

    DirectZstdStreamDecoder(LongConsumer wireCounter, LongConsumer rawCounter) {
        this.wireCounter = wireCounter;
        this.rawCounter = rawCounter;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        DirectZstdNativeLoader.prepare();
        decompressor = new ZstdDecompressCtx();
        super.handlerAdded(ctx);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!in.isReadable()) {
            return;
        }

        // src keeps its own position, and in's reader index moves only after the loop, so bytes
        // the context did not take stay in the cumulation for the next call.
        ByteBuffer src = directSource(in);
        int inStart = src.position();
        long rawOut = 0L;
        int iterations = 0;

        while (true) {
            iterations++;
            // With 128 KiB chunks, 65536 rounds cap one decode call at 8 GiB of output.
            if (iterations > 65536) {
                throw new DecoderException("zstd decoder made too many iterations");
            }
            ByteBuf dst = ctx.alloc().directBuffer(CHUNK_SIZE);
            boolean added = false;
            try {
                ByteBuffer dstBuffer = dst.internalNioBuffer(0, dst.capacity());
                int dstBefore = dstBuffer.position();
                int srcBefore = src.position();
                decompressor.decompressDirectByteBufferStream(dstBuffer, src);
                int consumed = src.position() - srcBefore;
                int produced = dstBuffer.position() - dstBefore;

                if (produced > 0) {
                    dst.writerIndex(produced);
                    added = true;
                    rawOut += produced;
                    // Ownership of dst passes to the next handler here, so setting added stops the
                    // finally block from releasing it.
                    ctx.fireChannelRead(dst);
                }

                if (consumed == 0 && produced == 0) {
                    break;
                }
                // Heuristic: if the destination was filled exactly, or if there is still
                // unread source data, another call may produce more output. A call that
                // produces neither and consumes nothing ends the loop above.
                if (!src.hasRemaining() && produced != CHUNK_SIZE) {
                    // For example, a call that empties src and yields all 131072 bytes loops
                    // again, because the context may still hold output; a call yielding 5000 bytes
                    // stops here.
                    break;
                }
            } finally {
                if (!added) {
                    dst.release();
                }
            }
        }

        // The position change counts the bytes consumed from in whether src is a view of in or a
        // copy of it.
        int inUsed = src.position() - inStart;
        if (inUsed > 0) {
            in.skipBytes(inUsed);
            wireCounter.accept(inUsed);
        }
        if (rawOut > 0) {
            rawCounter.accept(rawOut);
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
    protected void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
        try {
            if (decompressor != null) {
                decompressor.close();
                decompressor = null;
            }
        } finally {
            super.handlerRemoved0(ctx);
        }
    }
}
