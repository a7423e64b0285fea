// Job tests: marker groups, station NPC and marker AI, friendly fire, sealed Ultimate skills, protection and arena admission.
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Each test runs the scenario through the harness and judges one job of the mod by what it can
 * observe: entity counts and tags, targets, navigation goals, hurt results, block edits and
 * station ownership.
 */
class WorldJobsTest extends ScenarioHarness {
    /**
     * Returns live arena entities whose subway marker tag equals key exactly, such as "copper:0".
     * Dead members fail isAlive, so a group empties as soon as they die.
     */
    private List<LivingEntity> group(String key) {
        return all(arena(), LivingEntity.class, entity -> entity.isAlive()
                && key.equals(entity.getPersistentData().getString(SubwayScenarioManager.TAG_SUBWAY_MARKER)));
    }

    /**
     * Gives null when the level refuses the entity, and the admission test relies on that. The
     * tag, when given, is written before addFreshEntity, so admission already sees it. The
     * assignment compiles because a ravager is a Monster subclass.
     */
    private Monster ravager(ServerLevel level, double x, double y, double z, String tag) {
        Monster mob = EntityType.RAVAGER.create(level);
        mob.moveTo(x, y, z, 0.0F, 0.0F);
        if (tag != null) mob.getPersistentData().putBoolean(tag, true);
        return level.addFreshEntity(mob) ? mob : null;
    }

    @Test
    void markerGroupsSpawnNearParticipantsAndRespawnLater() {
        start(true, "plains");
        ServerPlayer player = enter("Mar");
        tickUntil("election", 40);
        walk(player, arena(), 8297.5, 80.0, 8625.5);
        tick(20);
        List<LivingEntity> copper = group("copper:0");
        assertEquals(7, copper.size());
        assertEquals(3, copper.stream().filter(mob -> mob.getType() == EntityType.CAVE_SPIDER).count());
        // genericKill with Float.MAX_VALUE kills each member in one hit, whatever its health.
        copper.forEach(mob -> mob.hurt(mob.damageSources().genericKill(), Float.MAX_VALUE));
        tick(20);
        assertTrue(group("copper:0").isEmpty());
        // 4800 ticks is four minutes at 20 ticks a second. The test only requires the full group
        // of 7 to be back by then, not the exact delay.
        tick(4800);
        assertEquals(7, group("copper:0").size());
        walk(player, arena(), 8643.5, 35.0, 8203.5);
        tick(20);
        IronGolem golem = (IronGolem) group("gold:0").get(0);
        assertEquals("Historical Constellation: Goryeo's First Sword", golem.getName().getString());
        assertEquals(2000.0F, golem.getHealth());
        assertEquals(10_000_000.0D, TensuraStorages.getExistenceFrom(golem).getEP());
        walk(player, arena(), 8248.5, 75.0, 8625.5);
        tick(20);
        // Only incarnation NPCs with at least 500 max health are counted, so other kinds of
        // redstone:0 member cannot make up the 5.
        assertEquals(5, group("redstone:0").stream().filter(npc -> npc instanceof NpcIncarnationEntity && npc.getMaxHealth() >= 500.0F).count());
        walk(player, arena(), 8641.5, 35.0, 8273.5);
        tick(20);
        assertEquals(5, group("coal:0").stream().filter(mob -> mob.getType() == EntityType.WOLF).count());
    }

    @Test
    void stationNpcsStayDefendAttackAndCapture() {
        ServerPlayer player = struggle("Ai");
        int own = station(player);
        int target = data().station(own).targetStation;
        List<NpcIncarnationEntity> npcs = atStation(NpcIncarnationEntity.class, own);
        NpcIncarnationEntity attacker = npcs.get(0);
        NpcIncarnationEntity defender = npcs.get(4);
        NpcIncarnationEntity stayer = npcs.get(3);
        stayer.getPersistentData().putString(SubwayScenarioManager.TAG_BEHAVIOR, "stay");
        stayer.setTarget(player);
        tick(20);
        assertNull(stayer.getTarget());
        // The attacker heads for the block above the target station's centre, the same pole
        // position the capture check uses.
        assertEquals(centre(target).above(), attacker.getNavigation().getTargetPos());
        NpcIncarnationEntity enemy = atStation(NpcIncarnationEntity.class, target).get(3);
        walk(enemy, arena(), defender.getX() + 5.0, defender.getY(), defender.getZ());
        Monster marker = ravager(arena(), player.getX() + 2.0, player.getY(), player.getZ(), SubwayScenarioManager.TAG_SUBWAY_ENEMY);
        tick(20);
        assertSame(enemy, defender.getTarget());
        assertSame(player, marker.getTarget());
        // Picks a third station for the capture check: the one after target, wrapping 6 to 1, or
        // the one after that if it is the player's own. Example: target 3 and own 4 give 3 % 6 + 1
        // = 4, which equals own, so rival is 3 % 6 + 2 = 5.
        int rival = target % 6 + 1 == own ? target % 6 + 2 : target % 6 + 1;
        int rivalTarget = data().station(rival).targetStation;
        NpcIncarnationEntity representative = atStation(NpcIncarnationEntity.class, rival).get(0);
        BlockPos pole = centre(rivalTarget).above();
        // Puts the representative at the centre of the block just south of the pole block.
        walk(representative, arena(), pole.getX() + 0.5, pole.getY(), pole.getZ() + 1.5);
        tick(20);
        // A capture counts as the rival's target station now having the same owner as the rival.
        assertEquals(data().station(rival).ownerStation, data().station(rivalTarget).ownerStation);
    }

    @Test
    void friendsNeverHurtEachOther() {
        ServerPlayer player = struggle("Ff");
        List<NpcIncarnationEntity> own = atStation(NpcIncarnationEntity.class, station(player));
        // station(player) % 6 + 1 is the next station, wrapping 6 to 1, so foe comes from a
        // station with a different number.
        NpcIncarnationEntity foe = atStation(NpcIncarnationEntity.class, station(player) % 6 + 1).get(0);
        assertFalse(own.get(1).hurt(own.get(1).damageSources().mobAttack(own.get(0)), 5.0F));
        assertTrue(foe.hurt(foe.damageSources().mobAttack(own.get(0)), 5.0F));
        Monster first = ravager(arena(), player.getX(), player.getY(), player.getZ(), SubwayScenarioManager.TAG_SUBWAY_ENEMY);
        Monster second = ravager(arena(), player.getX(), player.getY(), player.getZ(), SubwayScenarioManager.TAG_SUBWAY_ENEMY);
        // Two subway-enemy ravagers also count as friends. The health check proves that no damage
        // was applied at all, not only that hurt reported false.
        assertFalse(first.hurt(first.damageSources().mobAttack(second), 5.0F));
        assertEquals(first.getMaxHealth(), first.getHealth());
    }

    @Test
    void ultimateSkillsAreSealedForActiveParticipantsOnly() {
        start(false, "plains");
        ServerPlayer player = enter("Ult");
        ServerPlayer outsider = join("Out");
        // The instance is new and owned by no one, yet the outsider can still use it, so the seal
        // depends on skill type and user.
        ManasSkillInstance ultimate = new ManasSkillInstance(new Skill(Skill.SkillType.ULTIMATE));
        assertFalse(ultimate.activate(player, 0, 0));
        assertEquals("Ultimate Skills are sealed inside Main Scenario #4.", player.actionBar.getString());
        assertFalse(ultimate.toggle(player));
        assertTrue(new ManasSkillInstance(new Skill(Skill.SkillType.UNIQUE)).activate(player, 0, 0));
        assertTrue(ultimate.activate(outsider, 0, 0));
    }

    @Test
    void subwayBlocksResistPlayersAndExplosions() {
        start(true, "plains");
        ServerPlayer player = enter("Blk");
        tickUntil("election", 40);
        BlockPos floor = player.blockPosition().below();
        assertFalse(player.gameMode.destroyBlock(floor));
        assertFalse(player.gameMode.placeBlock(floor.above(2), Blocks.STONE.defaultBlockState()));
        Entity npc = atStation(NpcIncarnationEntity.class, station(player)).get(0);
        // A radius-3 explosion centred on the floor block and caused by a station NPC must leave
        // that block standing.
        arena().explode(npc, floor.getX(), floor.getY(), floor.getZ(), 3.0F);
        assertFalse(arena().getBlockState(floor).is(Blocks.AIR));
        ServerPlayer outsider = join("Dig");
        assertTrue(outsider.gameMode.destroyBlock(new BlockPos(5, 63, 5)));
        Monster mob = ravager(server.overworld(), 20.5, 64.0, 20.5, null);
        // A radius-2 blast from an untagged overworld mob clears the block it is centred on, so
        // the arena's protection does not reach here.
        server.overworld().explode(mob, 20.5, 63.0, 20.5, 2.0F);
        assertTrue(server.overworld().getBlockState(new BlockPos(20, 63, 20)).is(Blocks.AIR));
    }

    @Test
    void duringARunTheArenaAdmitsOnlySubwayEntitiesPlayersAndTheFinalBoss() {
        start(true, "plains");
        assertNotNull(ravager(arena(), 0.5, 8.0, 0.5, null));
        ServerPlayer player = enter("Adm");
        assertNull(ravager(arena(), 0.5, 8.0, 0.5, null));
        // At the participant's own position the untagged mob is accepted, so a refusal depends on
        // where the mob appears, not only on its tags.
        assertNotNull(ravager(arena(), player.getX(), player.getY(), player.getZ(), null));
        assertNotNull(ravager(arena(), 0.5, 8.0, 0.5, SubwayScenarioManager.TAG_FINAL_BOSS));
        assertTrue(arena().addFreshEntity(new ServerPlayer(arena(), "Vis")));
    }
}
