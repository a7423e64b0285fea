/*
 * Defines a block that sends each server-side player standing in it to
 * SubwayScenarioManager.usePortal along with the block's position.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The subway portal: a player walking into it uses the subway entrance or exit.
 */
public class SubwayPortalBlock extends Block {
    public SubwayPortalBlock() {
        // With no collision, players can walk into the block, which is what makes entityInside
        // fire.
        super(BlockBehaviour.Properties.of().noCollission());
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // entityInside fires on each tick a player overlaps the block, so usePortal can be called
        // many times during one crossing.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            SubwayScenarioManager.usePortal(player, pos);
        }
    }
}
