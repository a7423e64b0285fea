// Rule tests of the subway scenario: flag hold, election, struggle targets, King's Road, titles, karma, data, popups.
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.*;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ScenarioRulesTest extends ScenarioHarness {
    /**
     * Multiplayer run, so phases do not advance fast on their own unless a test forces them.
     */
    private ServerPlayer enterRun(String name) {
        start(false, "plains");
        return enter(name);
    }

    private void election() {
        // A gathering that ends at tick 0 is already past its end, so the election follows within
        // 40 ticks.
        data().begin("gathering", 0);
        tickUntil("election", 40);
    }

    private SubwayScenarioData.PlayerState state(ServerPlayer p) {
        return data().players().get(p.getUUID());
    }

    private static void damage(LivingEntity e, float a) {
        // The damage has no attacker, so it is never credited as a kill.
        e.hurt(e.damageSources().genericKill(), a);
    }

    private static void kill(ServerPlayer p, LivingEntity e) {
        // Damage of 1000 from the player as a mob attack, so the death counts as the player's
        // kill.
        e.hurt(p.damageSources().mobAttack(p), 1000);
    }

    private static boolean holdsBanner(ServerPlayer p) {
        return p.getMainHandItem().is(Items.WHITE_BANNER);
    }

    /**
     * Marks King's Road as done, then picks the No Killing title through the same popup handler
     * that a menu click uses.
     */
    private ServerPlayer king(String name) {
        ServerPlayer p = enterRun(name);
        state(p).kingsRoadComplete = true;
        SubwayScenarioManager.handlePopup(p, "subway_title|king_of_no_killing");
        return p;
    }

    /**
     * Lists every slot's custom name, each followed by ';'. It expects the open menu to be a chest
     * menu.
     */
    private static String entries(ServerPlayer p) {
        SimpleContainer c = ((ChestMenu) p.containerMenu).getContainer();
        String s = "";
        for (int i = 0; i < c.getContainerSize(); i++) {
            var name = c.getItem(i).get(DataComponents.CUSTOM_NAME);
            if (name != null) s += name.getString() + ";";
        }
        return s;
    }

    @Test
    void flagHoldDropsOnlyAboveTenPercent() {
        ServerPlayer p = enterRun("f");
        election();
        int s = station(p);
        p.interactOn(atStation(ArmorStand.class, s).get(0), InteractionHand.MAIN_HAND);
        assertTrue(holdsBanner(p));
        // After 40 ticks the flag stand is gone from the station, and the action bar shows the
        // claim under way.
        tick(40);
        assertTrue(atStation(ArmorStand.class, s).isEmpty());
        assertTrue(p.actionBar.getString().startsWith("Claiming Station " + s));
        // With 20 health, two hits of 1 reach 2, which is exactly ten percent and keeps the flag.
        // The 0.01 hit brings the total to 2.01 and drops it.
        damage(p, 1);
        damage(p, 1);
        assertTrue(holdsBanner(p));
        assertFalse(said(p).contains("dropped"));
        damage(p, 0.01F);
        assertFalse(holdsBanner(p));
        assertTrue(said(p).contains("dropped Station " + s + "'s flag"));
        // The dropped flag stands again at the station.
        assertEquals(1, atStation(ArmorStand.class, s).size());
        NpcIncarnationEntity npc = atStation(NpcIncarnationEntity.class, s).get(0);
        // An NPC marked to claim, with a claim tick of 0, is already due and takes the flag within
        // 40 ticks.
        npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", true);
        npc.getPersistentData().putLong("JeremisSubwayClaimAt", 0L);
        tick(40);
        assertTrue(atStation(ArmorStand.class, s).isEmpty());
    }

    @Test
    void electionDeadlinePrefersLivingPlayer() {
        ServerPlayer p = enterRun("d");
        election();
        // t is the next multiple of 20 above the current tick. For example, tick 45 gives 60, so
        // the deadline is 80. At tick 65 there is still no representative, and by tick 85 the
        // living player is chosen.
        long t = (server.getTickCount() / 20 + 1) * 20;
        data().begin("election", t + 20);
        tick(20);
        assertNull(data().station(station(p)).representative);
        tick(20);
        assertEquals(p.getUUID(), data().station(station(p)).representative);
        for (int n = 1; n <= 6; n++) assertNotNull(data().station(n).representative);
    }

    @Test
    void struggleTargetsFormOneCycle() {
        enterRun("c");
        election();
        // With every station represented, the struggle starts within 20 ticks.
        for (int n = 1; n <= 6; n++) data().station(n).representative = UUID.randomUUID();
        tick(20);
        assertEquals("struggle", data().phase());
        Set<Integer> seen = new HashSet<>();
        int t = 1;
        // Following targetStation six times from station 1 never points to itself, visits six
        // distinct stations and ends back at 1, so the targets form one cycle.
        for (int i = 0; i < 6; i++) {
            int next = data().station(t).targetStation;
            assertNotEquals(t, next);
            seen.add(t = next);
        }
        assertEquals(6, seen.size());
        assertEquals(1, t);
    }

    @Test
    void nextEnemyStationWrapsAndSkipsOwned() {
        ServerPlayer p = enterRun("n");
        election();
        // Index 0 stays unused so that centres can be looked up by station number.
        BlockPos[] c = new BlockPos[7];
        for (int n = 1; n <= 6; n++) c[n] = centre(n);
        data().begin("struggle", 1_000_000);
        state(p).station = 3;
        data().station(3).representative = p.getUUID();
        // Station 1 is already owned by 3, and 3 is the player's own station.
        data().station(1).ownerStation = 3;
        data().station(3).targetStation = 6;
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_BANNER));
        // Each pair is {captured, expected next target}. Taking 6 wraps past 1, which is owned,
        // and 3, which is its own, to reach 2. Then 2 moves to 4 and 4 to 5. Taking 5 leaves no
        // enemy station, so the target becomes 0 while the phase stays in the struggle.
        int[][] steps = {{6, 2}, {2, 4}, {4, 5}, {5, 0}};
        for (int[] s : steps) {
            p.gameMode.useItemOn(c[s[0]], Direction.UP);
            assertEquals(3, data().station(s[0]).ownerStation);
            assertEquals(s[1], data().station(3).targetStation);
        }
        assertEquals("struggle", data().phase());
    }

    @Test
    void kingsRoadCheckpointExecutesGroupAfter36000() {
        ServerPlayer p = enterRun("k");
        election();
        int s = station(p);
        data().begin("struggle", 1_000_000);
        state(p).captures = 1;
        // The last capture is set so that exactly 36000 ticks have passed at the next multiple of
        // 20. The first 20 ticks leave everyone alive, and the next 20 kill the player and the
        // station's NPCs but leave the next station's NPCs alone.
        state(p).lastCaptureTick = (server.getTickCount() / 20 + 1) * 20 - 36_000;
        tick(20);
        assertTrue(p.isAlive());
        assertFalse(atStation(NpcIncarnationEntity.class, s).isEmpty());
        tick(20);
        assertFalse(p.isAlive());
        assertTrue(atStation(NpcIncarnationEntity.class, s).isEmpty());
        assertFalse(atStation(NpcIncarnationEntity.class, s % 6 + 1).isEmpty());
    }

    @Test
    void titleClaimedOncePerServer() {
        ServerPlayer a = enterRun("a"), b = enter("b");
        state(a).kingsRoadComplete = state(b).kingsRoadComplete = true;
        String solitude = "subway_title|king_of_solitude";
        // The first claim succeeds and is written to the player's data as KingTitle.
        assertTrue(SubwayScenarioManager.handlePopup(a, solitude));
        assertEquals("King of Solitude", personal(a).getString("KingTitle"));
        SubwayScenarioManager.handlePopup(b, solitude);
        assertNull(state(b).kingTitle);
        assertTrue(said(b).contains("claimed first"));
        // The second player's choice menu no longer offers the taken title but still lists the
        // others.
        assertTrue(entries(b).contains("King of Vengeance"));
        assertFalse(entries(b).contains("Solitude"));
        data().resetRun();
        // resetRun keeps the record of claimed titles for the server.
        assertTrue(data().claimedKingTitles().contains("King of Solitude"));
    }

    @Test
    void karmaAndLossOfNoKilling() {
        ServerPlayer p = king("m");
        assertEquals(100, personal(p).getInt("KingKarma"));
        // Karma starts at 100, and killing a wolf costs one point.
        kill(p, EntityType.WOLF.create(server.overworld()));
        assertEquals(99, personal(p).getInt("KingKarma"));
        LivingEntity m = EntityType.RAVAGER.create(server.overworld());
        // This ravager has hurt a wolf before the player kills it. Together with a second ravager
        // kill, karma is back at 100.
        EntityType.WOLF.create(server.overworld()).hurt(m.damageSources().mobAttack(m), 1);
        kill(p, m);
        kill(p, EntityType.RAVAGER.create(server.overworld()));
        assertEquals(100, personal(p).getInt("KingKarma"));
        // The title survives 100 more wolf kills and is lost on the next kill.
        for (int i = 0; i < 100; i++) kill(p, EntityType.WOLF.create(server.overworld()));
        assertEquals("King of No Killing", personal(p).getString("KingTitle"));
        kill(p, EntityType.WOLF.create(server.overworld()));
        assertEquals("", personal(p).getString("KingTitle"));

        ServerPlayer q = king("r");
        LivingEntity w = EntityType.WOLF.create(server.overworld());
        // The victim's race counts as well. A human killing a wolf-race entity keeps the title,
        // but killing a human-race one loses it at once.
        RaceAPI.getRaceFrom(q).setRace(ResourceLocation.withDefaultNamespace("human"));
        RaceAPI.getRaceFrom(w).setRace(ResourceLocation.withDefaultNamespace("wolf"));
        kill(q, w);
        assertEquals("King of No Killing", personal(q).getString("KingTitle"));
        w = EntityType.WOLF.create(server.overworld());
        RaceAPI.getRaceFrom(w).setRace(ResourceLocation.withDefaultNamespace("human"));
        kill(q, w);
        assertEquals("", personal(q).getString("KingTitle"));
    }

    @Test
    void resurrectionMinimumKept() {
        ServerPlayer p = king("z");
        EnergyHelper.setMaxMagicule(p, 1000);
        // Lethal damage to this king is survived: health is back at 20 and max magicule rises from
        // 1000 to 1050.
        damage(p, 1000);
        assertTrue(p.isAlive());
        assertEquals(20, p.getHealth());
        assertEquals(1050, EnergyHelper.getMaxMagicule(p), 1e-6);
        EnergyHelper.setMaxMagicule(p, 500);
        // A lowered max magicule is raised back to 1050 within 20 ticks.
        tick(20);
        assertEquals(1050, EnergyHelper.getMaxMagicule(p), 1e-6);
        // After one wolf kill, the same lethal damage is fatal.
        kill(p, EntityType.WOLF.create(server.overworld()));
        damage(p, 1000);
        assertFalse(p.isAlive());
    }

    /**
     * Concatenates every saved field into one string, so two equal strings show that the state
     * round-tripped.
     */
    private static String describe(SubwayScenarioData d) {
        String s = d.phase() + d.phaseEnds() + d.runId() + d.subwayGenerated() + d.entranceOrigins()
                + d.markerRespawn("gold:0") + d.claimedKingTitles();
        for (var p : d.players().values())
            s += p.player + "," + p.station + p.captures + p.kills + p.lastCaptureTick + p.kingsRoadComplete + p.kingTitle;
        for (var e : d.stations().entrySet())
            s += e.getKey() + "," + e.getValue().ownerStation + e.getValue().representative
                    + e.getValue().representativeNpc + e.getValue().targetStation;
        return s;
    }

    @Test
    void dataSurvivesSaveAndLoad() {
        SubwayScenarioData d = new SubwayScenarioData();
        d.begin("struggle", 12_345);
        d.setSubwayGenerated(true);
        var p = d.player(UUID.randomUUID(), 4);
        p.captures = 2;
        p.kills = 7;
        p.lastCaptureTick = 99;
        p.kingsRoadComplete = true;
        p.kingTitle = "King of Vengeance";
        d.player(UUID.randomUUID(), 5);
        var s = d.station(2);
        s.ownerStation = 5;
        s.representative = UUID.randomUUID();
        s.representativeNpc = true;
        s.targetStation = 3;
        d.station(6);
        d.addEntrance(42);
        d.markerRespawn("gold:0", 77);
        d.claimKingTitle("King of Sacrifice");
        String before = describe(d);
        // Saving to a compound and loading it back must reproduce every field set above.
        assertEquals(before, describe(SubwayScenarioData.load(d.save(new CompoundTag()))));
    }

    @Test
    void popupQueueOpensInOrderAfterClose() {
        start(false, "plains");
        ServerPlayer p = join("p"), x = join("x");
        ScenarioTensuraMenus.queueResult(p, true, "One", "C", "", "", "", "");
        ScenarioTensuraMenus.queueResult(p, true, "Two", "C", "", "", "", "");
        // Queued popups do not open at once; the first opens on the next tick.
        assertNull(p.containerMenu);
        tick(1);
        assertTrue(p.menuTitle.getString().endsWith("ONE"));
        // While a popup is open, the queue waits, so ONE stays until it is closed.
        tick(2);
        assertTrue(p.menuTitle.getString().endsWith("ONE"));
        p.closeContainer();
        tick(1);
        assertTrue(p.menuTitle.getString().endsWith("TWO"));
        // 100 damage kills x, and a popup queued for a dead player never opens.
        damage(x, 100);
        ScenarioTensuraMenus.queueResult(x, true, "One", "C", "", "", "", "");
        tick(2);
        assertNull(x.containerMenu);
    }
}
