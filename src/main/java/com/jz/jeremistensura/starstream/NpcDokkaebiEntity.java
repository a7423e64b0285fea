/*
 * Defines a Dokkaebi mob that keeps its name and its channel members in persistent data.
 * NpcDokkaebiManager sets the name when it spawns one, and addMember builds up a set of member
 * UUIDs.
 */
package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * An NPC Dokkaebi that streams a channel; its name and channel members are kept in its data.
 */
public class NpcDokkaebiEntity extends PathfinderMob {
    /**
     * Keys used in persistent data.
     */
    private static final String NAME = "JeremisDokkaebiName";
    private static final String MEMBERS = "JeremisDokkaebiMembers";

    public NpcDokkaebiEntity(EntityType<? extends NpcDokkaebiEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Returns an empty string when no name was ever set.
     */
    public String dokkaebiName() {
        return getPersistentData().getString(NAME);
    }

    /**
     * Package-private, so only code in this package, such as NpcDokkaebiManager.spawnNear, can
     * name a Dokkaebi; it sets both the stored name and the visible custom name.
     */
    void setDokkaebiName(String name) {
        getPersistentData().putString(NAME, name);
        setCustomName(Component.literal(name));
    }

    /**
     * Members are stored as UUID-string keys with the value true, so adding the same member twice
     * changes nothing; the compound is put back because getCompound gives a detached empty tag
     * when the key is missing.
     */
    public void addMember(UUID member) {
        CompoundTag members = getPersistentData().getCompound(MEMBERS);
        members.putBoolean(member.toString(), true);
        getPersistentData().put(MEMBERS, members);
    }
}
