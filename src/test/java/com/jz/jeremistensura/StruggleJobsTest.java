// Job tests: the struggle for the flag, defeats and handover, King's Road, the final and the followers.
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * Most tests start from struggle, where singleplayer runs reach the struggle fast and the player
 * holds a banner as its station's representative.
 */
class StruggleJobsTest extends ScenarioHarness {
    /**
     * Uses the held item on the top face of the station's centre block, which is how flags are
     * captured. The return value is whether the use was handled.
     */
    private boolean click(ServerPlayer player, int station) {
        return player.gameMode.useItemOn(centre(station), Direction.UP);
    }

    /** A singleplayer struggle where the player's group owns every station but its target, then takes it. */
    private ServerPlayer soloFinal(String name) {
        // Every station except the target is given to the player's station, so capturing the
        // target leaves the player owning all six.
        ServerPlayer player = struggle(name);
        int own = station(player);
        int target = data().station(own).targetStation;
        for (int station = 1; station <= 6; station++) if (station != target) data().station(station).ownerStation = own;
        click(player, target);
        return player;
    }

    @Test
    void theRepresentativeCapturesOnlyItsTargetWithTheBanner() {
        ServerPlayer player = struggle("Cap");
        int own = station(player);
        int target = data().station(own).targetStation;
        // Any station that is neither the player's own nor its target.
        int wrong = List.of(1, 2, 3, 4, 5, 6).stream().filter(s -> s != own && s != target).findFirst().get();
        assertTrue(click(player, wrong));
        assertEquals("Your assigned target is Station " + target + ".", player.actionBar.getString());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty hand is refused with a message, yet the use still counts as handled.
        assertTrue(click(player, target));
        assertEquals("Carry your station's white flag to occupy a flagpole.", player.actionBar.getString());
        ServerPlayer member = join("Mem");
        // Registers the new player as a member of the target station before it walks in.
        data().player(member.getUUID(), target);
        walkIn(member);
        member.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        // A banner alone is not enough: only the representative may use its station's flag.
        assertTrue(click(member, own));
        assertEquals("Only your station's representative has authority over its flag.", member.actionBar.getString());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        assertTrue(click(player, target));
        // A capture hands the station to the capturer, removes its NPCs, kills its player members
        // and pays 100,000 coins.
        assertEquals(own, data().station(target).ownerStation);
        assertTrue(atStation(NpcIncarnationEntity.class, target).isEmpty());
        assertFalse(member.isAlive());
        assertTrue(said(player).contains("+100,000 Coins"));
        assertTrue(said(player).contains("Station " + target + " was occupied by Station " + own + "!"));
        // Three popups queue up and open one at a time, in this order, as each is closed.
        assertEquals("MAIN SCENARIO #4 — STRUGGLE FOR THE FLAG", next(player));
        assertEquals("SCENARIO CLEARED — STRUGGLE FOR THE FLAG", next(player));
        assertEquals("HIDDEN SCENARIO — KING'S ROAD", next(player));
        int held = data().station(own).targetStation;
        data().station(held).ownerStation = own;
        // Taking a station that is already owned moves the target on but does not add a capture.
        assertTrue(click(player, held));
        assertNotEquals(held, data().station(own).targetStation);
        assertEquals(1, data().players().get(player.getUUID()).captures);
        server.getPlayerList().respawn(member);
        // The killed member respawns and is sent home to x 42.5 within 20 ticks.
        tick(20);
        assertSame(server.overworld(), member.level());
        assertEquals(42.5D, member.getX());
        server.getPlayerList().remove(player);
        // After the run is reset, a player who logs back in is placed home at the stored return
        // point.
        data().resetRun();
        ServerPlayer back = server.getPlayerList().load(player.getName().getString());
        server.getPlayerList().placeNewPlayer(back);
        assertSame(server.overworld(), back.level());
        assertEquals(42.5D, back.getX());
    }

    @Test
    void theStruggleTimeOutKillsEveryParticipant() {
        ServerPlayer player = struggle("Tim");
        // A struggle end one tick away is passed within 20 ticks, killing the participants and
        // leaving the phase idle.
        data().begin("struggle", server.getTickCount() + 1);
        tick(20);
        assertFalse(player.isAlive());
        assertEquals("idle", data().phase());
    }

    @Test
    void killsCountAndADeadRepresentativeIsReplaced() {
        ServerPlayer player = struggle("Kil");
        int own = station(player);
        // own % 6 + 1 is the neighbouring station, wrapping 6 to 1, and index 1 picks its second
        // NPC.
        NpcIncarnationEntity victim = atStation(NpcIncarnationEntity.class, own % 6 + 1).get(1);
        victim.hurt(player.damageSources().mobAttack(player), 1000.0F);
        assertEquals(1, data().players().get(player.getUUID()).kills);
        // When the representative dies, one of the station's NPCs becomes the new representative
        // and receives the banner.
        player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
        UUID replacement = data().station(own).representative;
        NpcIncarnationEntity npc = atStation(NpcIncarnationEntity.class, own).stream()
                .filter(value -> value.getUUID().equals(replacement)).findFirst().orElseThrow();
        assertTrue(npc.getMainHandItem().is(Items.WHITE_BANNER));
        // An NPC marked as executed dies without handing the representative role on.
        npc.getPersistentData().putBoolean("JeremisSubwayExecuted", true);
        npc.hurt(npc.damageSources().genericKill(), Float.MAX_VALUE);
        assertEquals(replacement, data().station(own).representative);
    }

    @Test
    void kingsRoadOpensTheTitleChoice() {
        ServerPlayer player = struggle("Kng");
        SubwayScenarioData.PlayerState state = data().players().get(player.getUUID());
        // With 3 captures and 24 kills set, one more kill (25) completes King's Road and opens the
        // title choice.
        state.captures = 3;
        state.kills = 24;
        atStation(NpcIncarnationEntity.class, station(player) % 6 + 1).get(1).hurt(player.damageSources().mobAttack(player), 1000.0F);
        assertEquals("KING'S ROAD CLEARED — CHOOSE YOUR ATTRIBUTE", player.menuTitle.getString());
        // Clicking slot 1 picks King of Solitude, which is stored, announced and recorded as
        // claimed for the server.
        player.containerMenu.clicked(1, 0, net.minecraft.world.inventory.ClickType.PICKUP, player);
        assertEquals("King of Solitude", state.kingTitle);
        assertTrue(said(player).contains("You received the attribute: King of Solitude"));
        assertTrue(data().claimedKingTitles().contains("King of Solitude"));
    }

    @Test
    void owningEveryStationStartsTheFinalAndWinningBringsFollowersHome() {
        ServerPlayer player = soloFinal("Fin");
        assertEquals("final", data().phase());
        assertSame(arena(), player.level());
        // Owning all six stations starts the final and moves the player to x 12.5 in the arena.
        assertEquals(12.5D, player.getX());
        ConstellationManifestationEntity boss = all(arena(), ConstellationManifestationEntity.class, entity -> true).get(0);
        assertEquals(4000.0F, boss.getMaxHealth());
        // The boss has 4000 health, and a 3800 hit ends the fight. The hurt call returns false,
        // but the boss dies, the run goes idle and the player is sent home with 200,000 coins.
        assertFalse(boss.hurt(boss.damageSources().mobAttack(player), 3800.0F));
        assertEquals("idle", data().phase());
        assertSame(server.overworld(), player.level());
        assertFalse(boss.isAlive());
        assertEquals(200_000L, player.getPersistentData().getCompound("PlayerPersisted").getLong("JeremisCoins"));
        List<NpcIncarnationEntity> followers = all(server.overworld(), NpcIncarnationEntity.class, npc -> true);
        assertFalse(followers.isEmpty());
        // Station NPCs follow the winner to the overworld and are tagged with the winner as their
        // obedient owner.
        assertEquals(player.getUUID(), followers.get(0).getPersistentData().getUUID(SubwayScenarioManager.TAG_OBEDIENT_OWNER));
    }

    @Test
    void aSoloFinalThatTimesOutLeavesNoBoss() {
        ServerPlayer player = soloFinal("Out");
        // A final end one tick away is passed within 20 ticks. The player is sent home and no boss
        // is left behind.
        data().begin("final", server.getTickCount() + 1);
        tick(20);
        assertSame(server.overworld(), player.level());
        assertTrue(all(arena(), ConstellationManifestationEntity.class, entity -> true).isEmpty());
    }

    @Test
    void twoOnlineKingsMeetInTheFinalUntilItTimesOut() {
        start(false, "plains");
        ServerPlayer first = enter("Kia");
        ServerPlayer second = enter("Kib");
        data().begin("struggle", 99_999L);
        for (ServerPlayer king : List.of(first, second)) {
            // Two online players with King's Road done and a title are enough to start the final
            // within 20 ticks.
            data().players().get(king.getUUID()).kingsRoadComplete = true;
            data().players().get(king.getUUID()).kingTitle = "King of Solitude";
        }
        tick(20);
        assertEquals("final", data().phase());
        assertSame(arena(), second.level());
        data().begin("final", server.getTickCount() + 1);
        tick(20);
        assertSame(server.overworld(), first.level());
        assertSame(server.overworld(), second.level());
        assertEquals("idle", data().phase());
    }

    @Test
    void winningTheFinalLeavesTheParticipantsSentHomeAtItsStartWhereTheyAre() {
        start(false, "plains");
        ServerPlayer first = enter("Kwa");
        ServerPlayer second = enter("Kwb");
        ServerPlayer other = enter("Kwc");
        data().begin("struggle", 99_999L);
        for (ServerPlayer king : List.of(first, second)) {
            data().players().get(king.getUUID()).kingsRoadComplete = true;
            data().players().get(king.getUUID()).kingTitle = "King of Solitude";
        }
        tick(20);
        // The third player, who is not a king, is sent home when the final starts. Moving it to x
        // 500.5 checks that winning does not move it again.
        assertSame(server.overworld(), other.level());
        other.teleportTo(server.overworld(), 500.5D, 64.0D, 500.5D, Set.of(), 0.0F, 0.0F);
        // A 19.5 hit from the other king ends the final. The loser is sent home, the phase becomes
        // idle and the third player gets no popup.
        assertFalse(second.hurt(second.damageSources().mobAttack(first), 19.5F));
        assertEquals("idle", data().phase());
        assertSame(server.overworld(), second.level());
        assertEquals(500.5D, other.getX());
        assertEquals("", next(other));
    }

    @Test
    void followersHuntWalkAndKeepUpWithTheirOwner() {
        start(false, "plains");
        ServerPlayer owner = join("Own");
        NpcIncarnationEntity npc = NpcIncarnationManager.spawn(server.overworld(), new BlockPos(10, 64, 0),
                WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.PERSONAL, UUID.randomUUID());
        // The owner tag alone makes the NPC a follower, and within 20 ticks it is navigating to
        // the owner's block.
        npc.getPersistentData().putUUID(SubwayScenarioManager.TAG_OBEDIENT_OWNER, owner.getUUID());
        tick(20);
        assertEquals(owner.blockPosition(), npc.getNavigation().getTargetPos());
        PathfinderMob wolf = EntityType.WOLF.create(server.overworld());
        wolf.moveTo(3.0, 64.0, 3.0, 0.0F, 0.0F);
        server.overworld().addFreshEntity(wolf);
        // The wolf the owner hurts becomes the follower's target, and the follower stays within 3
        // blocks of the owner (squared distance under 9), even after the owner jumps 90 blocks.
        wolf.hurt(owner.damageSources().mobAttack(owner), 1.0F);
        walk(owner, server.overworld(), 90.5, 64.0, 0.5);
        tick(20);
        assertSame(wolf, npc.getTarget());
        assertTrue(npc.distanceToSqr(owner) < 9.0D);
        owner.hurt(wolf.damageSources().mobAttack(wolf), 1.0F);
        wolf.hurt(wolf.damageSources().genericKill(), 1000.0F);
        // With the target dead, a follower 20 blocks behind goes back to navigating to the owner's
        // block.
        npc.moveTo(70.5, 64.0, 0.5, 0.0F, 0.0F);
        tick(20);
        assertEquals(owner.blockPosition(), npc.getNavigation().getTargetPos());
    }
}
