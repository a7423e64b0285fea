/*
 * Holds the subway scenario's state as server saved data. There is one copy, stored with the
 * overworld, which get loads or creates. The run state (phase, run id, participants, stations,
 * marker respawns) is cleared by resetRun, while the generated flag, the entrances and the claimed
 * titles persist across runs. The getters return live collections and PlayerState and StationState
 * have public fields, so a caller that changes them directly must call changed(), or the change
 * may not be saved.
 */
package com.jz.jeremistensura.scenario;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Main Scenario #4's saved state: the run, its participants and stations, and what outlives a run
 * (the generated subway, the entrances and the claimed King titles).
 */
public final class SubwayScenarioData extends SavedData {
    /**
     * The saved data file name; because get always uses the overworld's storage, there is a single
     * copy per server.
     */
    private static final String NAME = "jeremis_tensura_subway";

    /**
     * Starts as "idle" and returns to it on resetRun or when a loaded phase is empty.
     */
    private String phase = "idle";
    private long phaseEnds;
    /**
     * Random for each run; incarnations record it so they can be tied to the run that spawned
     * them.
     */
    private UUID runId = UUID.randomUUID();
    private boolean subwayGenerated;
    /**
     * Insertion-ordered, so iteration follows the order in which participants were added.
     */
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();
    /**
     * Sorted by station number.
     */
    private final Map<Integer, StationState> stations = new TreeMap<>();
    private final Set<Long> entranceOrigins = new HashSet<>();
    /**
     * The tick after which each marker's group may spawn again.
     */
    private final Map<String, Long> markerRespawns = new HashMap<>();
    /**
     * Survives resetRun, so a title can be claimed only once on the server.
     */
    private final Set<String> claimedKingTitles = new LinkedHashSet<>();

    public static SubwayScenarioData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SubwayScenarioData::new, SubwayScenarioData::load), NAME);
    }

    public String phase() {
        return phase;
    }

    public long phaseEnds() {
        return phaseEnds;
    }

    public UUID runId() {
        return runId;
    }

    public boolean subwayGenerated() {
        return subwayGenerated;
    }

    public void setSubwayGenerated(boolean generated) {
        subwayGenerated = generated;
        setDirty();
    }

    public Map<UUID, PlayerState> players() {
        return players;
    }

    public Map<Integer, StationState> stations() {
        return stations;
    }

    public Set<Long> entranceOrigins() {
        return entranceOrigins;
    }

    public void addEntrance(long origin) {
        entranceOrigins.add(origin);
        setDirty();
    }

    /** 0 for a marker never seen, so its group spawns as soon as a participant comes near. */
    public long markerRespawn(String key) {
        return markerRespawns.getOrDefault(key, 0L);
    }

    /**
     * Sets the respawn tick for a marker and marks the data dirty.
     */
    public void markerRespawn(String key, long tick) {
        markerRespawns.put(key, tick);
        setDirty();
    }

    public Set<String> claimedKingTitles() {
        return claimedKingTitles;
    }

    /** True only for the first claim of a title on this server. */
    public boolean claimKingTitle(String title) {
        boolean claimed = claimedKingTitles.add(title);
        if (claimed) setDirty();
        return claimed;
    }

    /**
     * Replaces the phase and its end tick together.
     */
    public void begin(String phase, long ends) {
        this.phase = phase;
        this.phaseEnds = ends;
        setDirty();
    }

    /**
     * Marks the data dirty after direct edits to the live collections or state objects.
     */
    public void changed() {
        setDirty();
    }

    /** The participant, added with this station when absent. */
    public PlayerState player(UUID player, int station) {
        // The station argument is used only when the participant is created; an existing
        // participant keeps its own station. Dirty is set only on creation.
        return players.computeIfAbsent(player, id -> {
            setDirty();
            PlayerState state = new PlayerState(id);
            state.station = station;
            return state;
        });
    }

    /** The station, added owning itself when absent. */
    public StationState station(int station) {
        // For example, station(3) on a new station creates one with ownerStation 3.
        return stations.computeIfAbsent(station, number -> {
            setDirty();
            StationState state = new StationState();
            state.ownerStation = number;
            return state;
        });
    }

    /** Ends the run under a new run id; the subway, the entrances and the claimed titles stay. */
    public void resetRun() {
        // Run data is cleared but subwayGenerated, entranceOrigins and claimedKingTitles are left
        // alone, so the built subway is reused.
        players.clear();
        stations.clear();
        markerRespawns.clear();
        phase = "idle";
        phaseEnds = 0L;
        runId = UUID.randomUUID();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        tag.putString("Phase", phase);
        tag.putLong("PhaseEnds", phaseEnds);
        tag.putUUID("RunId", runId);
        tag.putBoolean("SubwayGenerated", subwayGenerated);
        CompoundTag playerTags = new CompoundTag();
        // Players are keyed by the UUID string, which load parses back.
        players.forEach((id, state) -> playerTags.put(id.toString(), state.save()));
        tag.put("Players", playerTags);
        CompoundTag stationTags = new CompoundTag();
        stations.forEach((number, state) -> stationTags.put(String.valueOf(number), state.save()));
        tag.put("Stations", stationTags);
        tag.putLongArray("Entrances", entranceOrigins.stream().mapToLong(Long::longValue).toArray());
        CompoundTag markerTags = new CompoundTag();
        markerRespawns.forEach(markerTags::putLong);
        tag.put("MarkerRespawns", markerTags);
        CompoundTag titleTags = new CompoundTag();
        // Only the key matters; load reads the titles from the compound's key names.
        claimedKingTitles.forEach(title -> titleTags.putBoolean(title, true));
        tag.put("ClaimedKingTitles", titleTags);
        return tag;
    }

    public static SubwayScenarioData load(CompoundTag tag) {
        SubwayScenarioData data = new SubwayScenarioData();
        // A missing or empty phase loads as "idle".
        data.phase = tag.getString("Phase").isEmpty() ? "idle" : tag.getString("Phase");
        data.phaseEnds = tag.getLong("PhaseEnds");
        // Without a saved id, the random one from the constructor is kept.
        if (tag.hasUUID("RunId")) data.runId = tag.getUUID("RunId");
        data.subwayGenerated = tag.getBoolean("SubwayGenerated");
        CompoundTag playerTags = tag.getCompound("Players");
        for (String id : playerTags.getAllKeys()) {
            data.players.put(UUID.fromString(id), PlayerState.load(UUID.fromString(id), playerTags.getCompound(id)));
        }
        CompoundTag stationTags = tag.getCompound("Stations");
        for (String number : stationTags.getAllKeys()) {
            // Station keys are parsed back to integers, so the TreeMap is sorted by number again.
            data.stations.put(Integer.parseInt(number), StationState.load(stationTags.getCompound(number)));
        }
        for (long origin : tag.getLongArray("Entrances")) data.entranceOrigins.add(origin);
        CompoundTag markerTags = tag.getCompound("MarkerRespawns");
        for (String key : markerTags.getAllKeys()) data.markerRespawns.put(key, markerTags.getLong(key));
        data.claimedKingTitles.addAll(tag.getCompound("ClaimedKingTitles").getAllKeys());
        return data;
    }

    /** A participant of the current run. */
    public static final class PlayerState {
        /**
         * The owning player's UUID, which is also this state's key in players.
         */
        public final UUID player;
        public int station;
        public int captures;
        public int kills;
        public long lastCaptureTick;
        public boolean kingsRoadComplete;
        /**
         * Null when the player has no title; it is then left out of the tag and loaded back as
         * null.
         */
        public String kingTitle;

        PlayerState(UUID player) {
            this.player = player;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Station", station);
            tag.putInt("Captures", captures);
            tag.putInt("Kills", kills);
            tag.putLong("LastCaptureTick", lastCaptureTick);
            tag.putBoolean("KingsRoadComplete", kingsRoadComplete);
            if (kingTitle != null) tag.putString("KingTitle", kingTitle);
            return tag;
        }

        private static PlayerState load(UUID player, CompoundTag tag) {
            PlayerState state = new PlayerState(player);
            state.station = tag.getInt("Station");
            state.captures = tag.getInt("Captures");
            state.kills = tag.getInt("Kills");
            state.lastCaptureTick = tag.getLong("LastCaptureTick");
            state.kingsRoadComplete = tag.getBoolean("KingsRoadComplete");
            state.kingTitle = tag.contains("KingTitle") ? tag.getString("KingTitle") : null;
            return state;
        }
    }

    /** A station: the group that owns it, its representative and its struggle target. */
    public static final class StationState {
        public int ownerStation;
        /**
         * Null when there is no representative; it is then left out of the tag.
         */
        public UUID representative;
        public boolean representativeNpc;
        /**
         * 0 when no target has been saved.
         */
        public int targetStation;

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Owner", ownerStation);
            if (representative != null) tag.putUUID("Representative", representative);
            tag.putBoolean("RepresentativeNpc", representativeNpc);
            tag.putInt("Target", targetStation);
            return tag;
        }

        private static StationState load(CompoundTag tag) {
            StationState state = new StationState();
            state.ownerStation = tag.getInt("Owner");
            state.representative = tag.hasUUID("Representative") ? tag.getUUID("Representative") : null;
            state.representativeNpc = tag.getBoolean("RepresentativeNpc");
            state.targetStation = tag.getInt("Target");
            return state;
        }
    }
}
