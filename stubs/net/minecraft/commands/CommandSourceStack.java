/* Stand-in for Minecraft's CommandSourceStack: a command's source, here always a player. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendFailure(Component message) {
        player.sendSystemMessage(message);
    }
}
