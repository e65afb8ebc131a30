// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: plain text.
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
