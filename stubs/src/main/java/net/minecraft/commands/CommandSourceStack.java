// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command, at which permission
// level, on which server, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<String> feedback;

    public CommandSourceStack(int permissionLevel, MinecraftServer server, Consumer<String> feedback) {
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.feedback = feedback;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback.accept("[failure] " + message.getString());
    }

    public MinecraftServer getServer() {
        return server;
    }
}
