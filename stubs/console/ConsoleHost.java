/* Console host, a stand-in for the game: starts the stand-in server, calls the mod's start as the loader would, and turns typed actions into the host's events. */
package console;

import com.jz.jeremistensura.JeremisTensura;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

public final class ConsoleHost {
    private static final String HELP = """
            join NAME | leave NAME | move TARGET X Y Z [DIMENSION] | tick [N]
            use NAME TARGET [sneak] | useblock NAME X Y Z | attack ATTACKER TARGET AMOUNT | kill TARGET | respawn NAME
            click NAME SLOT | close NAME | cmd NAME COMMAND... | skill NAME activate|toggle TYPE
            gamerule RULE true|false | gamemode NAME MODE | give NAME ITEM | race TARGET RACE | magicule TARGET VALUE
            entities [DIMENSION] | info TARGET | findblock BLOCK [DIMENSION] | break NAME X Y Z | place NAME X Y Z BLOCK
            explode TARGET [RADIUS] | summon TYPE X Y Z [DIMENSION]
            A TARGET is a player's name or an entity id; a DIMENSION is an id such as jeremis_tensura:world_scenario_arena.""";
    private final MinecraftServer server;
    private final Map<ServerPlayer, AbstractContainerMenu> shownMenus = new HashMap<>();
    private final Map<ServerPlayer, Component> shownBars = new HashMap<>();

    private ConsoleHost(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        long seed = 0L;
        boolean singleplayer = false;
        String biome = "minecraft:plains";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--singleplayer" -> singleplayer = true;
                case "--biome" -> biome = args[++i];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        JeremisTensura.init();
        ConsoleHost host = new ConsoleHost(new MinecraftServer(seed, singleplayer, ResourceLocation.tryParse(biome)));
        System.out.println("Ready (" + (singleplayer ? "singleplayer" : "multiplayer") + ", " + biome + "). Type help for the actions.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                host.run(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            host.report();
        }
    }

    private void run(String[] a) {
        switch (a[0]) {
            case "help" -> System.out.println(HELP);
            case "join" -> server.getPlayerList().placeNewPlayer(server.getPlayerList().load(a[1]));
            case "leave" -> server.getPlayerList().remove(player(a[1]));
            case "move" -> {
                Entity entity = entity(a[1]);
                entity.teleportTo(a.length > 5 ? level(a[5]) : (ServerLevel) entity.level(), d(a[2]), d(a[3]), d(a[4]), Set.of(),
                        entity.getYRot(), entity.getXRot());
                entity.checkInsideBlocks();
            }
            case "tick" -> {
                // Ticks run back to back with no wait between them, unlike the game's steady 20
                // ticks a second.
                for (int i = 0; i < (a.length > 1 ? Integer.parseInt(a[1]) : 1); i++) server.tickServer();
                System.out.println("game time " + server.getTickCount());
            }
            case "use" -> {
                ServerPlayer player = player(a[1]);
                player.setShiftKeyDown(a.length > 3 && a[3].equals("sneak"));
                System.out.println(player.interactOn(entity(a[2]), InteractionHand.MAIN_HAND) ? "consumed" : "passed");
                player.setShiftKeyDown(false);
            }
            case "useblock" -> System.out.println(player(a[1]).gameMode.useItemOn(pos(a, 2), Direction.UP) ? "consumed" : "passed");
            // Even a player attacker deals mob-attack damage here. In the game, a player's melee
            // hit goes through Player.attack with a player-attack damage source.
            case "attack" -> {
                LivingEntity attacker = living(a[1]);
                System.out.println(living(a[2]).hurt(attacker.damageSources().mobAttack(attacker), Float.parseFloat(a[3])) ? "hit" : "no damage");
            }
            case "kill" -> {
                LivingEntity victim = living(a[1]);
                victim.hurt(victim.damageSources().genericKill(), Float.MAX_VALUE);
            }
            case "respawn" -> server.getPlayerList().respawn(player(a[1]));
            case "click" -> {
                ServerPlayer player = player(a[1]);
                if (player.containerMenu == null) throw new IllegalArgumentException("no popup is open");
                // Every click is a left-button pickup. The game also sends other buttons and click
                // types, such as shift-clicks and drags.
                player.containerMenu.clicked(Integer.parseInt(a[2]), 0, ClickType.PICKUP, player);
            }
            case "close" -> player(a[1]).closeContainer();
            case "cmd" -> System.out.println("result " + server.getCommands().performPrefixedCommand(
                    new CommandSourceStack(player(a[1])), String.join(" ", Arrays.copyOfRange(a, 2, a.length))));
            case "skill" -> {
                // A new instance of the named type is built for each call, rather than a skill the
                // player has learned, so the player's own skills play no part.
                ManasSkillInstance skill = new ManasSkillInstance(new Skill(Skill.SkillType.valueOf(a[3].toUpperCase(Locale.ROOT))));
                boolean used = a[2].equals("toggle") ? skill.toggle(player(a[1])) : skill.activate(player(a[1]), 0, 0);
                System.out.println(used ? "skill used" : "skill refused");
            }
            case "gamerule" -> System.out.println(server.getGameRules().set(a[1], Boolean.parseBoolean(a[2])) ? "set" : "unknown rule");
            case "gamemode" -> player(a[1]).setGameMode(GameType.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "give" -> player(a[1]).setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.tryParse(a[2])).orElseThrow(() -> new IllegalArgumentException("unknown item")), 1));
            case "race" -> RaceAPI.getRaceFrom(living(a[1])).setRace(ResourceLocation.tryParse(a[2]));
            case "magicule" -> EnergyHelper.setMaxMagicule(living(a[1]), d(a[2]));
            case "entities" -> {
                for (ServerLevel level : a.length > 1 ? Set.of(level(a[1])) : server.getAllLevels()) {
                    level.getAllEntities().forEach(entity -> System.out.println(describe(entity) + " " + keyTags(entity.getPersistentData())));
                }
            }
            case "info" -> info(entity(a[1]));
            case "findblock" -> {
                Block block = block(a[1]);
                for (ServerLevel level : a.length > 2 ? Set.of(level(a[2])) : server.getAllLevels()) {
                    level.placedBlocks(block).forEach(pos -> System.out.println(level.dimension() + " " + pos));
                }
            }
            case "break" -> System.out.println(player(a[1]).gameMode.destroyBlock(pos(a, 2)) ? "broken" : "refused");
            case "place" -> System.out.println(player(a[1]).gameMode.placeBlock(pos(a, 2), block(a[5]).defaultBlockState())
                    ? "placed" : "refused");
            case "explode" -> {
                Entity source = entity(a[1]);
                int left = source.level().explode(source, source.getX(), source.getY(), source.getZ(), a.length > 2 ? Float.parseFloat(a[2]) : 3.0F).getToBlow().size();
                System.out.println(left + " blocks broken");
            }
            case "summon" -> {
                ServerLevel level = a.length > 5 ? level(a[5]) : server.overworld();
                Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(a[1]))
                        .orElseThrow(() -> new IllegalArgumentException("unknown entity type")).create(level);
                if (entity == null) throw new IllegalArgumentException("that type cannot be summoned");
                entity.moveTo(d(a[2]), d(a[3]), d(a[4]), 0.0F, 0.0F);
                System.out.println(level.addFreshEntity(entity) ? "summoned " + entity.getId() : "refused");
            }
            default -> System.out.println("Unknown action; type help.");
        }
    }

    /** Prints what the players were shown: system messages, a changed action bar, a newly opened popup. */
    private void report() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String name = player.getName().getString();
            player.messages.forEach(message -> System.out.println("[" + name + "] " + message.getString()));
            player.messages.clear();
            if (player.actionBar != null && player.actionBar != shownBars.put(player, player.actionBar)) {
                System.out.println("[" + name + "] (action bar) " + player.actionBar.getString());
            }
            if (player.containerMenu instanceof ChestMenu menu && shownMenus.put(player, menu) != menu) {
                System.out.println("[" + name + "] popup: " + player.menuTitle.getString());
                for (int slot = 0; slot < menu.getContainer().getContainerSize(); slot++) {
                    ItemStack item = menu.getContainer().getItem(slot);
                    ItemLore lore = item.get(DataComponents.LORE);
                    if (!item.isEmpty()) System.out.println("  " + slot + ". " + item.getHoverName().getString()
                            + (lore == null ? "" : " — " + lore.lines().stream().map(Component::getString).collect(Collectors.joining(" "))));
                }
            }
        }
    }

    private void info(Entity entity) {
        System.out.println(describe(entity));
        System.out.println("  data " + entity.getPersistentData());
        if (!(entity instanceof LivingEntity living)) return;
        System.out.println("  held " + living.getMainHandItem().getHoverName().getString());
        if (entity instanceof ServerPlayer player) {
            System.out.println("  mayfly " + player.getAbilities().mayfly + ", flying " + player.getAbilities().flying);
        }
        System.out.println("  attributes " + living.getAttributes().entrySet().stream()
                .map(entry -> entry.getKey().getDescriptionId() + "=" + entry.getValue().getValue()).collect(Collectors.joining(", ")));
        if (entity instanceof Mob mob) {
            System.out.println("  target " + (mob.getTarget() == null ? "none" : mob.getTarget().getId())
                    + ", navigation goal " + (mob.getNavigation().getTargetPos() == null ? "none" : mob.getNavigation().getTargetPos()));
        }
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        System.out.println("  EP " + existence.getEP() + ", magicule " + existence.getMagicule() + " of " + EnergyHelper.getMaxMagicule(living));
    }

    private static String describe(Entity entity) {
        return entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " \"" + entity.getName().getString() + "\" "
                + entity.level().dimension() + " " + entity.position()
                + (entity instanceof LivingEntity living ? " health " + living.getHealth() + "/" + living.getMaxHealth() : "");
    }

    private static String keyTags(CompoundTag data) {
        return data.getAllKeys().stream().filter(key -> key.startsWith("JeremisSubway"))
                .map(key -> key.substring("JeremisSubway".length()) + "=" + (data.hasUUID(key) ? data.getUUID(key) : data.contains(key, Tag.TAG_STRING) ? data.getString(key) : data.getLong(key)))
                .collect(Collectors.joining(" "));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    private Entity entity(String ref) {
        if (!ref.chars().allMatch(Character::isDigit)) return player(ref);
        return server.getAllLevels().stream().flatMap(level -> level.getAllEntities().stream())
                .filter(entity -> entity.getId() == Integer.parseInt(ref)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity " + ref));
    }

    private LivingEntity living(String ref) {
        if (entity(ref) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(ref + " is not a living entity");
    }

    private ServerLevel level(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(id)));
        if (level == null) throw new IllegalArgumentException("no dimension " + id);
        return level;
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(id)).orElseThrow(() -> new IllegalArgumentException("unknown block"));
    }

    private static BlockPos pos(String[] a, int from) {
        return BlockPos.containing(d(a[from]), d(a[from + 1]), d(a[from + 2]));
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }
}
