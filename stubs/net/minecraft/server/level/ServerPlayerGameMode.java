/* Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode and its block actions with their events. */
package net.minecraft.server.level;

import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.InteractionEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public void changeGameModeForPlayer(GameType type) {
        gameType = type;
    }

    /** Breaking: the block break event may refuse; else the block becomes air. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (BlockEvent.BREAK.fire(listener -> listener.breakBlock(player.level(), pos, state, player)).isFalse()) return false;
        return player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Placing from the hand: the block place event may refuse. */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        if (BlockEvent.PLACE.fire(listener -> listener.placeBlock(player.level(), pos, state, player)).isFalse()) return false;
        return player.level().setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Right-clicking a block: true when a listener consumed it. */
    public boolean useItemOn(BlockPos pos, Direction face) {
        return InteractionEvent.RIGHT_CLICK_BLOCK.fire(listener -> listener.click(player, InteractionHand.MAIN_HAND, pos, face)).interruptsFurtherEvaluation();
    }
}
