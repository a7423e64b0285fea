/* Stand-in for Minecraft's ServerPlayer: an offline-style player that keeps what it is shown for the console. */
package net.minecraft.server.level;

import dev.architectury.event.events.common.InteractionEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final String name;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /** System messages received, in order. */
    public final List<Component> messages = new ArrayList<>();
    /** The latest action-bar text, and the title of the latest container opened. */
    public Component actionBar;
    public Component menuTitle;
    private int containerCounter;

    public ServerPlayer(ServerLevel level, String name) {
        super(level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public void setGameMode(GameType type) {
        gameMode.changeGameModeForPlayer(type);
        type.updatePlayerAbilities(getAbilities());
        onUpdateAbilities();
    }

    /** Sends the abilities to the client; there is no client here. */
    public void onUpdateAbilities() {
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) actionBar = message;
        else messages.add(message);
    }

    /** Closes any open container, then opens the provider's menu. */
    public void openMenu(MenuProvider provider) {
        if (hasContainerOpen()) closeContainer();
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        menuTitle = provider.getDisplayName();
    }

    /** Using an entity: fires the entity interaction; true when a listener consumed it. */
    public boolean interactOn(Entity entity, InteractionHand hand) {
        return InteractionEvent.INTERACT_ENTITY.fire(listener -> listener.interact(this, entity, hand)).interruptsFurtherEvaluation();
    }
}
