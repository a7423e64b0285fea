// Job tests: start, entrances, entering and leaving, gathering, election, commands, status, rules and restrictions.
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.StarStreamManager;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Each test calls start for a new server, so phase, stations and placed blocks do not carry over
 * between tests.
 */
class EntryJobsTest extends ScenarioHarness {
    /**
     * Returns the command's result count. These tests expect 0 for a player when no run exists,
     * and 1 once a run is under way.
     */
    private int status(ServerPlayer player) {
        return server.getCommands().performPrefixedCommand(new CommandSourceStack(player), "/subway status");
    }

    @Test
    void startRegistersContentRuleAndCommand() {
        start(false, "plains");
        ServerPlayer player = join("Ada");
        assertTrue(BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse("jeremis_tensura:subway_portal")).isPresent());
        assertTrue(BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse("jeremis_tensura:npc_incarnation")).isPresent());
        assertTrue(server.getGameRules().set("jeremisScenarios", true));
        // With no run, status returns 0 and sends no chat message at all.
        assertEquals(0, status(player));
        assertTrue(player.messages.isEmpty());
    }

    @Test
    void entrancesAppearInJungleOnceASite() {
        start(false, "jungle");
        join("Jon");
        tick(301);
        List<BlockPos> portals = server.overworld().placedBlocks(JeremisTensura.SUBWAY_PORTAL.get());
        assertTrue(portals.contains(new BlockPos(8, 65, 8)));
        // Each portal becomes an "x,z" key that ignores height, so distinct count equal to list
        // size means no two portals share a column.
        assertEquals(portals.size(), portals.stream().map(pos -> pos.getX() + "," + pos.getZ()).distinct().count());
        // A new plains server gets the same 301 ticks and places no portal at all, so entrances
        // depend on the biome.
        start(false, "plains");
        join("Pam");
        tick(301);
        assertTrue(server.overworld().placedBlocks(JeremisTensura.SUBWAY_PORTAL.get()).isEmpty());
    }

    @Test
    void enteringBuildsTheSubwayAndStartsTheRun() {
        start(false, "plains");
        ServerPlayer player = enter("Eli");
        assertTrue(data().subwayGenerated());
        assertEquals(6, arena().placedBlocks(Blocks.EMERALD_BLOCK).size());
        assertSame(arena(), player.level());
        assertEquals("gathering", data().phase());
        // The gathering phase ends at tick 6000, which is 300 seconds at 20 ticks per second.
        assertEquals(6000L, data().phaseEnds());
        // The harness portal is at x 40, so the player walks in at 40.5. The return point stored
        // is 42.5, two blocks off the portal.
        assertEquals(42.5D, personal(player).getDouble("ReturnX"));
        assertTrue(said(player).contains("You entered Station " + station(player)));
        List<NpcDokkaebiEntity> dokkaebi = all(arena(), NpcDokkaebiEntity.class, entity -> true);
        assertEquals(1, dokkaebi.size());
        // The player is put into the channel of the only Dokkaebi in the arena when it enters.
        assertEquals(dokkaebi.get(0).getUUID(), StarStreamManager.channelOwner(player));
    }

    @Test
    void leavingWorksUntilTheElectionThenIsRefused() {
        start(false, "plains");
        ServerPlayer player = join("Leo");
        player.getAbilities().mayfly = true;
        walkIn(player);
        tick(60);
        // Creative-style flight permission is taken away within 60 ticks of entering.
        assertFalse(player.getAbilities().mayfly);
        BlockPos exit = player.blockPosition().offset(3, 0, 0);
        // A far phase end keeps the forced phase in place while the walks below are tried.
        data().begin("election", 99_999L);
        walk(player, arena(), exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
        // Stepping onto the exit during the election is refused with this action-bar message.
        assertEquals("The Main Scenario prevents you from leaving the subway.", player.actionBar.getString());
        data().begin("gathering", 99_999L);
        walk(player, arena(), exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
        // Back in gathering, the first walk still leaves the player in the arena. The same walk
        // works only after 60 more ticks, and then takes one tick to send the player home.
        assertSame(arena(), player.level());
        tick(60);
        walk(player, arena(), exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
        tick(1);
        assertSame(server.overworld(), player.level());
        // The player lands at the stored return x, and flight permission is given back.
        assertEquals(42.5D, player.getX());
        assertTrue(player.getAbilities().mayfly);
        tick(80);
        walkIn(player);
        List<NpcDokkaebiEntity> dokkaebi = all(arena(), NpcDokkaebiEntity.class, entity -> true);
        assertEquals(1, dokkaebi.size());
        // Re-entering after 80 ticks does not spawn a second Dokkaebi. The single one stands
        // within 2 blocks, since the squared distance is under 4.
        assertTrue(dokkaebi.get(0).distanceToSqr(player) < 4.0D);
    }

    @Test
    void gatheringCountsDownThenTheElectionFillsEveryStation() {
        start(false, "plains");
        ServerPlayer player = enter("Gus");
        tick(20);
        // After 20 ticks, 5:00 has dropped to 4:59.
        assertEquals("Main Scenario #4 • Gathering participants • 4:59", player.actionBar.getString());
        // The limit of 6000 ticks matches the gathering end checked in the entry test.
        tickUntil("election", 6000);
        for (int station = 1; station <= 6; station++) {
            // Every station 1 to 6 gets five NPC incarnations and one flag stand.
            assertEquals(5, atStation(NpcIncarnationEntity.class, station).size());
            assertEquals(1, atStation(ArmorStand.class, station).size());
        }
        assertEquals(40.0F, atStation(NpcIncarnationEntity.class, 1).get(0).getMaxHealth());
        assertEquals("SUB SCENARIO — ELECT A REPRESENTATIVE", player.menuTitle.getString());
    }

    @Test
    void holdingTheOwnFlagElectsThePlayerAndNpcsFillTheRest() {
        // Singleplayer reaches the election within 40 ticks, where multiplayer gathers for 6000.
        start(true, "plains");
        ServerPlayer player = enter("Eve");
        tickUntil("election", 40);
        int own = station(player);
        // own % 6 + 1 is the next station, wrapping 6 to 1. For example, own 3 tries station 4's
        // flag, which the player may not contest.
        player.interactOn(atStation(ArmorStand.class, own % 6 + 1).get(0), InteractionHand.MAIN_HAND);
        assertEquals("Only Station " + (own % 6 + 1) + " members may contest this flag.", player.actionBar.getString());
        player.interactOn(atStation(ArmorStand.class, own).get(0), InteractionHand.MAIN_HAND);
        assertTrue(player.getMainHandItem().is(Items.WHITE_BANNER));
        // Holding the own flag for 620 ticks makes the player the representative and pays 10,000
        // coins.
        tick(620);
        assertEquals(player.getUUID(), data().station(own).representative);
        assertTrue(said(player).contains("+10,000 Coins"));
        assertEquals("SCENARIO CLEARED — ELECT A REPRESENTATIVE", next(player));
        long deadline = data().phaseEnds();
        tickUntil("struggle", 6000);
        // The NPCs fill the other stations before the election deadline runs out.
        assertTrue(server.getTickCount() < deadline);
        assertTrue(data().stations().values().stream().allMatch(station -> station.representative != null));
        assertTrue(data().stations().values().stream().anyMatch(station -> station.representativeNpc));
    }

    @Test
    void onlyTheRepresentativeCommandsStationNpcs() {
        start(true, "plains");
        ServerPlayer player = enter("Rae");
        tickUntil("election", 40);
        NpcIncarnationEntity npc = atStation(NpcIncarnationEntity.class, station(player)).get(0);
        player.setShiftKeyDown(true);
        // A non-representative's shift-use on a station NPC is not handled.
        assertFalse(player.interactOn(npc, InteractionHand.MAIN_HAND));
        data().station(station(player)).representative = player.getUUID();
        // Each shift-use moves to the next behavior, in the order attack, stay, defend, and stores
        // it in the NPC's persistent data.
        for (String behavior : new String[] {"attack", "stay", "defend"}) {
            assertTrue(player.interactOn(npc, InteractionHand.MAIN_HAND));
            assertEquals(behavior, npc.getPersistentData().getString("JeremisSubwayBehavior"));
        }
        assertTrue(player.actionBar.getString().endsWith("behavior: DEFEND"));
        player.setShiftKeyDown(false);
        // Without shift, even the representative's use is not handled.
        assertFalse(player.interactOn(npc, InteractionHand.MAIN_HAND));
    }

    @Test
    void statusReopensThePhasePopup() {
        start(true, "plains");
        ServerPlayer outsider = join("Out");
        assertEquals(0, status(outsider));
        ServerPlayer player = enter("Stu");
        tickUntil("election", 40);
        player.closeContainer();
        assertEquals(1, status(player));
        assertEquals("SUB SCENARIO — ELECT A REPRESENTATIVE", player.menuTitle.getString());
        // Once a run exists, a non-participant gets result 1 and a "not a participant" message
        // rather than a popup.
        assertEquals(1, status(outsider));
        assertTrue(said(outsider).contains("not a participant"));
    }

    @Test
    void disabledScenariosSendEveryoneHomeAndRefuseEntry() {
        start(false, "plains");
        ServerPlayer player = enter("Ray");
        server.getGameRules().set("jeremisScenarios", false);
        // Turning the rule off empties the arena within one tick and resets the phase to idle.
        tick(1);
        assertSame(server.overworld(), player.level());
        assertEquals("idle", data().phase());
        // The 80 ticks pass the exit wait seen in the leaving test before entry is tried again.
        tick(80);
        walkIn(player);
        assertSame(server.overworld(), player.level());
        assertTrue(said(player).contains("The Scenarios are disabled on this server."));
    }

    @Test
    void participantsAreHeldInTheSubwayWithoutSurvivalFlight() {
        start(false, "plains");
        ServerPlayer player = enter("Pia");
        BlockPos spawn = player.blockPosition();
        player.getAbilities().flying = true;
        // Teleporting a participant to the overworld is undone on the next tick, back to the same
        // block, and survival flight is switched off.
        walk(player, server.overworld(), 0.5, 64, 0.5);
        tick(1);
        assertSame(arena(), player.level());
        assertEquals(spawn, player.blockPosition());
        assertFalse(player.getAbilities().flying);
        player.setGameMode(GameType.CREATIVE);
        tick(1);
        // In creative mode, flight permission is kept inside the subway.
        assertTrue(player.getAbilities().mayfly);
    }
}
