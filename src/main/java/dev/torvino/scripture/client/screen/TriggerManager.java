/*
 * Turns client game state into script runs: each armed TriggerEntry names a trigger kind, its
 * string parameters, and the actions handed to ScriptInterpreter's queue when that trigger
 * matches. Chat, join and command events are matched at once by their fire methods, while
 * broadcasts, advancements, scrolls and mouse buttons are only queued there and matched inside
 * tick. Each client tick, tick compares current player, world and input state with values saved
 * from the previous tick and with per-entry flags keyed by list index, enqueuing actions on rising
 * edges, threshold crossings or every tick depending on the kind. arm must be called with the
 * entry list before any entry fires; disarm empties the list and stops polling. Several paths also
 * write shared ScriptInterpreter.VARS entries, such as "_chat" or "_cmd_args", before enqueuing.
 */
package dev.torvino.scripture.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Polls game state each client tick and fires matching script entries.
 */
public final class TriggerManager {

    /**
     * Static-only holder; never instantiated.
     */
    private TriggerManager() {}

    // ── Entry ─────────────────────────────────────────────────────────────────

    public record TriggerEntry(BlockType trigger, String[] params, List<CanvasBlock> flatActions) {}

    /**
     * Entry positions in this list are the keys of tickCounts, boolWas and thresholdFired, so
     * those maps only stay meaningful while this exact list is in place.
     */
    private static List<TriggerEntry> entries = List.of();
    private static boolean armed = false;

    /**
     * Copies the given list, so later edits to the caller's list do not change what fires, and
     * clears the per-index state maps because index i now refers to a different entry; without the
     * clear, a new WHEN_TICK entry at index 0 would start from whatever count the old index 0 left
     * behind. The last-tick fields such as wasOnGround are not reset here.
     */
    public static void arm(List<TriggerEntry> newEntries) {
        entries = new ArrayList<>(newEntries);
        armed   = true;
        tickCounts    .clear();
        boolWas       .clear();
        thresholdFired.clear();
        // Every WHEN_ARRIVED entry writes arrivalRange in turn, so the last entry's value
        // (default 2.0) is the range of every walk from now on.
        for (TriggerEntry e : entries)
            if (e.trigger() == BlockType.WHEN_ARRIVED) PathNavigator.arrivalRange = pd(e.params(), 0, 2.0);
    }

    /**
     * Only the list and the flag change; the per-index maps and the pending queues are left as
     * they are, and arm clears the maps when a new list comes in.
     */
    public static void disarm() {
        entries = List.of();
        armed   = false;
    }

    public static boolean isArmed() { return armed; }

    // ── Event-driven fires ────────────────────────────────────────────────────

    public static void fireChatSent(String message) {
        // Nothing matches while disarmed, and the message is not stored anywhere.
        if (!armed) return;
        for (TriggerEntry e : entries) {
            if (e.trigger() != BlockType.WHEN_CHAT_SENT) continue;
            String match = p(e.params(), 0, "");
            // An empty parameter matches every sent message; otherwise the match is a
            // case-sensitive substring test, so "Hi" does not match "hi there".
            if (!match.isEmpty() && !message.contains(match)) continue;
            ScriptInterpreter.get().enqueue(e.flatActions());
        }
    }

    public static void fireChatReceived(String message, String sender) {
        // Always set chat variables, even when not armed
        ScriptInterpreter.VARS.put("_chat",        message);
        ScriptInterpreter.VARS.put("_chat_sender", sender);
        if (!armed) return;
        for (TriggerEntry e : entries) {
            if (e.trigger() == BlockType.WHEN_CHAT_RECEIVED) {
                String match = p(e.params(), 0, "");
                // An empty parameter matches every received message; otherwise both sides are
                // lowercased, so "GG" matches "gg wp".
                if (match.isEmpty() || message.toLowerCase().contains(match.toLowerCase()))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
            // Unlike WHEN_CHAT_RECEIVED, an empty parameter here never matches.
            if (e.trigger() == BlockType.WHEN_CHAT_CONTAINS) {
                String match = p(e.params(), 0, "");
                if (!match.isEmpty() && message.toLowerCase().contains(match.toLowerCase()))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
            if (e.trigger() == BlockType.WHEN_CHAT_PATTERN) {
                String pattern = p(e.params(), 0, "");
                // The pattern is compiled anew for every received message and find looks for a
                // match anywhere in it; an invalid pattern is swallowed by the catch, so that
                // entry simply never fires.
                if (pattern.isEmpty()) continue;
                try {
                    if (java.util.regex.Pattern.compile(pattern).matcher(message).find()) {
                        // _chat_match receives the whole message, not just the matched part.
                        ScriptInterpreter.VARS.put("_chat_match", message);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    }
                } catch (java.util.regex.PatternSyntaxException ignored) {}
            }
        }
    }

    public static void fireJoin() {
        // Always load persistent vars, even when not armed.
        PersistentVars.loadAll(ScriptInterpreter.VARS);
        if (!armed) return;
        // WHEN_JOIN entries take no parameter; every one of them is queued.
        fireAll(BlockType.WHEN_JOIN);
    }

    /**
     * Events reported from outside tick are only queued here; tick drains these queues in order,
     * so their scripts are queued on the next armed tick that has a player and level, and entries
     * keep collecting while disarmed.
     */
    private static final Queue<String> pendingBroadcasts    = new java.util.ArrayDeque<>();
    private static final Queue<String> pendingAdvancements  = new java.util.ArrayDeque<>();
    private static final Queue<String> pendingScrolls       = new java.util.ArrayDeque<>();
    private static final Queue<String> pendingMouse         = new java.util.ArrayDeque<>();
    /**
     * Command names added through registerCommand, stored lowercased so lookups ignore case.
     */
    private static final java.util.Set<String> registeredCommands = new java.util.HashSet<>();


    public static void fireBroadcast(String signal) {
        // Only queued; matching against WHEN_BROADCAST entries happens in tick.
        pendingBroadcasts.add(signal);
    }

    public static void fireAdvancement(String advancementKey) {
        pendingAdvancements.add(advancementKey);
    }

    public static void fireScroll(String direction) {
        pendingScrolls.add(direction);
    }

    public static void fireMouse(String button) {
        pendingMouse.add(button);
    }

    // ── Command Sandbox ───────────────────────────────────────────────────────
    /** Register a command name locally. */
    public static void registerCommand(String name) {
        // Lowercased so registration, removal and lookup ignore case.
        registeredCommands.add(name.toLowerCase());
    }

    /** Unregister a sandbox command. */
    public static void unregisterCommand(String name) {
        registeredCommands.remove(name.toLowerCase());
    }

    /** True if name is registered locally OR has a WHEN_COMMAND trigger script. */
    public static boolean isCommandRegistered(String name) {
        // Checks the sandbox set first, then any WHEN_COMMAND parameter ignoring case; after
        // disarm the entry list is empty, so only the sandbox set counts.
        String lo = name.toLowerCase();
        if (registeredCommands.contains(lo)) return true;
        for (TriggerEntry e : entries)
            if (e.trigger() == BlockType.WHEN_COMMAND && p(e.params(), 0, "").equalsIgnoreCase(lo))
                return true;
        return false;
    }

    /** Fire WHEN_COMMAND triggers and inject arg variables. */
    public static void fireCommand(String name, String args) {
        ScriptInterpreter.VARS.put("_cmd_name", name);
        ScriptInterpreter.VARS.put("_cmd_args", args);
        // The -1 limit keeps empty pieces, so "a  b" splits into "a", "" and "b"; the isEmpty
        // check makes empty args yield no parts rather than one empty part.
        String[] parts = args.isEmpty() ? new String[0] : args.split(" ", -1);
        // Always writes five slots, _cmd_arg0 to _cmd_arg4, blanking those beyond the given parts
        // so values from an earlier command do not linger; a sixth and later word is only visible
        // in _cmd_args.
        for (int i = 0; i < 5; i++)
            ScriptInterpreter.VARS.put("_cmd_arg" + i, i < parts.length ? parts[i] : "");
        // The command variables are already set at this point, so they update even when nothing is
        // armed.
        if (!armed) return;
        for (TriggerEntry e : entries)
            if (e.trigger() == BlockType.WHEN_COMMAND
                    && p(e.params(), 0, "").equalsIgnoreCase(name))
                ScriptInterpreter.get().enqueue(e.flatActions());
    }

    // ── Per-tick polling ──────────────────────────────────────────────────────

    private static final Map<Integer, Integer> tickCounts    = new HashMap<>();
    /**
     * boolWas holds the previous-tick flag for edge-triggered per-entry kinds; thresholdFired
     * records that a threshold entry already fired, so it waits for the condition to clear before
     * firing again. Keys are the entry index, with offsets such as 10000, 50000, 80000 and 90000
     * added for some kinds, and identityHashCode plus 100000 for script keybinds.
     */
    private static final Map<Integer, Boolean> boolWas       = new HashMap<>();
    private static final Map<Integer, Boolean> thresholdFired = new HashMap<>();

    /**
     * Values seen on the last polled tick; tick reads them for edge tests and writes them only at
     * its very end, so they keep old values across disarmed ticks or ticks without a player.
     */
    private static boolean wasOnGround  = true;
    private static boolean wasSneaking  = false;
    private static boolean wasSprinting = false;
    private static boolean wasInWater   = false;
    private static boolean wasRaining   = false;
    private static int     lastHotbar   = 0;
    private static long    lastDayTime  = 0L;
    /**
     * -1 marks that no tick has been seen yet, so the first polled tick never counts as damage.
     */
    private static float   lastHealth   = -1f;
    private static boolean wasAlive     = true;
    /**
     * Starting at -1 means that on the first polled tick an entry fires if the player's level
     * already meets its target, for any target of 0 or more.
     */
    private static int     lastXpLevel  = -1;
    private static boolean wasAttacking = false;
    private static boolean wasUsingKey  = false;
    private static boolean wasDropKey   = false;
    private static boolean wasSwapKey   = false;
    private static boolean wasSprintKey = false;

    private static boolean wasPassenger  = false;
    private static boolean wasFlying     = false;
    private static float   lastSaturation= -1f;
    private static int     lastArmor     = -1;
    /**
     * Empty strings mark "not seen yet"; the change triggers ignore a change away from an empty
     * value, so the first polled tick does not fire them.
     */
    private static String  lastBiome     = "";
    private static String  lastHeldItem  = "";
    private static String  lastGameMode  = "";
    private static String  lastDimension = "";
    private static boolean wasF3Open     = false;

    // Mouse button state from last tick
    private static final boolean[] wasMouseDown = new boolean[3]; // left, right, middle
    // Potion effects seen last tick
    private static final Set<String> prevEffects = new HashSet<>();

    /**
     * Work runs in a fixed order: per-entry checks in the switch, then global edge triggers, F3,
     * script keybinds, scroll and mouse queues, potion changes, advancements, WebSocket messages,
     * pathing flags, screen actions and broadcasts, and last the saved previous-tick values.
     * Checks that compare with the was* or last* fields must stay before that final block, or they
     * would compare a value with itself and never fire.
     */
    public static void tick(Minecraft mc) {
        if (!armed) return;
        if (mc.player == null || mc.level == null) return;

        LocalPlayer player = mc.player;
        ClientLevel level  = mc.level;
        // Any open screen counts as a GUI; key, scroll and mouse-press triggers are muted while
        // one is open.
        boolean inGui      = mc.gui.screen() != null;
        boolean onGround   = player.onGround();
        float   health     = player.getHealth();
        float   maxHealth  = player.getMaxHealth();
        int     food       = player.getFoodData().getFoodLevel();
        boolean sneaking   = player.isCrouching();
        boolean sprinting  = player.isSprinting();
        boolean inWater    = player.isInWater();
        boolean raining    = level.isRaining();
        boolean flying     = player.getAbilities().flying;
        float   saturation = player.getFoodData().getSaturationLevel();
        int     armor      = player.getArmorValue();
        int     hotbar     = player.getInventory().getSelectedSlot();
        // Reduced to the position within a 24000-tick day, so 36000 becomes 12000 and the night
        // and day tests below work the same on every day.
        long    dayTime    = level.getOverworldClockTime() % 24000L;
        boolean invOpen    = mc.gui.screen() instanceof InventoryScreen;

        for (int i = 0; i < entries.size(); i++) {
            TriggerEntry e = entries.get(i);
            switch (e.trigger()) {

                case WHEN_TICK -> {
                    // With the default 20 the counter runs 1, 2, ... 20, fires on the 20th tick
                    // and resets to 0, so the entry runs once every 20 ticks; an interval of 1 or
                    // less fires every tick.
                    int interval = pi(e.params(), 0, 20);
                    int count = tickCounts.getOrDefault(i, 0) + 1;
                    if (count >= interval) {
                        tickCounts.put(i, 0);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    } else {
                        tickCounts.put(i, count);
                    }
                }

                case WHEN_KEY -> {
                    int code = keyCode(p(e.params(), 0, "G"));
                    // Inside a GUI the key counts as up and that state is stored, so a key held
                    // while a screen closes fires on the first tick after; an unknown key name
                    // gives -1 and never fires.
                    boolean down = !inGui && code >= 0 && InputConstants.isKeyDown(mc.getWindow(), code);
                    boolean was  = boolWas.getOrDefault(i, false);
                    if (down && !was) ScriptInterpreter.get().enqueue(e.flatActions());
                    boolWas.put(i, down);
                }

                case WHEN_HEALTH_BELOW -> {
                    // The parameter is a percent of max health: with 50 and max 20 the threshold
                    // is 10, so health 9.5 fires once, and the entry can fire again only after
                    // health is back at 10 or more.
                    float threshold = (float)(pd(e.params(), 0, 50.0) / 100.0 * maxHealth);
                    boolean below = health < threshold;
                    boolean fired = thresholdFired.getOrDefault(i, false);
                    if (below && !fired) {
                        thresholdFired.put(i, true);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    } else if (!below && fired) {
                        thresholdFired.put(i, false);
                    }
                }

                case WHEN_FOOD_LOW -> {
                    // The parameter is doubled before comparison with the food level: the default
                    // 3 fires once the level is 6 or less, and rearms at 7.
                    boolean low   = food <= pi(e.params(), 0, 3) * 2;
                    boolean fired = thresholdFired.getOrDefault(i, false);
                    if (low && !fired) {
                        thresholdFired.put(i, true);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    } else if (!low && fired) {
                        thresholdFired.put(i, false);
                    }
                }

                case WHEN_INVENTORY_OPEN -> {
                    boolean was = boolWas.getOrDefault(i, false);
                    if (invOpen && !was) ScriptInterpreter.get().enqueue(e.flatActions());
                    boolWas.put(i, invOpen);
                }

                case WHEN_XP_LEVEL -> {
                    int target = pi(e.params(), 0, 5);
                    // Fires when the level crosses the target between ticks: with target 5, going
                    // from 4 to 5 or 3 to 7 fires, staying at 6 does not.
                    if (player.experienceLevel >= target && lastXpLevel < target)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_ATTACK_KEY -> {
                    // Compared with wasAttacking, which is saved at the end of tick, so every
                    // WHEN_ATTACK_KEY entry sees the same press on the same tick; unlike WHEN_KEY,
                    // these key-mapping checks do not look at inGui.
                    boolean attacking = mc.options.keyAttack.isDown();
                    if (attacking && !wasAttacking)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_USE_KEY -> {
                    boolean using = mc.options.keyUse.isDown();
                    if (using && !wasUsingKey)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_DROP_KEY -> {
                    boolean drop = mc.options.keyDrop.isDown();
                    if (drop && !wasDropKey)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_SWAP_KEY -> {
                    boolean swap = mc.options.keySwapOffhand.isDown();
                    if (swap && !wasSwapKey)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_SPRINT_KEY -> {
                    boolean skey = mc.options.keySprint.isDown();
                    if (skey && !wasSprintKey)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_HOTBAR_CHANGE -> {
                    int target = pi(e.params(), 0, 1) - 1; // 1-indexed → 0-indexed
                    // Fires only when the slot changes to the target: with parameter 3 the switch
                    // to slot index 2 fires, staying there does not.
                    if (hotbar != lastHotbar && hotbar == target)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_HEALTH_FULL -> {
                    boolean full  = health >= maxHealth;
                    // Fires once when health reaches max health and rearms when it drops below.
                    boolean fired = thresholdFired.getOrDefault(i + 10000, false);
                    if (full && !fired) {
                        thresholdFired.put(i + 10000, true);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    } else if (!full && fired) {
                        thresholdFired.put(i + 10000, false);
                    }
                }

                case WHEN_KEY_HELD -> {
                    int code = keyCode(p(e.params(), 0, "G"));
                    // Fires on every tick while the key is held outside a GUI, unlike WHEN_KEY's
                    // single fire per press.
                    if (!inGui && code >= 0 && InputConstants.isKeyDown(mc.getWindow(), code))
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_ENTITY_NEARBY -> {
                    String eType = p(e.params(), 0, "zombie").toLowerCase();
                    double range = pd(e.params(), 1, 10.0);
                    // inflate grows the player's box by range on every side, so the search area is
                    // a box rather than a sphere; getEntities leaves the player out.
                    boolean near = level.getEntities(player,
                            player.getBoundingBox().inflate(range)).stream()
                        .anyMatch(entity -> {
                            String id = BuiltInRegistries.ENTITY_TYPE
                                .getKey(entity.getType()).getPath();
                            // Only the id path is compared, so "zombie" matches whatever the
                            // namespace; the parameter is lowercased but must equal the path, so
                            // "zomb" matches nothing.
                            return id.equals(eType);
                        });
                    boolean was = boolWas.getOrDefault(i + 80000, false);
                    // Fires once when a matching entity comes into range and again only after a
                    // tick with none in range.
                    if (near && !was)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    boolWas.put(i + 80000, near);
                }

                case WHEN_ARMOR_LOW -> {
                    int threshold = pi(e.params(), 0, 5);
                    boolean fired = thresholdFired.getOrDefault(i + 90000, false);
                    // Armor at or below the threshold fires once and rearms when armor rises above
                    // it; with threshold 5, dropping from 8 to 4 fires.
                    if (armor <= threshold && !fired) {
                        thresholdFired.put(i + 90000, true);
                        ScriptInterpreter.get().enqueue(e.flatActions());
                    } else if (armor > threshold && fired) {
                        thresholdFired.put(i + 90000, false);
                    }
                }

                case WHEN_EFFECT_TICK -> {
                    String eff = p(e.params(), 0, "speed");
                    boolean hasIt = player.getActiveEffects().stream()
                        .anyMatch(instance -> {
                            Identifier id = BuiltInRegistries.MOB_EFFECT
                                .getKey(instance.getEffect().value());
                            return id != null && id.getPath().equals(eff);
                        });
                    // No edge check: runs every tick while the effect is active, and the parameter
                    // comparison here is case-sensitive, unlike the potion add and remove
                    // triggers.
                    if (hasIt)
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }

                case WHEN_LOOKING_AT -> {
                    String target = p(e.params(), 0, "stone");
                    net.minecraft.world.phys.HitResult hit = mc.hitResult;
                    if (hit instanceof net.minecraft.world.phys.BlockHitResult bhr
                            && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        net.minecraft.world.level.block.state.BlockState state =
                            level.getBlockState(bhr.getBlockPos());
                        String blockId = BuiltInRegistries.BLOCK
                            .getKey(state.getBlock()).getPath();
                        boolean wasLooking = boolWas.getOrDefault(i + 50000, false);
                        // "*" matches any block; looking at no block resets the flag so the next
                        // look fires again.
                        boolean nowLooking = blockId.equals(target) || target.equals("*");
                        if (nowLooking && !wasLooking)
                            ScriptInterpreter.get().enqueue(e.flatActions());
                        boolWas.put(i + 50000, nowLooking);
                    } else {
                        boolWas.put(i + 50000, false);
                    }
                }

                default -> {}
            }
        }

        // ── Game-state event triggers ──────────────────────────────────────────

        // GameMode + Dimension detection (edge)
        String currentGameMode;
        try {
            // Falls back to "survival" when there is no game mode object or the lookup throws.
            net.minecraft.world.level.GameType gm = mc.gameMode != null ? mc.gameMode.getPlayerMode() : null;
            currentGameMode = gm != null ? gm.getName() : "survival";
        } catch (Exception gmE) { currentGameMode = "survival"; }
        // Only the path of the dimension id is kept.
        String currentDimension = mc.level != null ? mc.level.dimension().identifier().getPath() : "overworld";

        // Biome + HeldItem + sub-flags
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> bh = level.getBiome(player.blockPosition());
        java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> bKey = bh.unwrapKey();
        // "unknown" stays when the holder has no key. Otherwise the id is cut out of the key's
        // text form: after the last '/', up to the first ']', trimmed, so text ending in "/
        // ns:name]" gives "ns:name"; without a '/', the part after the last ':' is used with ']'
        // removed.
        String currentBiome = "unknown";
        if (bKey.isPresent()) {
            String full = bKey.get().toString();
            int slash = full.lastIndexOf('/');
            if (slash >= 0) { String s = full.substring(slash + 1); int bracket = s.indexOf(']'); currentBiome = bracket >= 0 ? s.substring(0, bracket).trim() : s.trim(); }
            else { int colon = full.lastIndexOf(':'); currentBiome = colon >= 0 ? full.substring(colon + 1).replace("]","").trim() : full; }
        }
        // The display name is what is tracked, so WHEN_SLOT_CHANGE fires when the main-hand name
        // changes, including renames, and not when switching between stacks with the same name.
        String currentItem = player.getMainHandItem().getHoverName().getString();
        boolean alive      = health > 0f;
        boolean attacking  = mc.options.keyAttack.isDown();
        boolean usingKey   = mc.options.keyUse.isDown();
        boolean dropKey    = mc.options.keyDrop.isDown();
        boolean swapKey    = mc.options.keySwapOffhand.isDown();
        boolean sprintKey  = mc.options.keySprint.isDown();
        boolean isPassenger= player.isPassenger();

        // ── Fire edge triggers using fireAll ──────────────────────────────────
        if (!onGround && wasOnGround && player.getDeltaMovement().y > 0)
            fireAll(BlockType.WHEN_JUMP);
        if (onGround && !wasOnGround)
            fireAll(BlockType.WHEN_LAND);
        if (sneaking && !wasSneaking)
            fireAll(BlockType.WHEN_SNEAKING_START);
        if (!sneaking && wasSneaking)
            fireAll(BlockType.WHEN_SNEAK_STOP);
        if (sprinting && !wasSprinting)
            fireAll(BlockType.WHEN_SPRINTING_START);
        if (!sprinting && wasSprinting)
            fireAll(BlockType.WHEN_SPRINT_STOP);
        if (inWater && !wasInWater)
            fireAll(BlockType.WHEN_ENTER_WATER);
        if (!inWater && wasInWater)
            fireAll(BlockType.WHEN_LEAVE_WATER);
        if (raining && !wasRaining)
            fireAll(BlockType.WHEN_RAIN_START);
        if (!raining && wasRaining)
            fireAll(BlockType.WHEN_RAIN_STOP);
        // Night fires when the day position crosses 13000 between ticks, e.g. 12990 to 13010; day
        // needs a wrap from 23000 or later to below 1000, e.g. 23995 to 5.
        if (dayTime >= 13000 && lastDayTime < 13000)
            fireAll(BlockType.WHEN_NIGHT);
        if (dayTime < 1000 && lastDayTime >= 23000)
            fireAll(BlockType.WHEN_DAY);
        // A drop to zero counts as death, not damage.
        if (lastHealth >= 0 && health < lastHealth && alive)
            fireAll(BlockType.WHEN_TAKE_DAMAGE);
        if (alive && !wasAlive)
            fireAll(BlockType.WHEN_RESPAWN);
        if (!alive && wasAlive)
            fireAll(BlockType.WHEN_DEATH);
        if (isPassenger && !wasPassenger)
            fireAll(BlockType.WHEN_MOUNT);
        if (!isPassenger && wasPassenger)
            fireAll(BlockType.WHEN_DISMOUNT);
        if (flying && !wasFlying)
            fireAll(BlockType.WHEN_FLYING_START);
        if (!flying && wasFlying)
            fireAll(BlockType.WHEN_FLYING_STOP);
        // Fires when saturation drops from above zero to zero or below; the first polled tick is
        // excluded by the -1 start.
        if (lastSaturation > 0 && saturation <= 0 && lastSaturation >= 0)
            fireAll(BlockType.WHEN_SATURATION_ZERO);
        // The non-empty check on the old value keeps these four change triggers from firing on the
        // first polled tick.
        if (!currentBiome.equals(lastBiome) && !lastBiome.isEmpty())
            fireAll(BlockType.WHEN_BIOME_CHANGE);
        if (!currentItem.equals(lastHeldItem) && !lastHeldItem.isEmpty())
            fireAll(BlockType.WHEN_SLOT_CHANGE);
        if (!currentGameMode.equals(lastGameMode) && !lastGameMode.isEmpty())
            fireAll(BlockType.WHEN_GAMEMODE_CHANGE);
        if (!currentDimension.equals(lastDimension) && !lastDimension.isEmpty())
            fireAll(BlockType.WHEN_DIMENSION_CHANGE);

        // F3 key press/release
        boolean f3Down = InputConstants.isKeyDown(mc.getWindow(), org.lwjgl.glfw.GLFW.GLFW_KEY_F3);
        // F3 is read straight from GLFW, even while a screen is open; entries with parameter
        // "open" fire on press and "close" on release, matched ignoring case.
        if (f3Down && !wasF3Open)  fireAllWithParam(BlockType.WHEN_F3_TOGGLE, "open");
        if (!f3Down && wasF3Open)  fireAllWithParam(BlockType.WHEN_F3_TOGGLE, "close");
        wasF3Open = f3Down;

        // Script-as-keybind — fire enabled scripts whose keybind matches
        for (Script sc : ScriptLibrary.getAll()) {
            // Runs over every library script, not only the armed entries; a disabled script, a
            // blank keybind or a name keyCode does not know is skipped.
            if (!sc.enabled || sc.keybind.isBlank()) continue;
            String keyName = sc.keybind.trim().toUpperCase();
            final int code = keyCode(keyName);
            if (code < 0) continue;
            boolean down = !inGui && InputConstants.isKeyDown(mc.getWindow(), code);
            // The state key is the script object's identity hash plus 100000, so the edge flag
            // belongs to that object; a new object for the same script starts with no flag.
            boolean was  = boolWas.getOrDefault(System.identityHashCode(sc) + 100000, false);
            if (down && !was) {
                // Fire this script's WHEN_RUN entries
                for (TriggerEntry entry : ScriptLibrary.buildTriggerEntries(sc)) {
                    // Entries are rebuilt from the script on each press and only its WHEN_RUN
                    // entries are queued.
                    if (entry.trigger() == BlockType.WHEN_RUN)
                        ScriptInterpreter.get().enqueue(entry.flatActions());
                }
            }
            boolWas.put(System.identityHashCode(sc) + 100000, down);
        }

        // Mouse scroll + click triggers
        // Drain scroll queue
        while (!pendingScrolls.isEmpty()) {
            // The queue is still drained inside a GUI, so scrolls made while a screen is open are
            // dropped rather than kept for later.
            String dir = pendingScrolls.poll();
            // Ignore scrolls while a screen is open
            if (inGui) continue;
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_SCROLL) {
                    String target = p(e.params(), 0, "up");
                    // Matched ignoring case against the direction string given to fireScroll.
                    if (target.equalsIgnoreCase(dir)) ScriptInterpreter.get().enqueue(e.flatActions());
                }
            }
        }
        // Poll mouse buttons for new presses
        long window = mc.getWindow().handle();
        for (int btn = 0; btn < 3; btn++) {
            // Buttons 0, 1 and 2 are GLFW's left, right and middle.
            boolean down = org.lwjgl.glfw.GLFW.glfwGetMouseButton(window, btn) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
            // New presses outside a GUI go into the same pendingMouse queue that fireMouse feeds,
            // and that queue is drained below in this same tick.
            if (down && !wasMouseDown[btn] && !inGui) {
                String name = btn == 0 ? "left" : btn == 1 ? "right" : "middle";
                pendingMouse.add(name);
                // Button click hit-test via UIOverlay
                if (btn == 0 && mc.gui.screen() == null) {
                    double[] cx = new double[1], cy = new double[1];
                    org.lwjgl.glfw.GLFW.glfwGetCursorPos(window, cx, cy);
                    double scale = mc.getWindow().getGuiScale();
                    // Cursor position is in window pixels; dividing by the GUI scale gives
                    // UIOverlay coordinates, e.g. cursor (300, 200) at scale 2 becomes (150, 100).
                    int gx = (int)(cx[0] / scale), gy = (int)(cy[0] / scale);
                    String clickedId = dev.torvino.scripture.client.screen.UIOverlay.getClickedButtonId(gx, gy);
                    if (clickedId != null) {
                        for (TriggerEntry e : entries) {
                            if (e.trigger() == BlockType.WHEN_BUTTON_CLICK &&
                                    p(e.params(), 0, "").equals(clickedId))
                                ScriptInterpreter.get().enqueue(e.flatActions());
                        }
                    }
                }
            }
            // Stored even inside a GUI, so a button held while a screen closes does not fire.
            wasMouseDown[btn] = down;
        }
        // Drain mouse queue
        while (!pendingMouse.isEmpty()) {
            // Each queued name fires every WHEN_MOUSE_CLICK entry whose parameter, default "left",
            // matches ignoring case.
            String btn = pendingMouse.poll();
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_MOUSE_CLICK) {
                    String target = p(e.params(), 0, "left");
                    if (target.equalsIgnoreCase(btn)) ScriptInterpreter.get().enqueue(e.flatActions());
                }
            }
        }

        // Potion effect add/remove detection
        Set<String> currentEffects = new HashSet<>();
        // Builds this tick's set of effect id paths; an effect whose lookup throws or has no key
        // is left out.
        for (net.minecraft.world.effect.MobEffectInstance inst : player.getActiveEffects()) {
            try {
                Identifier key = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
                if (key != null) currentEffects.add(key.getPath());
            } catch (Exception ignored) {}
        }
        // New effects (added)
        for (String added : currentEffects) {
            if (!prevEffects.contains(added)) {
                // _effect is overwritten for each added effect before its entries are queued.
                ScriptInterpreter.VARS.put("_effect", added);
                for (TriggerEntry e : entries) {
                    if (e.trigger() == BlockType.WHEN_POTION_ADD &&
                            p(e.params(), 0, "").equalsIgnoreCase(added))
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }
            }
        }
        // Removed effects (were there, not now)
        for (String removed : prevEffects) {
            if (!currentEffects.contains(removed)) {
                ScriptInterpreter.VARS.put("_effect", removed);
                for (TriggerEntry e : entries) {
                    if (e.trigger() == BlockType.WHEN_POTION_REMOVE &&
                            p(e.params(), 0, "").equalsIgnoreCase(removed))
                        ScriptInterpreter.get().enqueue(e.flatActions());
                }
            }
        }
        // Replaced after both comparisons so the next tick compares against this tick's effects.
        prevEffects.clear();
        prevEffects.addAll(currentEffects);

        // Advancement earned
        while (!pendingAdvancements.isEmpty()) {
            String adv = pendingAdvancements.poll();
            // Each advancement key sets _advancement, then fires entries whose parameter equals it
            // ignoring case.
            ScriptInterpreter.VARS.put("_advancement", adv);
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_ADVANCEMENT &&
                        p(e.params(), 0, "").equalsIgnoreCase(adv))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }

        // WebSocket messages
        for (String[] pair : WsManager.drainAll()) {
            // Each drained pair is id then message; the variables are set per pair and entries
            // must match the id exactly, case included.
            String wsId      = pair[0];
            String wsMsg     = pair[1];
            ScriptInterpreter.VARS.put("_ws_id",      wsId);
            ScriptInterpreter.VARS.put("_ws_message", wsMsg);
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_WS_MESSAGE
                        && p(e.params(), 0, "").equals(wsId))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }

        // Pathfinding arrival
        if (PathNavigator.arrivedPending) {
            // The flag is cleared before firing, so one arrival queues the WHEN_ARRIVED entries
            // once.
            PathNavigator.arrivedPending = false;
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_ARRIVED) ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }
        // Pathfinding stuck
        if (PathNavigator.stuckPending) {
            PathNavigator.stuckPending = false;
            fireAll(BlockType.WHEN_STUCK);
        }

        // Custom screen action
        String actScreen = CustomScreenRegistry.pendingActionScreen;
        String actBtn    = CustomScreenRegistry.pendingActionButton;
        // A pending action is taken only when a screen id is set; both fields are cleared
        // together, a null button becomes "", and entries must match screen id and button id
        // exactly.
        if (actScreen != null) {
            CustomScreenRegistry.pendingActionScreen = null;
            CustomScreenRegistry.pendingActionButton = null;
            ScriptInterpreter.VARS.put("_screen_id", actScreen);
            ScriptInterpreter.VARS.put("_btn_id",    actBtn != null ? actBtn : "");
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_SCREEN_ACTION
                        && p(e.params(), 0, "").equals(actScreen)
                        && p(e.params(), 1, "").equals(actBtn != null ? actBtn : ""))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }

        // Inter-script broadcast signals
        while (!pendingBroadcasts.isEmpty()) {
            // Signals must equal the WHEN_BROADCAST parameter exactly, case included.
            String signal = pendingBroadcasts.poll();
            for (TriggerEntry e : entries) {
                if (e.trigger() == BlockType.WHEN_BROADCAST
                        && signal.equals(p(e.params(), 0, "")))
                    ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }

        // Saved last so every check above compared against the previous tick's values.
        wasOnGround   = onGround;
        wasSneaking   = sneaking;
        wasSprinting  = sprinting;
        wasInWater    = inWater;
        wasRaining    = raining;
        lastHotbar    = hotbar;
        lastDayTime   = dayTime;
        lastHealth    = health;
        wasAlive      = alive;
        lastXpLevel   = player.experienceLevel;
        wasAttacking  = attacking;
        wasUsingKey   = usingKey;
        wasDropKey    = dropKey;
        wasSwapKey    = swapKey;
        wasSprintKey  = sprintKey;
        wasPassenger  = isPassenger;
        wasFlying     = flying;
        lastSaturation = saturation;
        lastArmor     = armor;
        lastBiome     = currentBiome;
        lastHeldItem  = currentItem;
        lastGameMode  = currentGameMode;
        lastDimension = currentDimension;
    }

    /**
     * Fire all entries matching simple trigger (no individual params needed).
     */
    static void fireAll(BlockType type) {
        // Package-visible so other classes can fire parameterless kinds; it does not check armed,
        // but after disarm the list is empty so nothing is queued.
        for (TriggerEntry e : entries)
            if (e.trigger() == type) ScriptInterpreter.get().enqueue(e.flatActions());
    }

    /**
     * The parameter comparison ignores case, so "Open" also matches the F3 "open" event.
     */
    private static void fireAllWithParam(BlockType type, String param) {
        for (TriggerEntry e : entries)
            if (e.trigger() == type && p(e.params(), 0, "").equalsIgnoreCase(param))
                ScriptInterpreter.get().enqueue(e.flatActions());
    }

    // ── Key name → GLFW code ──────────────────────────────────────────────────

    private static int keyCode(String name) {
        // Trimmed and uppercased so "g " and "G" map alike; a single letter or digit maps by
        // offset from GLFW_KEY_A or GLFW_KEY_0, e.g. "G" gives GLFW_KEY_A + 6.
        name = name.trim().toUpperCase();
        if (name.length() == 1) {
            char c = name.charAt(0);
            if (c >= 'A' && c <= 'Z') return org.lwjgl.glfw.GLFW.GLFW_KEY_A + (c - 'A');
            if (c >= '0' && c <= '9') return org.lwjgl.glfw.GLFW.GLFW_KEY_0 + (c - '0');
        }
        // SHIFT, CTRL and ALT map to the left-side keys; RSHIFT, RCTRL and RALT to the right. Unknown
        // names return -1.
        return switch (name) {
            case "SPACE"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
            case "SHIFT"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
            case "CTRL"   -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
            case "ALT"    -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT;
            case "RSHIFT" -> org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT;
            case "RCTRL"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL;
            case "RALT"   -> org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT;
            case "TAB"    -> org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
            case "ENTER"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
            case "DEL"    -> org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE;
            case "BACK"   -> org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
            case "UP"     -> org.lwjgl.glfw.GLFW.GLFW_KEY_UP;
            case "DOWN"   -> org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
            case "LEFT"   -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT;
            case "RIGHT"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT;
            case "F1"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F1;
            case "F2"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F2;
            case "F3"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F3;
            case "F4"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F4;
            case "F5"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F5;
            case "F6"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F6;
            case "F7"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F7;
            case "F8"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F8;
            case "F9"  -> org.lwjgl.glfw.GLFW.GLFW_KEY_F9;
            case "F10" -> org.lwjgl.glfw.GLFW.GLFW_KEY_F10;
            case "F11" -> org.lwjgl.glfw.GLFW.GLFW_KEY_F11;
            case "F12" -> org.lwjgl.glfw.GLFW.GLFW_KEY_F12;
            default       -> -1;
        };
    }

    // ── Param helpers ─────────────────────────────────────────────────────────

    private static String p(String[] params, int i, String def) {
        // An index out of range or a blank value gives the default, so a missing second parameter
        // of WHEN_ENTITY_NEARBY yields a range of 10.0.
        return (i < params.length && !params[i].isBlank()) ? params[i] : def;
    }
    private static int pi(String[] params, int i, int def) {
        // Surrounding spaces are trimmed before parsing; text such as "abc" falls back to def.
        try { return Integer.parseInt(p(params, i, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }
    private static double pd(String[] params, int i, double def) {
        // Same fallback as pi: "2.5" parses, "two" returns def.
        try { return Double.parseDouble(p(params, i, String.valueOf(def)).trim()); }
        catch (NumberFormatException e) { return def; }
    }
}
