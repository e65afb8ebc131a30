// Stand-in for Minecraft's net.minecraft.class_2540 (FriendlyByteBuf): var-ints, strings and byte arrays.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf source;

    public class_2540(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public String method_10800(int maxLength) {
        // The byte length is not bounded before reading, unlike Minecraft, which first rejects
        // more than three bytes per allowed character.
        String text = new String(method_10795(), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new DecoderException("String too long: " + text.length() + " > " + maxLength);
        return text;
    }

    public class_2540 method_10814(String text) {
        return method_10813(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] method_10795() {
        byte[] bytes = new byte[method_10816()];
        source.readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
}
