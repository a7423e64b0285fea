/*
 * Declares the three mod entity types on a deferred register under the mod's namespace. They are
 * built only when register() submits the register; JeremisTensura.init calls it first. Until then,
 * the suppliers' get() has nothing to return.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The mod's entity types.
 */
public final class ModEntities {
    /**
     * The types are added here when the class loads, but they reach the entity type registry only
     * through register().
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(JeremisTensura.MOD_ID, Registries.ENTITY_TYPE);

    /**
     * Hitbox of 0.6 wide by 1.95 high, in the monster category, unlike the two NPC types.
     */
    public static final RegistrySupplier<EntityType<ConstellationManifestationEntity>> CONSTELLATION_MANIFESTATION =
            ENTITY_TYPES.register("constellation_manifestation", () -> EntityType.Builder
                    .of(ConstellationManifestationEntity::new, MobCategory.MONSTER).sized(0.6F, 1.95F)
                    .build("constellation_manifestation"));
    /**
     * A player-sized hitbox of 0.6 by 1.8, in the creature category; NpcIncarnationManager.spawn
     * creates it.
     */
    public static final RegistrySupplier<EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITY_TYPES.register("npc_incarnation", () -> EntityType.Builder
                    .of(NpcIncarnationEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F)
                    .build("npc_incarnation"));
    /**
     * A smaller hitbox of 0.5 by 1.0; NpcDokkaebiManager.spawnNear creates it.
     */
    public static final RegistrySupplier<EntityType<NpcDokkaebiEntity>> NPC_DOKKAEBI =
            ENTITY_TYPES.register("npc_dokkaebi", () -> EntityType.Builder
                    .of(NpcDokkaebiEntity::new, MobCategory.CREATURE).sized(0.5F, 1.0F)
                    .build("npc_dokkaebi"));

    private ModEntities() {
    }

    public static void register() {
        ENTITY_TYPES.register();
    }
}
