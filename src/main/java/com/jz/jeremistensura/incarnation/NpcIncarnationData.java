package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * An incarnation's grade, the scenario scope it belongs to and its run, kept on the entity.
 */
public record NpcIncarnationData(WorldScenarioManager.Grade grade, ScenarioScope scope, UUID runId) {
    private static final String TAG = "JeremisIncarnation";

    public void writeTo(Entity entity) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Grade", grade.name());
        tag.putString("Scope", scope.name());
        tag.putUUID("RunId", runId);
        entity.getPersistentData().put(TAG, tag);
    }

    public enum ScenarioScope {
        PERSONAL
    }
}
