/*
 * Runs block-based scripts on the game client, one bounded slice per game tick, for any number of
 * queued executions side by side. Each execution holds a flat list of CanvasBlock objects, a
 * program counter and its own stacks for ifs, loops, for-each state, call arguments, calls and
 * tries. Nesting is not stored in a tree: control blocks scan forward for their matching end
 * block. CALL and CALL_FUNC splice the called blocks into the running list, and END_FUNC or THROW
 * cut them out again. Variables, HTTP headers, the execution log and the highlight set are static
 * and shared by every execution. exec runs a single block and returns true to pause the execution
 * until a later tick; block parameters are resolved through sp, dp and ip, which evaluate nested
 * reporters with evalReporter or fill in {name} tokens from VARS.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * There is one instance, reached through get(). Per-run state lives in Execution objects, and data
 * shared by every script lives in the static fields below.
 */
public class ScriptInterpreter {

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------
    private static final ScriptInterpreter INSTANCE = new ScriptInterpreter();
    /**
     * CALL_ASYNC goes through this accessor to enqueue new executions on the same instance that is
     * ticking.
     */
    public static ScriptInterpreter get() { return INSTANCE; }

    // -----------------------------------------------------------------------
    // Shared state (readable by all blocks)
    // -----------------------------------------------------------------------
    public static final java.util.Map<String, String> VARS = new java.util.LinkedHashMap<>();
    /**
     * Empties every script variable at once, including the _player_* entries. tick writes those
     * again on its next run whenever a player exists.
     */
    public static void clearVars() { VARS.clear(); }

    /**
     * tick clears this set and refills it with the block each execution is waiting on or has just
     * paused at. It is wrapped as a synchronized set, so each single add, clear or read call holds
     * the set's lock.
     */
    public static final java.util.Set<CanvasBlock> HIGHLIGHT_BLOCKS =
        java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // -----------------------------------------------------------------------
    // HTTP headers map (set via HTTP_SET_HEADER block)
    // -----------------------------------------------------------------------
    public static final java.util.Map<String, String> HTTP_HEADERS = new java.util.LinkedHashMap<>();

    // -----------------------------------------------------------------------
    // Shared HttpClient (built lazily, discarded by resetHttpClient)
    // -----------------------------------------------------------------------
    private static java.net.http.HttpClient httpClient;
    /**
     * Builds the client on first use and then reuses it for every HTTP block. The connect timeout
     * is read from the settings only at build time, so a changed timeout takes effect after
     * resetHttpClient drops the old client. Redirects follow the NORMAL policy.
     */
    private static java.net.http.HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(ScriptureSettings.get().httpTimeout))
                .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                .build();
        }
        return httpClient;
    }
    /**
     * Only drops the reference. The next HTTP block builds a new client with the current settings.
     */
    public static void resetHttpClient() { httpClient = null; }

    // -----------------------------------------------------------------------
    // Execution log (bounded buffer of executed block types)
    // -----------------------------------------------------------------------
    public static final java.util.ArrayDeque<String> EXEC_LOG = new java.util.ArrayDeque<>();
    /**
     * EXEC_LOG never holds more than this many entries.
     */
    private static final int EXEC_LOG_MAX = 64;

    /**
     * Each enabled block's type name is logged just before it runs. The oldest entry is dropped
     * first once the log is full, so the deque keeps the 64 most recent blocks across all
     * executions.
     */
    private static void logExec(String entry) {
        if (EXEC_LOG.size() >= EXEC_LOG_MAX) EXEC_LOG.pollFirst();
        EXEC_LOG.addLast(entry);
    }

    // -----------------------------------------------------------------------
    // Execution context
    // -----------------------------------------------------------------------
    static final class Execution {
        /**
         * This is a private copy made in enqueue, because CALL and CALL_FUNC insert blocks into it
         * and END_FUNC and THROW remove them, and the list the caller passed in must stay as it
         * was.
         */
        List<CanvasBlock>   current;
        /**
         * Index of the next block to run. tick advances it before calling exec, so inside exec the
         * running block sits at pc - 1, and jumps simply assign pc.
         */
        int                 pc            = 0;
        /**
         * While this is above zero, tick runs no block of this execution. It counts down once per
         * tick and releases the held key when it reaches zero.
         */
        int                 waitTicks     = 0;
        /**
         * The one movement key this execution keeps pressed, set by holdKey. While waitTicks
         * lasts, tick presses it again every tick.
         */
        KeyMapping          heldKey       = null;
        /**
         * Holds one entry per open IF or IF_ELSE: true if its condition held. ELSE reads the top
         * to decide whether to skip, and END_IF pops it.
         */
        Deque<Boolean>      ifStack       = new ArrayDeque<>();
        /**
         * Holds the pc of each open loop's head block (WHILE, FOREVER or FOR_EACH). The end blocks
         * jump back there so the head checks its condition again. FOR_EACH also uses the top entry
         * to tell a new loop from another pass of the same one.
         */
        Deque<Integer>      loopStack     = new ArrayDeque<>();
        /**
         * Holds one {index, length} pair per open FOR_EACH. The length is read once, when the loop
         * is entered.
         */
        Deque<int[]>        forEachStack  = new ArrayDeque<>();
        /**
         * CALL and CALL_FUNC push here, and END_FUNC and THROW pop. ARG_REPORT reads only the top
         * entry.
         */
        Deque<String[]>     funcArgStack  = new ArrayDeque<>(); // args for current CALL_FUNC
        /**
         * Each entry is a mark from Execution.mark: [0] is the first catch block's pc, [1] to [3]
         * are the if, loop and for-each depths, and [4] is callStack's size when the TRY ran.
         */
        Deque<int[]>        tryStack      = new ArrayDeque<>(); // catch-block start pc, marked with the call depth
        /**
         * Each entry is a mark: [0] is the pc where the called blocks were inserted (the block
         * after the call), [1] to [3] are stack depths, and [4] is tryStack's size at the call.
         */
        Deque<int[]>        callStack     = new ArrayDeque<>(); // where each running call's blocks start, marked with the try depth
        // Async ASK yield
        boolean             awaitingInput = false;
        /**
         * Set together with awaitingInput by ASK. resumeInput clears it; the value is stored under
         * the name resumeInput is given, not under this field.
         */
        String              inputVar      = "";
        // HTTP async yield
        CompletableFuture<String[]> pendingHttp     = null; // [0]=body, [1]=status
        /**
         * For JAVA_CODE this holds the name of the variable that receives the runner's result
         * string.
         */
        String                      pendingHttpBodyVar = ""; // var to store body in (empty = store in _http_response only)
        /**
         * Only JAVA_CODE sets this. tick merges it into VARS before writing the response
         * variables, so those names win if both set them.
         */
        java.util.Map<String, String> pendingOut        = null; // what a Java block's run put into its copy of the vars

        /**
         * The list passed in is used as it is; enqueue is the method that hands over a fresh copy.
         */
        Execution(List<CanvasBlock> script) { this.current = script; }

        /**
         * Does nothing when no key is held. Otherwise it lifts the key and forgets it, so calling
         * it a second time is harmless.
         */
        void releaseHeld() {
            if (heldKey != null) { heldKey.setDown(false); heldKey = null; }
        }

        /** pc, the if, loop and for-each depths, and 'other' (the call depth for a TRY, the try depth for a call). */
        int[] mark(int at, int other) { return new int[]{at, ifStack.size(), loopStack.size(), forEachStack.size(), other}; }

        /** Drops the if, loop and for-each entries of blocks left by a RETURN or THROW since mark m. */
        void unwind(int[] m) {
            while (ifStack.size() > m[1]) ifStack.pop();
            while (loopStack.size() > m[2]) loopStack.pop();
            while (forEachStack.size() > m[3]) forEachStack.pop();
        }
    }

    /**
     * Processed in list order on every tick. enqueue appends to it, and stop, ASSERT, THROW and
     * tick remove from it.
     */
    private final List<Execution> executions = new ArrayList<>();
    /**
     * Set by tick to the execution it is running and reset to null afterwards. exec, the scan
     * helpers and ARG_REPORT read this instead of taking the execution as a parameter. stop,
     * ASSERT and THROW set it to null early.
     */
    private Execution cur = null;

    /**
     * Empty scripts are dropped, and so is any new script once the number of executions reaches
     * the maxExecutions setting; nothing reports either case. The copy lets the running list
     * change without touching the caller's list.
     */
    public void enqueue(List<CanvasBlock> script) {
        if (script.isEmpty()) return;
        if (executions.size() >= ScriptureSettings.get().maxExecutions) return;
        executions.add(new Execution(new ArrayList<>(script)));
    }

    /**
     * Lifts every held key first, so no movement key stays pressed. It then drops all executions
     * and clears the overlays, lists, maps and armed triggers. When STOP_ALL calls it during tick,
     * the rest of that tick's snapshot is skipped because executions no longer contains those
     * entries.
     */
    public void stop() {
        for (Execution e : executions) e.releaseHeld();
        executions.clear();
        cur = null;
        UIOverlay.clearAll();
        ListStore.clearAll();
        MapStore.clearAll();
        TriggerManager.disarm();
    }

    /**
     * An execution that is waiting, sleeping or awaiting input still counts as running.
     */
    public boolean isRunning() { return !executions.isEmpty(); }

    // Stores the answer to an ASK block and resumes the first execution waiting on input
    public void resumeInput(String varName, String value) {
        // A blank name stores nothing, but the waiting execution is still resumed. Only the first
        // waiting execution in list order is resumed; any others keep waiting for their own
        // answer.
        if (!varName.isBlank()) VARS.put(varName.trim(), value);
        // Clearing the flag is all that resumes the execution. It runs its next block on the
        // following tick.
        for (Execution e : executions) {
            if (e.awaitingInput) { e.awaitingInput = false; e.inputVar = ""; break; }
        }
    }

    /**
     * Called once per game tick. Triggers and overlays advance first, then the player variables
     * are refreshed, then each execution gets one slice of work.
     */
    public void tick(Minecraft mc) {
        // Always tick triggers even without a running execution
        TriggerManager.tick(mc);
        // Always tick UI overlays (fade animations etc.)
        UIOverlay.tick();

        // Executions are kept, not dropped, while no player exists. They resume once one is back.
        if (mc.player == null) return;

        // Auto-populate player state variables each tick
        var _p = mc.player;
        // These values are written once at the start of the tick. Blocks later in the same tick
        // still see them even after a block has moved the player; the READ_* blocks read the live
        // values.
        VARS.put("_player_x",        num(_p.getX()));
        VARS.put("_player_y",        num(_p.getY()));
        VARS.put("_player_z",        num(_p.getZ()));
        VARS.put("_player_health",   num(_p.getHealth()));
        VARS.put("_player_max_health", num(_p.getMaxHealth()));
        // The food level is stored as an integer count, while saturation goes through num and may
        // show decimals.
        VARS.put("_player_food",     String.valueOf(_p.getFoodData().getFoodLevel()));
        VARS.put("_player_saturation", num(_p.getFoodData().getSaturationLevel()));
        VARS.put("_player_xp",       String.valueOf(_p.experienceLevel));
        VARS.put("_player_armor",    String.valueOf(_p.getArmorValue()));
        VARS.put("_player_name",     _p.getName().getString());
        VARS.put("_player_yaw",      num(_p.getYRot()));
        VARS.put("_player_pitch",    num(_p.getXRot()));
        VARS.put("_player_facing",   _p.getDirection().getName());
        VARS.put("_player_sprinting", String.valueOf(_p.isSprinting()));
        VARS.put("_player_sneaking", String.valueOf(_p.isCrouching()));
        VARS.put("_player_flying",   String.valueOf(_p.getAbilities().flying));
        VARS.put("_player_on_ground", String.valueOf(_p.onGround()));
        VARS.put("_player_in_water", String.valueOf(_p.isInWater()));
        VARS.put("_player_in_lava",  String.valueOf(_p.isInLava()));
        // The game mode is read through mc.gameMode, which can be null; "survival" is written when
        // it or its mode is missing.
        net.minecraft.world.level.GameType _gm =
            mc.gameMode != null ? mc.gameMode.getPlayerMode() : null;
        VARS.put("_player_gamemode", _gm != null ? _gm.getName() : "survival");

        // With nothing queued, HIGHLIGHT_BLOCKS keeps whatever was added on the last tick that ran
        // executions.
        if (executions.isEmpty()) return;

        // Finished executions are collected here and removed after the loop, so the list is not
        // changed while the snapshot loop still uses it.
        List<Execution> toRemove = new ArrayList<>();
        // Cleared once per tick and rebuilt below, so it shows only blocks that are current on
        // this tick.
        HIGHLIGHT_BLOCKS.clear();

        // Iterate a snapshot: blocks may stop, remove or enqueue executions mid-loop
        for (Execution exec : new ArrayList<>(executions)) {
            // An earlier execution in this same tick may have removed this one through STOP_ALL,
            // or this execution may be gone already.
            if (!executions.contains(exec)) continue;
            // exec and the scan helpers work on cur, so it must point at this execution before any
            // block runs.
            cur = exec;

            // Resolve completed HTTP future
            if (exec.pendingHttp != null) {
                // An unfinished request keeps the execution fully paused: no waiting countdown and
                // no blocks run this tick.
                if (!exec.pendingHttp.isDone()) continue;
                try {
                    String[] result = exec.pendingHttp.get();
                    // A Java run's changed variables are applied first. The response entries below
                    // can then overwrite the same names.
                    if (exec.pendingOut != null) VARS.putAll(exec.pendingOut);
                    // result[0] holds the body, or the error message from the exceptionally stage;
                    // result[1] holds the status. For a JAVA_CODE run, result[0] is the runner's
                    // return string and result[1] is empty.
                    VARS.put("_http_response", result[0]);
                    VARS.put("_http_status",   result[1]);
                    if (!exec.pendingHttpBodyVar.isBlank())
                        VARS.put(exec.pendingHttpBodyVar.trim(), result[0]);
                } catch (Exception ignored) {
                    // This branch covers get() itself failing. Failed requests already arrive as a
                    // normal result with status "0".
                    VARS.put("_http_response", "");
                    VARS.put("_http_status",   "0");
                }
                // After these are cleared, control falls through, so the execution goes on to run
                // blocks in the same tick that resolved the future.
                exec.pendingHttp        = null;
                exec.pendingHttpBodyVar = "";
                exec.pendingOut         = null;
            }

            // ASK leaves the execution here until resumeInput clears the flag.
            if (exec.awaitingInput) continue; // still waiting for player

            // Example: MOVE_FORWARD with 20 sets waitTicks to 20 and presses the key on its own
            // tick. The next 20 ticks each press it again and count down; the 20th releases it,
            // and blocks run again on the tick after that.
            if (exec.waitTicks > 0) {
                // Pressing again on every waiting tick keeps the key down even if the game lifted
                // it in between.
                if (exec.heldKey != null) exec.heldKey.setDown(true);
                exec.waitTicks--;
                if (exec.waitTicks == 0) exec.releaseHeld();
                // This marks the block at pc, the next one to run, unlike the suspend path below,
                // which marks the block that just ran.
                if (exec.pc < exec.current.size())
                    HIGHLIGHT_BLOCKS.add(exec.current.get(exec.pc));
                continue;
            }

            // suspended tells a block that paused at the last position apart from the list running
            // out.
            boolean suspended = false;
            // The cap is per execution per tick. A FOREVER loop with no waiting block therefore
            // runs this many blocks and then yields until the next tick, instead of blocking the
            // game.
            int maxSteps = ScriptureSettings.get().maxStepsPerTick;
            for (int steps = 0; steps < maxSteps; steps++) {
                // Running past the last block ends the execution. It is removed after the loop.
                if (exec.pc >= exec.current.size()) { toRemove.add(exec); break; }

                // pc moves past the block before it runs, so jumps inside exec overwrite pc and
                // WAIT_UNTIL steps it back to run itself again.
                CanvasBlock b = exec.current.get(exec.pc++);
                // A disabled block still uses one of this tick's steps but is not logged.
                if (b.disabled) continue;
                logExec(b.type.name());

                // true means stop this execution for the rest of the tick. ASSERT, THROW and
                // STOP_ALL also return true after they have removed it.
                if (exec(b, mc)) {
                    // The bounds check is needed because the block may have cut blocks out of the
                    // list or moved pc past its end.
                    if (exec.pc > 0 && exec.pc <= exec.current.size())
                        HIGHLIGHT_BLOCKS.add(exec.current.get(exec.pc - 1));
                    suspended = true;
                    break;
                }
            }
            // An execution that paused on its last block stays queued. A later tick finds pc at
            // the end and removes it there.
            if (!suspended && exec.pc >= exec.current.size()) toRemove.add(exec);
        }

        // Executions that CALL_ASYNC enqueued during this tick were not in the snapshot, so they
        // start on the next tick.
        cur = null;
        executions.removeAll(toRemove);
    }

    // -----------------------------------------------------------------------
    // Execute one block. Returns true = suspend this execution for now.
    // -----------------------------------------------------------------------
    private boolean exec(CanvasBlock b, Minecraft mc) {
        // tick returns early when there is no player, so player is set here; the assert only
        // checks this when assertions are enabled.
        LocalPlayer player = mc.player;
        net.minecraft.client.Options opts = mc.options;
        assert player != null;

        // Blocks that do not return fall through to return false, and the tick loop goes on to the
        // next block.
        switch (b.type) {

            // ---- Movement ----

            case MOVE_FORWARD      -> { holdKey(opts.keyUp,      ip(b, 0, 20, mc)); return true; }
            // Every hold block uses holdKey and returns true, so the execution sleeps while the
            // key is down. The default is 20 ticks.
            case MOVE_BACKWARD     -> { holdKey(opts.keyDown,    ip(b, 0, 20, mc)); return true; }
            case STRAFE_LEFT       -> { holdKey(opts.keyLeft,    ip(b, 0, 20, mc)); return true; }
            case STRAFE_RIGHT      -> { holdKey(opts.keyRight,   ip(b, 0, 20, mc)); return true; }
            case HOLD_SNEAK        -> { holdKey(opts.keyShift,   ip(b, 0, 20, mc)); return true; }
            case HOLD_SPRINT       -> { holdKey(opts.keySprint,  ip(b, 0, 20, mc)); return true; }

            // Sets vertical speed to 0.42 and keeps horizontal speed only when the player is on
            // the ground. In the air the block does nothing and does not wait.
            case JUMP -> {
                if (player.onGround()) {
                    Vec3 v = player.getDeltaMovement();
                    player.setDeltaMovement(v.x, 0.42D, v.z);
                }
            }

            // Sets an absolute yaw; the default is 0. The turns below add to or subtract from yaw
            // without wrapping it into a range.
            case FACE        -> player.setYRot((float) dp(b, 0, 0, mc));
            // Looking up lowers pitch. The result is clamped at -90 so repeated looks stop at the
            // limit, and LOOK_DOWN stops at +90 the same way.
            case LOOK_UP     -> player.setXRot(Math.max(-90f, player.getXRot() - (float) dp(b, 0, 45, mc)));
            case LOOK_DOWN   -> player.setXRot(Math.min( 90f, player.getXRot() + (float) dp(b, 0, 45, mc)));
            case TURN_LEFT   -> player.setYRot(player.getYRot() - (float) dp(b, 0, 90, mc));
            case TURN_RIGHT  -> player.setYRot(player.getYRot() + (float) dp(b, 0, 90, mc));
            // These four fixed yaw values set the facing exactly. FACE_TARGET produces the same
            // value for a target straight east, -90.
            case FACE_NORTH  -> player.setYRot(180f);
            case FACE_SOUTH  -> player.setYRot(0f);
            case FACE_EAST   -> player.setYRot(-90f);
            case FACE_WEST   -> player.setYRot(90f);
            // Clamped to the range -90 to 90, so 120 becomes 90.
            case SET_PITCH   -> player.setXRot(Math.max(-90f, Math.min(90f, (float) dp(b, 0, 0, mc))));

            // Replaces the whole motion vector. Each axis defaults to 0, so a block left empty
            // stops the player.
            case SET_VELOCITY -> {
                player.setDeltaMovement(dp(b,0,0,mc), dp(b,1,0,mc), dp(b,2,0,mc));
            }

            // These reuse the jump and sneak keys with a shorter default of 10 ticks.
            case SWIM_UP   -> { holdKey(opts.keyJump,  ip(b, 0, 10, mc)); return true; }
            case SWIM_DOWN -> { holdKey(opts.keyShift, ip(b, 0, 10, mc)); return true; }

            // ---- Control ----

            case WAIT -> {
                // Seconds become ticks at 20 per second and are truncated: 0.5 gives 10 ticks, and
                // anything under 0.05 gives 0, in which case the block does not pause and the next
                // block runs this tick.
                cur.waitTicks = (int)(dp(b, 0, 1, mc) * 20);
                return cur.waitTicks > 0;
            }
            case WAIT_TICKS -> {
                // A value of 0 or less does not pause.
                cur.waitTicks = ip(b, 0, 20, mc);
                return cur.waitTicks > 0;
            }
            // stop() has already set cur to null and cleared the queue. Returning true keeps the
            // tick loop from reading the removed execution's next block.
            case STOP_ALL  -> { stop(); return true; }

            // A true condition pushes true and falls into the body. A false one pushes false and
            // jumps. Example: IF(false) A ELSE B END_IF jumps to B, and END_IF then pops the
            // entry. Without an ELSE it jumps onto END_IF itself, so that entry is still popped.
            case IF, IF_ELSE -> {
                if (cond(b, mc)) { cur.ifStack.push(true); }
                else {
                    cur.ifStack.push(false);
                    IfScan scan = scanIf(cur.pc);
                    // pos + 1 steps over the ELSE block itself, so the else body starts at once.
                    if (scan.isElse) cur.pc = scan.pos + 1;
                    else             cur.pc = scan.pos;
                }
            }
            // True on top means the then-branch has just run through to ELSE, so control jumps to
            // the matching END_IF, which pops the entry. With false on top the else body runs on.
            case ELSE -> {
                if (!cur.ifStack.isEmpty() && Boolean.TRUE.equals(cur.ifStack.peek()))
                    cur.pc = scanIf(cur.pc).pos;
            }
            // An empty stack is tolerated, so a stray END_IF does nothing.
            case END_IF -> { if (!cur.ifStack.isEmpty()) cur.ifStack.pop(); }

            case WHILE -> {
                // Each pass pushes the WHILE's own pc, and END_WHILE pops it again, so the stack
                // stays at one entry per open loop. A false condition jumps past the matching end
                // block.
                if (cond(b, mc)) cur.loopStack.push(cur.pc - 1);
                else             cur.pc = findNearestLoopEnd(cur.pc) + 1;
            }
            case END_WHILE, END_FOREVER -> {
                // The head runs again and pushes a fresh entry if it goes on. Without this pop the
                // stack would grow by one each pass.
                if (!cur.loopStack.isEmpty()) cur.pc = cur.loopStack.pop();
            }
            // Pushes on every pass, matching END_FOREVER's pop. It never exits by itself; only
            // BREAK, a throw or STOP_ALL leave it.
            case FOREVER -> cur.loopStack.push(cur.pc - 1);

            // The list name is read as a plain literal, not with {name} filling. Example over [a,
            // b, c]: entry sets item=a and pushes {0, 3}; each END_FOR_EACH jumps back here; the
            // next passes set b and then c; at index 3 both entries are popped and control jumps
            // past END_FOR_EACH.
            case FOR_EACH -> {
                String feVar  = s(b, 0, "item").trim();
                String feList = s(b, 1, "myList").trim();
                int myPc = cur.pc - 1;
                // END_FOR_EACH only peeks, so while this loop runs, the top of loopStack is this
                // block's own pc. A loop reached fresh does not have that on top.
                boolean reEntry = !cur.loopStack.isEmpty() && cur.loopStack.peek() == myPc;
                if (reEntry) {
                    int[] st = cur.forEachStack.peek();
                    // The length is the one stored at entry, so items added to the list during the
                    // loop are not visited.
                    int next = st[0] + 1;
                    if (next < st[1]) {
                        st[0] = next;
                        // An empty variable name still loops the right number of times, but
                        // assigns nothing.
                        if (!feVar.isEmpty()) VARS.put(feVar, ListStore.getAt(feList, next));
                    } else {
                        // Both stacks are popped before leaving, so an enclosing loop finds its
                        // own entries on top again.
                        cur.forEachStack.pop();
                        cur.loopStack.pop();
                        cur.pc = findNearestLoopEnd(cur.pc) + 1;
                    }
                } else {
                    // An empty or unknown list skips the body without pushing anything, so no
                    // END_FOR_EACH needs to pop.
                    int len = ListStore.length(feList);
                    if (len > 0) {
                        cur.forEachStack.push(new int[]{0, len});
                        cur.loopStack.push(myPc);
                        if (!feVar.isEmpty()) VARS.put(feVar, ListStore.getAt(feList, 0));
                    } else {
                        cur.pc = findNearestLoopEnd(cur.pc) + 1;
                    }
                }
            }
            case END_FOR_EACH -> {
                // Peeks instead of popping, so FOR_EACH can recognise that it is being entered
                // again.
                if (!cur.loopStack.isEmpty()) cur.pc = cur.loopStack.peek();
            }

            case WAIT_UNTIL -> {
                // Stepping pc back makes this same block run first on the next tick, so the
                // condition is checked once per tick until it holds.
                if (!cond(b, mc)) { cur.pc--; return true; }
            }
            case BREAK -> {
                // The innermost loop's entry is popped, and also its for-each state when the head
                // is a FOR_EACH, so outer loops see their own entries again.
                if (!cur.loopStack.isEmpty()) {
                    int loopPc = cur.loopStack.pop();
                    if (loopPc < cur.current.size()
                            && cur.current.get(loopPc).type == BlockType.FOR_EACH
                            && !cur.forEachStack.isEmpty())
                        cur.forEachStack.pop();
                }
                // The scan starts just after BREAK at depth 1, so loops nested later in the body
                // are skipped over and the first unmatched end block closes the loop.
                cur.pc = findNearestLoopEnd(cur.pc) + 1;
            }
            // Jumps onto the loop's end block rather than past it. That block runs next and sends
            // control back to the head, which checks the condition or moves the for-each to its
            // next item.
            case CONTINUE -> cur.pc = findNearestLoopEnd(cur.pc);

            // ---- Actions ----

            case SAY -> player.connection.sendChat(sp(b, 0, "Hello!", mc));

            case COMMAND -> {
                // One leading slash is removed because sendCommand takes the command without it:
                // "/time set day" is sent as "time set day".
                String cmd = sp(b, 0, "say hi", mc);
                player.connection.sendCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
            }

            // These pass the mapping's default key to KeyMapping.click, not the key the player may
            // have bound instead.
            case USE_ITEM    -> KeyMapping.click(opts.keyUse.getDefaultKey());
            case ATTACK_ITEM -> KeyMapping.click(opts.keyAttack.getDefaultKey());
            case SWAP_HANDS  -> KeyMapping.click(opts.keySwapOffhand.getDefaultKey());
            case DROP_ITEM   -> KeyMapping.click(opts.keyDrop.getDefaultKey());
            case OPEN_CHAT   -> KeyMapping.click(opts.keyChat.getDefaultKey());
            case CLOSE_SCREEN -> mc.gui.setScreen(null);

            case HOTBAR_SELECT -> {
                // The slot is entered from 1 and stored from 0, clamped: 1 gives 0, 9 gives 8, and
                // 12 or 0 are clamped to 8 and 0.
                int slot = Math.min(8, Math.max(0, ip(b, 0, 1, mc) - 1));
                player.getInventory().setSelectedSlot(slot);
            }
            case SEND_ACTION_BAR ->
                { String text = sp(b, 0, "", mc); if (!text.isEmpty()) player.sendOverlayMessage(MiniMsg.parse(text)); }

            case SEND_TITLE ->
                { String text = sp(b, 0, "", mc); if (!text.isEmpty()) mc.gui.hud.setTitle(MiniMsg.parse(text)); }
            case SEND_SUBTITLE ->
                { String text = sp(b, 0, "", mc); if (!text.isEmpty()) mc.gui.hud.setSubtitle(MiniMsg.parse(text)); }

            case ASK -> {
                // The prompt is filled with {name} values. The variable name is kept as typed, and
                // resumeInput trims it.
                String prompt  = sp(b, 0, "Enter value", mc);
                String varName = s(b, 1, "answer");
                // The flag is set before the screen opens. tick then skips this execution until
                // resumeInput clears the flag.
                cur.awaitingInput = true;
                cur.inputVar      = varName;
                Minecraft.getInstance().gui.setScreen(new InputScreen(prompt, varName));
                return true;
            }

            case PLAY_SOUND -> {
                // The sound event is built from the parsed id at run time. A text that cannot be
                // parsed is swallowed, and no sound plays.
                String snd = sp(b, 0, "entity.player.levelup", mc);
                try {
                    net.minecraft.resources.Identifier loc = net.minecraft.resources.Identifier.parse(snd);
                    net.minecraft.sounds.SoundEvent sev = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(loc);
                    player.playSound(sev, 1f, 1f);
                } catch (Exception ignored) {}
            }

            case SCREENSHOT -> {
                try {
                    // The callback drops the result message, so the player gets no chat notice
                    // from this block.
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                } catch (Exception ignored) {}
            }

            case CHAT_SUGGEST -> {
                String text = sp(b, 0, "/", mc);
                // Opens the chat prefilled with the text, but only when no other screen is
                // showing; otherwise the block does nothing.
                if (mc.gui.screen() == null)
                    mc.gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen(text, false));
            }

            case DROP_STACK -> {
                try {
                    // Sends the DROP_ALL_ITEMS player action packet directly, with the player's
                    // block position and facing.
                    player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                            net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS,
                            player.blockPosition(), player.getDirection(), 0));
                } catch (Exception ignored) {}
            }

            case PICK_BLOCK -> KeyMapping.click(opts.keyPickItem.getDefaultKey());

            case TOGGLE_PERSPECTIVE -> {
                try {
                    // Steps to the next CameraType in declaration order, and the last one wraps
                    // around to the first.
                    net.minecraft.client.CameraType[] vals = net.minecraft.client.CameraType.values();
                    mc.options.setCameraType(vals[(mc.options.getCameraType().ordinal() + 1) % vals.length]);
                } catch (Exception ignored) {}
            }

            case RELOAD_CHUNKS -> {
                // Rebuilds the level's render data when a level renderer exists.
                try { if (mc.levelRenderer != null) mc.levelRenderer.resetLevelRenderData(); }
                catch (Exception ignored) {}
            }

            case COPY_CLIPBOARD -> {
                // The text is filled with {name} values before it is copied. Clipboard errors are
                // ignored.
                try { mc.keyboardHandler.setClipboard(sp(b, 0, "", mc)); }
                catch (Exception ignored) {}
            }

            case CLEAR_TITLE -> {
                try { mc.gui.hud.clearTitles(); }
                catch (Exception ignored) {}
            }

            case TITLE_TIMES -> {
                try {
                    // The three values are fade-in, stay and fade-out times, defaulting to 10, 70
                    // and 20 ticks.
                    mc.gui.hud.setTimes(
                            ip(b, 0, 10, mc),
                            ip(b, 1, 70, mc),
                            ip(b, 2, 20, mc));
                } catch (Exception ignored) {}
            }

            case NARRATE -> {
                String text = sp(b, 0, "Hello", mc);
                // Narrator failures are swallowed, so the script goes on either way.
                try { mc.getNarrator().saySystemNow(text); }
                catch (Exception ignored) {}
            }

            case CALL -> {
                // Only an exact, case-sensitive name match counts, and only the first matching
                // script is used. A blank or unknown name does nothing.
                String targetName = sp(b, 0, "", mc).trim();
                if (!targetName.isEmpty()) {
                    for (Script s : ScriptLibrary.getAll()) {
                        if (!s.name.equals(targetName)) continue;
                        // The called blocks end with END_FUNC, which takes them out again; the
                        // caller's arguments stay readable inside
                        cur.funcArgStack.push(cur.funcArgStack.isEmpty() ? new String[0] : cur.funcArgStack.peek());
                        // Records the pc where the inserted blocks will start, plus the current
                        // depths. END_FUNC uses this mark to cut the blocks out and restore the
                        // stacks.
                        cur.callStack.push(cur.mark(cur.pc, cur.tryStack.size()));
                        // END_FUNC is inserted first, and each entry's actions go in at the same
                        // pc, in front of what is already there. Example at pc 5: END_FUNC goes to
                        // 5, a first entry of 3 blocks takes 5 to 7, and a second entry of 2 takes
                        // 5 and 6. So later entries run first, and END_FUNC ends up at 10.
                        cur.current.add(cur.pc, new CanvasBlock(BlockType.END_FUNC));
                        for (TriggerManager.TriggerEntry entry : ScriptLibrary.buildTriggerEntries(s)) {
                            if (entry.trigger() == BlockType.WHEN_RUN)
                                cur.current.addAll(cur.pc, entry.flatActions());
                        }
                        break;
                    }
                }
            }

            case CALL_ASYNC -> {
                // Fire-and-forget: enqueue as a completely separate Execution running in parallel
                String targetName = sp(b, 0, "", mc).trim();
                if (!targetName.isEmpty()) {
                    for (Script s : ScriptLibrary.getAll()) {
                        if (!s.name.equals(targetName)) continue;
                        for (TriggerManager.TriggerEntry entry : ScriptLibrary.buildTriggerEntries(s)) {
                            if (entry.trigger() == BlockType.WHEN_RUN)
                                get().enqueue(entry.flatActions());
                        }
                        break;
                    }
                }
            }

            case CALL_FUNC -> {
                // Inline function call: push args and inject the body right after this block
                String funcName = sp(b, 0, "", mc).trim();
                if (!funcName.isEmpty()) {
                    // Four arguments are always taken, from parameters 1 to 4, each filled in now
                    // and defaulting to "0".
                    String[] args = new String[4];
                    for (int ai = 0; ai < 4; ai++) args[ai] = sp(b, ai + 1, "0", mc);
                    List<CanvasBlock> body = ScriptLibrary.findFunction(funcName);
                    // An unknown function name leaves the stacks untouched, and the block does
                    // nothing.
                    if (body != null) {
                        cur.funcArgStack.push(args);
                        cur.callStack.push(cur.mark(cur.pc, cur.tryStack.size()));
                        // Nothing is inserted after the body here. The call's blocks and stack
                        // entries go when an END_FUNC block runs.
                        cur.current.addAll(cur.pc, body);
                    }
                }
            }

            case END_FUNC -> {
                // Pop the arg stack when a function body ends, and take the call's blocks out again,
                // with what a RETURN left of the call's ifs, loops and tries
                if (!cur.funcArgStack.isEmpty()) cur.funcArgStack.pop();
                if (!cur.callStack.isEmpty()) {
                    // pc is already past this END_FUNC, so the cleared range covers the whole
                    // call, END_FUNC included. Example: a call inserted at 5 with END_FUNC at 10
                    // removes 5 to 10 and sets pc to 5, the caller's next block.
                    int[] call = cur.callStack.pop(); cur.current.subList(call[0], cur.pc).clear(); cur.pc = call[0];
                    // A RETURN may have left ifs, loops or tries open inside the call. Their
                    // entries are dropped back to the depths recorded at the call.
                    cur.unwind(call);
                    while (cur.tryStack.size() > call[4]) cur.tryStack.pop();
                }
            }
            // Jumps onto the running call's END_FUNC, which cleans up the call. With no END_FUNC
            // ahead, pc goes to the end of the list and the execution finishes.
            case RETURN -> cur.pc = findReturnEndFunc(cur.pc);

            case BROADCAST ->
                TriggerManager.fireBroadcast(sp(b, 0, "mySignal", mc));

            // ---- Variables ----

            case SET_VAR -> {
                // Variable names are read with s, as literals without {name} filling; the value is
                // filled in.
                String name = s(b, 0, "").trim();
                if (!name.isEmpty()) VARS.put(name, sp(b, 1, "0", mc));
            }
            case ADD_VAR -> {
                String name = s(b, 0, "").trim();
                // A missing or non-numeric current value counts as 0. Example: x = "abc" plus 5
                // stores "5", and 2.5 plus 0.5 stores "3" through num.
                if (!name.isEmpty())
                    VARS.put(name, num(parseNum(VARS.getOrDefault(name, "0")) + dp(b, 1, 1, mc)));
            }
            case MULTIPLY_VAR -> {
                String name = s(b, 0, "").trim();
                // The factor defaults to 2, so an empty amount doubles the value.
                if (!name.isEmpty())
                    VARS.put(name, num(parseNum(VARS.getOrDefault(name, "0")) * dp(b, 1, 2, mc)));
            }
            case SET_RANDOM -> {
                String name = s(b, 0, "").trim();
                // Takes a value from 0 up to, but not including, the given maximum, without
                // rounding. num keeps 4 significant digits, so a result like 37.4612 is stored as
                // "37.46".
                if (!name.isEmpty())
                    VARS.put(name, num(Math.random() * dp(b, 1, 100, mc)));
            }

            // ---- Player reporters ----

            case READ_HEALTH      -> putVar(b, 0, num(player.getHealth()));
            // putVar writes nothing when the name parameter is blank, so a reporter block without
            // a name has no effect.
            case READ_XP          -> putVar(b, 0, String.valueOf(player.experienceLevel));
            case READ_FOOD        -> putVar(b, 0, String.valueOf(player.getFoodData().getFoodLevel()));
            case READ_POS_X       -> putVar(b, 0, num(player.getX()));
            case READ_POS_Y       -> putVar(b, 0, num(player.getY()));
            case READ_POS_Z       -> putVar(b, 0, num(player.getZ()));

            case SET_SPEED -> {
                // Scales only the horizontal motion of this tick. Vertical motion is kept, and
                // nothing is applied again on later ticks.
                double m = dp(b, 0, 1.0, mc);
                Vec3 v = player.getDeltaMovement();
                player.setDeltaMovement(v.x * m, v.y, v.z * m);
            }
            // The FOV is rounded to a whole number before it is set: 72.6 becomes 73.
            case SET_FOV -> mc.options.fov().set((int)Math.round(dp(b, 0, 70.0, mc)));

            case SET_GAMMA -> mc.options.gamma().set(dp(b, 0, 1.0, mc));

            // Takes a percentage: 50 sets the sensitivity option to 0.5.
            case SET_SENSITIVITY -> mc.options.sensitivity().set(dp(b, 0, 100.0, mc) / 100.0);

            case SUBTRACT_VAR -> {
                String name = s(b, 0, "").trim();
                if (!name.isEmpty())
                    VARS.put(name, num(parseNum(VARS.getOrDefault(name, "0")) - dp(b, 1, 1, mc)));
            }
            case DIVIDE_VAR -> {
                String name = s(b, 0, "").trim();
                // A zero divisor leaves the variable as it was instead of storing infinity.
                double d = dp(b, 1, 2, mc);
                if (!name.isEmpty() && d != 0)
                    VARS.put(name, num(parseNum(VARS.getOrDefault(name, "0")) / d));
            }
            case APPEND_VAR -> {
                String name = s(b, 0, "").trim();
                // Joins the texts; a missing variable counts as the empty string.
                if (!name.isEmpty())
                    VARS.put(name, VARS.getOrDefault(name, "") + sp(b, 1, "", mc));
            }
            case READ_NAME        -> putVar(b, 0, player.getName().getString());
            case READ_LAST_CHAT   -> putVar(b, 0, VARS.getOrDefault("_chat", ""));
            case READ_HOTBAR      -> putVar(b, 0, String.valueOf(player.getInventory().getSelectedSlot() + 1));
            case READ_ARMOR       -> putVar(b, 0, String.valueOf(player.getArmorValue()));
            case READ_TIME        -> {
                // The overworld clock modulo 24000 gives the time within the day, from 0 to 23999.
                // Nothing is written when there is no level.
                if (mc.level != null)
                    putVar(b, 0, String.valueOf(mc.level.getOverworldClockTime() % 24000));
            }
            case CLEAR_VARS -> VARS.clear();
            case MOD_VAR -> {
                String name = s(b, 0, "").trim();
                double d = dp(b, 1, 2, mc);
                // Java's % keeps the sign of the left side: -7 mod 3 stores "-1". A zero divisor
                // changes nothing.
                if (!name.isEmpty() && d != 0)
                    VARS.put(name, num(parseNum(VARS.getOrDefault(name, "0")) % d));
            }
            case READ_BIOME -> {
                if (mc.level != null) {
                    var bh = mc.level.getBiome(player.blockPosition());
                    java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> key = bh.unwrapKey();
                    // biomeShortName trims the key's printed form to its last path part. "unknown"
                    // is stored when the biome has no registry key.
                    putVar(b, 0, key.isPresent() ? biomeShortName(key.get().toString()) : "unknown");
                }
            }
            case READ_SERVER -> {
                var srv = mc.getCurrentServer();
                // The server address is stored as the player saved it; "singleplayer" is stored
                // when no server entry exists.
                putVar(b, 0, srv != null ? srv.ip : "singleplayer");
            }
            case READ_HELD -> putVar(b, 0, player.getMainHandItem().getHoverName().getString());

            case OPEN_INVENTORY -> KeyMapping.click(mc.options.keyInventory.getDefaultKey());

            case OPEN_URL -> {
                String url = sp(b, 0, "", mc).trim();
                if (!url.isEmpty()) {
                    try {
                        // The page opens only when the desktop browse feature is available.
                        // Malformed URLs and browse errors are swallowed.
                        if (java.awt.Desktop.isDesktopSupported())
                            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
                    } catch (Exception ignored) {}
                }
            }
            case SET_RENDER_DIST -> {
                // Clamped to the range 2 to 32 chunks, so 50 sets 32.
                try { mc.options.renderDistance().set(Math.max(2, Math.min(32, ip(b, 0, 12, mc)))); }
                catch (Exception ignored) {}
            }
            case TOGGLE_HUD -> {
                try { mc.gui.hud.toggle(); }
                catch (Exception ignored) {}
            }
            case FLASH_SCREEN -> {
                // OR-ing in a full alpha byte below makes the flash opaque whatever alpha the
                // colour text gave. Layer 9999 draws it above the other overlay elements, and
                // every flash reuses the same element id.
                int col   = parseHexColor(sp(b, 0, "#FF0000", mc)); // default: opaque red
                int ticks = ip(b, 1, 5, mc);
                int sw = mc.getWindow().getGuiScaledWidth();
                int sh = mc.getWindow().getGuiScaledHeight();
                UIOverlay.setRect("$$flash$$", 0, 0, sw, sh, col | 0xFF000000);
                UIOverlay.setLayer("$$flash$$", 9999);
                UIOverlay.fadeOut("$$flash$$", ticks);
            }
            case READ_CLIPBOARD -> {
                try { putVar(b, 0, mc.keyboardHandler.getClipboard()); }
                catch (Exception ignored) {}
            }
            case READ_BLOCK_BELOW -> {
                // break leaves the switch and returns false, so the script goes on without setting
                // the variable.
                if (mc.level == null) break;
                var state = mc.level.getBlockState(player.blockPosition().below());
                // Only the registry path is stored, without its namespace, and the same goes for
                // the other block and item reads.
                putVar(b, 0, net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getKey(state.getBlock()).getPath());
            }
            case READ_IS_RAINING ->
                putVar(b, 0, String.valueOf(mc.level != null && mc.level.isRaining()));
            case READ_LIGHT_LEVEL -> {
                if (mc.level != null)
                    putVar(b, 0, String.valueOf(mc.level.getMaxLocalRawBrightness(player.blockPosition())));
            }
            case READ_NEARBY_COUNT -> {
                if (mc.level != null) {
                    // inflate grows the box by the range on every side, so entities are counted in
                    // a box, not a sphere. The player itself is excluded.
                    double range = dp(b, 1, 10, mc);
                    java.util.List<net.minecraft.world.entity.Entity> nearby =
                        mc.level.getEntities(player, player.getBoundingBox().inflate(range));
                    putVar(b, 0, String.valueOf(nearby.size()));
                }
            }
            case READ_BLOCK_AT -> {
                if (mc.level != null) {
                    // ip parses whole numbers only, so a coordinate such as "10.5" falls back to
                    // its default (0, 64 or 0) instead of being rounded.
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(
                        ip(b, 1, 0, mc), ip(b, 2, 64, mc), ip(b, 3, 0, mc));
                    var state = mc.level.getBlockState(pos);
                    putVar(b, 0, net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(state.getBlock()).getPath());
                }
            }

            case INV_COUNT -> {
                // The wanted item is lowercased and compared with each slot's registry path.
                // Counts are added up over every container slot, so "diamond" over stacks of 3 and
                // 5 stores "8".
                String item = sp(b, 0, "diamond", mc).toLowerCase();
                String var  = s(b, 1, "n");
                int count   = 0;
                var inv = player.getInventory();
                for (int si = 0; si < inv.getContainerSize(); si++) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(si);
                    if (stack.isEmpty()) continue;
                    String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stack.getItem()).getPath();
                    if (id.equals(item)) count += stack.getCount();
                }
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(count));
            }
            case INV_HAS -> {
                String item  = sp(b, 0, "diamond", mc).toLowerCase();
                String var   = s(b, 1, "has");
                boolean found = false;
                var inv = player.getInventory();
                // Stops scanning at the first matching slot.
                for (int si = 0; si < inv.getContainerSize() && !found; si++) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(si);
                    if (stack.isEmpty()) continue;
                    String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stack.getItem()).getPath();
                    if (id.equals(item)) found = true;
                }
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(found));
            }
            case INV_SLOT_ITEM -> {
                // The slot is a raw container index from 0, unlike HOTBAR_SELECT's count from 1.
                // Any index outside the container stores "air".
                int slot   = ip(b, 0, 0, mc);
                String var = s(b, 1, "item");
                var inv = player.getInventory();
                String id = "air";
                if (slot >= 0 && slot < inv.getContainerSize()) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(slot);
                    if (!stack.isEmpty())
                        id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(stack.getItem()).getPath();
                }
                if (!var.isBlank()) VARS.put(var.trim(), id);
            }

            case SAVE_VAR -> {
                String name = s(b, 0, "").trim();
                // An unset variable is saved as "0".
                if (!name.isEmpty()) PersistentVars.save(name, VARS.getOrDefault(name, "0"));
            }
            case LOAD_VAR -> {
                String name = s(b, 0, "").trim();
                if (!name.isEmpty()) VARS.put(name, PersistentVars.load(name));
            }
            case SAVE_ALL_VARS -> PersistentVars.saveAll(VARS);
            case LOAD_ALL_VARS -> PersistentVars.loadAll(VARS);

            case LIST_APPEND -> {
                // List names here are filled with {name} values, while FOR_EACH and LIST_SORT read
                // theirs as literals.
                String list = sp(b, 0, "myList", mc);
                ListStore.append(list, sp(b, 1, "", mc));
            }
            case LIST_GET -> {
                String list = sp(b, 0, "myList", mc);
                int idx     = ip(b, 1, 0, mc);
                String var  = s(b, 2, "v");
                // The index is passed as given. What an out-of-range index returns is up to
                // ListStore.
                if (!var.isBlank()) VARS.put(var.trim(), ListStore.getAt(list, idx));
            }
            case LIST_SET -> {
                String list = sp(b, 0, "myList", mc);
                int idx     = ip(b, 1, 0, mc);
                ListStore.setAt(list, idx, sp(b, 2, "", mc));
            }
            case LIST_REMOVE -> {
                String list = sp(b, 0, "myList", mc);
                int idx     = ip(b, 1, 0, mc);
                ListStore.removeAt(list, idx);
            }
            case LIST_LENGTH -> {
                String list = sp(b, 0, "myList", mc);
                String var  = s(b, 1, "n");
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(ListStore.length(list)));
            }
            case LIST_CLEAR -> {
                String list = sp(b, 0, "myList", mc);
                ListStore.clear(list);
            }
            case LIST_CONTAINS -> {
                String list  = sp(b, 0, "myList", mc);
                String value = sp(b, 1, "", mc);
                String var   = s(b, 2, "b");
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(ListStore.contains(list, value)));
            }

            case READ_OFFHAND -> putVar(b, 0, player.getOffhandItem().getHoverName().getString());
            case READ_GAMEMODE -> {
                // Same lookup and "survival" fallback as the per-tick _player_gamemode value.
                var gm = mc.gameMode != null ? mc.gameMode.getPlayerMode() : null;
                putVar(b, 0, gm != null ? gm.getName() : "survival");
            }
            case READ_DIMENSION -> {
                // The dimension's path is stored; nothing is written when there is no level.
                if (mc.level != null) putVar(b, 0, mc.level.dimension().identifier().getPath());
            }
            case READ_SATURATION -> putVar(b, 0, num(player.getFoodData().getSaturationLevel()));
            case READ_LOOKING_AT -> {
                HitResult hit = mc.hitResult;
                String val = "air";
                // Anything that is not a block hit, such as an entity hit or looking at nothing,
                // stores "air".
                if (hit instanceof BlockHitResult bhr && mc.level != null) {
                    var state = mc.level.getBlockState(bhr.getBlockPos());
                    val = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(state.getBlock()).getPath();
                }
                putVar(b, 0, val);
            }
            case READ_MAX_HEALTH -> putVar(b, 0, num(player.getMaxHealth()));
            case READ_FACING      -> putVar(b, 0, player.getDirection().getName());

            // ── UI overlay blocks ─────────────────────────────────────────

            case UI_TEXT -> {
                String id    = sp(b, 0, "txt", mc);
                String text  = sp(b, 1, "Hello", mc);
                int x        = ip(b, 2, 10, mc);
                int y        = ip(b, 3, 10, mc);
                // parseHexColor turns "#FFFFFF" into opaque white, 0xFFFFFFFF. Text it cannot
                // parse also gives white.
                int col      = parseHexColor(sp(b, 4, "#FFFFFF", mc));
                UIOverlay.setText(id, text, x, y, col, false);
            }
            case UI_RECT -> {
                String id   = sp(b, 0, "box", mc);
                int x       = ip(b, 1, 10, mc);
                int y       = ip(b, 2, 10, mc);
                int w       = ip(b, 3, 80, mc);
                int h       = ip(b, 4, 20, mc);
                int col     = parseHexColor(sp(b, 5, "#336699", mc));
                UIOverlay.setRect(id, x, y, w, h, col);
            }
            case UI_PROGRESS -> {
                String id   = sp(b, 0, "bar", mc);
                int x       = ip(b, 1, 10, mc);
                int y       = ip(b, 2, 10, mc);
                int w       = ip(b, 3, 100, mc);
                int h       = ip(b, 4, 8, mc);
                float val   = (float) dp(b, 5, 1.0, mc);
                int col     = parseHexColor(sp(b, 6, "#44FF44", mc));
                // The bar's background colour is fixed in the code; only the fill colour comes
                // from a parameter.
                UIOverlay.setProgress(id, x, y, w, h, val, col, 0xFF333333);
            }
            case UI_REMOVE -> {
                String id = sp(b, 0, "txt", mc);
                UIOverlay.remove(id);
            }
            case UI_CLEAR -> UIOverlay.clearAll();

            case UI_SET_TEXT -> {
                UIOverlay.setTextContent(sp(b, 0, "txt", mc), sp(b, 1, "", mc));
            }
            case UI_SET_POS -> {
                UIOverlay.setPos(sp(b, 0, "txt", mc), ip(b, 1, 0, mc), ip(b, 2, 0, mc));
            }
            case UI_SET_COLOR -> {
                UIOverlay.setColor(sp(b, 0, "txt", mc), parseHexColor(sp(b, 1, "#FFFFFF", mc)));
            }
            case UI_SET_VISIBLE -> {
                // Only "true", in any letter case, counts as true; any other text hides the
                // element.
                UIOverlay.setVisible(sp(b, 0, "txt", mc), Boolean.parseBoolean(sp(b, 1, "true", mc)));
            }

            // ── UI element blocks ───────────────────────────────────────────

            case UI_GRADIENT -> {
                String id = sp(b, 0, "bg", mc);
                int x = ip(b, 1, 10, mc), y = ip(b, 2, 10, mc);
                int w = ip(b, 3, 100, mc), h = ip(b, 4, 40, mc);
                int top = parseHexColor(sp(b, 5, "#3366CC", mc));
                int bot = parseHexColor(sp(b, 6, "#001133", mc));
                UIOverlay.setGradient(id, x, y, w, h, top, bot);
            }
            case UI_OUTLINED -> {
                String id = sp(b, 0, "box", mc);
                int x = ip(b, 1, 10, mc), y = ip(b, 2, 10, mc);
                int w = ip(b, 3, 80, mc), h = ip(b, 4, 20, mc);
                int col = parseHexColor(sp(b, 5, "#1A2A3A", mc));
                int brd = parseHexColor(sp(b, 6, "#4488CC", mc));
                UIOverlay.setOutlined(id, x, y, w, h, col, brd, 1);
            }
            case UI_LINE -> {
                String id = sp(b, 0, "ln", mc);
                int x1 = ip(b, 1, 10, mc), y1 = ip(b, 2, 10, mc);
                int x2 = ip(b, 3, 100, mc), y2 = ip(b, 4, 10, mc);
                int col = parseHexColor(sp(b, 5, "#FFFFFF", mc));
                UIOverlay.setLine(id, x1, y1, x2, y2, col);
            }
            case UI_TIMER -> {
                String id = sp(b, 0, "tmr", mc);
                int x = ip(b, 1, 10, mc), y = ip(b, 2, 10, mc);
                int maxSecs = ip(b, 3, 30, mc);
                boolean cd = Boolean.parseBoolean(sp(b, 4, "false", mc));
                int col = parseHexColor(sp(b, 5, "#FFFFFF", mc));
                UIOverlay.createTimer(id, x, y, maxSecs, cd, col);
            }
            case UI_SET_BG -> UIOverlay.setBgColor(sp(b, 0, "txt", mc), parseHexColor(sp(b, 1, "#000000", mc)));
            case UI_SET_ALPHA -> UIOverlay.setAlpha(sp(b, 0, "txt", mc), (float) dp(b, 1, 1.0, mc));
            case UI_FADE_IN   -> UIOverlay.fadeIn(sp(b, 0, "txt", mc), ip(b, 1, 20, mc));
            case UI_FADE_OUT  -> UIOverlay.fadeOut(sp(b, 0, "txt", mc), ip(b, 1, 20, mc));
            case UI_SET_SCALE -> UIOverlay.setScale(sp(b, 0, "txt", mc), (float) dp(b, 1, 1.0, mc));
            case UI_SET_LAYER -> UIOverlay.setLayer(sp(b, 0, "txt", mc), ip(b, 1, 0, mc));
            case UI_SET_PROGRESS -> UIOverlay.setProgressValue(sp(b, 0, "bar", mc), (float) dp(b, 1, 0.5, mc));
            case UI_SET_SIZE -> UIOverlay.setSize(sp(b, 0, "box", mc), ip(b, 1, 80, mc), ip(b, 2, 20, mc));
            case UI_SET_ANCHOR -> {
                String id  = sp(b, 0, "txt", mc);
                // The name is uppercased and spaces become underscores before the enum lookup, so
                // "top left" is looked up as "TOP_LEFT". A name that does not match is ignored.
                String anc = sp(b, 1, "NONE", mc).toUpperCase().replace(' ', '_');
                try { UIOverlay.setAnchor(id, UIElement.Anchor.valueOf(anc)); }
                catch (IllegalArgumentException ignored) {}
            }
            case UI_TIMER_START -> UIOverlay.timerStart(sp(b, 0, "tmr", mc));
            case UI_TIMER_PAUSE -> UIOverlay.timerPause(sp(b, 0, "tmr", mc));
            case UI_TIMER_RESET -> UIOverlay.timerReset(sp(b, 0, "tmr", mc));
            case UI_TIMER_READ -> {
                String id = sp(b, 0, "tmr", mc);
                String var = s(b, 1, "t");
                if (!var.isBlank()) VARS.put(var.trim(), num(UIOverlay.timerSeconds(id)));
            }
            case UI_BOSS_BAR -> UIOverlay.setBossBar(
                sp(b, 0, "bar1", mc), sp(b, 1, "Boss", mc),
                sp(b, 2, "RED", mc), sp(b, 3, "PROGRESS", mc),
                (float) dp(b, 4, 1.0, mc));
            case UI_BOSS_BAR_TITLE -> UIOverlay.setTextContent(sp(b, 0, "bar1", mc), sp(b, 1, "", mc));
            case UI_BOSS_BAR_PROGRESS -> UIOverlay.setProgressValue(sp(b, 0, "bar1", mc), (float) dp(b, 1, 1.0, mc));
            case UI_BOSS_BAR_COLOR -> UIOverlay.setBossBarColor(sp(b, 0, "bar1", mc), sp(b, 1, "RED", mc));
            case UI_BOSS_BAR_STYLE -> UIOverlay.setBossBarStyle(sp(b, 0, "bar1", mc), sp(b, 1, "PROGRESS", mc));
            // The colour is read from parameter 5, while parameters 2 to 4 hold the three numbers
            // passed after it.
            case UI_SIDEBAR -> UIOverlay.setSidebar(
                sp(b, 0, "sb1", mc), sp(b, 1, "Score", mc),
                parseHexColor(sp(b, 5, "#FFAA22", mc)),
                ip(b, 2, 10, mc), ip(b, 3, 40, mc), ip(b, 4, 120, mc));
            case UI_SIDEBAR_LINE -> UIOverlay.setSidebarLine(
                sp(b, 0, "sb1", mc), ip(b, 1, 0, mc), sp(b, 2, "", mc));
            case UI_SIDEBAR_CLEAR -> UIOverlay.clearSidebarLines(sp(b, 0, "sb1", mc));
            case UI_TOAST -> UIOverlay.showToast(
                sp(b, 0, "t1", mc), sp(b, 1, "Alert!", mc), sp(b, 2, "", mc),
                parseHexColor(sp(b, 3, "#FF8800", mc)),
                ip(b, 4, 100, mc), ip(b, 5, 10, mc), ip(b, 6, 10, mc));
            case UI_TOAST_SUB -> UIOverlay.setSubtitle(sp(b, 0, "t1", mc), sp(b, 1, "", mc));
            case UI_BUTTON -> UIOverlay.createButton(
                sp(b, 0, "btn1", mc), sp(b, 1, "Click me", mc),
                ip(b, 2, 10, mc), ip(b, 3, 10, mc),
                ip(b, 4, 80, mc), ip(b, 5, 20, mc),
                parseHexColor(sp(b, 6, "#334466", mc)),
                parseHexColor(sp(b, 7, "#FFFFFF", mc)),
                0xFF6688AA);
            case UI_BUTTON_LABEL -> UIOverlay.setTextContent(sp(b, 0, "btn1", mc), sp(b, 1, "", mc));
            case UI_BUTTON_ENABLED -> UIOverlay.setButtonEnabled(
                sp(b, 0, "btn1", mc), Boolean.parseBoolean(sp(b, 1, "true", mc)));

            // The command name is filled with {name} values and trimmed before registering.
            case CMD_REGISTER   -> TriggerManager.registerCommand(sp(b, 0, "greet", mc).trim());
            case CMD_UNREGISTER -> TriggerManager.unregisterCommand(sp(b, 0, "greet", mc).trim());

            case RETURN_VAL -> {
                // The value goes into one shared variable, so a nested call's RETURN_VAL
                // overwrites an outer one. CALL_FUNC_RESULT reads it back.
                VARS.put("_return_value", sp(b, 0, "0", mc));
                cur.pc = findReturnEndFunc(cur.pc);
            }

            case ASSERT -> {
                // The condition uses the same parameters 0 to 2 as IF. On failure the message
                // comes from parameter 3.
                if (!cond(b, mc)) {
                    String msg = sp(b, 3, "Assertion failed", mc);
                    player.sendOverlayMessage(MiniMsg.parse("<red>[Assert] " + msg));
                    // Only this execution is removed; the others keep running. cur is set to null
                    // and true is returned, so tick reads nothing more from it.
                    executions.remove(cur); cur = null; return true;
                }
            }

            case TRY -> {
                // Find CATCH_MARK for this TRY, push catch start pc
                int catchPc = findCatchMark(cur.pc);
                // The mark stores the call depth, so THROW can tell which calls were started
                // inside this try.
                cur.tryStack.push(cur.mark(catchPc + 1, cur.callStack.size())); // +1 = first block after CATCH_MARK
            }
            case CATCH_MARK -> {
                // Only reached when try body completed without THROW — pop and skip catch body
                if (!cur.tryStack.isEmpty()) cur.tryStack.pop();
                // Control jumps past the matching END_TRY_MARK, so the catch body runs only after
                // a THROW.
                cur.pc = findEndTryMark(cur.pc) + 1;
            }
            case END_TRY_MARK -> {
                // Reached only from the catch part; THROW has already popped this TRY's entry
            }
            case THROW -> {
                // The message is stored in _error whether or not a TRY catches it, so the catch
                // body can read it.
                String msg = sp(b, 0, "Error!", mc);
                VARS.put("_error", msg);
                if (!cur.tryStack.isEmpty()) {
                    // The innermost open try handles the throw.
                    int[] t = cur.tryStack.pop();
                    // Calls begun in the try end here: their blocks go, so the catch pc holds again
                    while (cur.callStack.size() > t[4]) {
                        // Innermost calls are popped first, so by the time an outer call is cut,
                        // its inner calls' blocks are gone and findReturnEndFunc reaches its own
                        // END_FUNC.
                        int start = cur.callStack.pop()[0];
                        cur.current.subList(start, findReturnEndFunc(start) + 1).clear();
                        cur.funcArgStack.pop();
                    }
                    // Drops the ifs, loops and for-each entries opened since the TRY, then jumps
                    // to the first catch block.
                    cur.unwind(t);
                    cur.pc = t[0];
                } else {
                    // With no open try the message is shown and only this execution ends, as with
                    // ASSERT.
                    player.sendOverlayMessage(MiniMsg.parse("<red>[Throw] " + msg));
                    executions.remove(cur); cur = null; return true;
                }
            }

            case FORCE_SPRINT -> {
                boolean on = Boolean.parseBoolean(sp(b, 0, "true", mc));
                // Only "true", in any letter case, turns sprinting on; any other text turns it
                // off.
                player.setSprinting(on);
            }
            case FORCE_SNEAK -> {
                boolean on = Boolean.parseBoolean(sp(b, 0, "true", mc));
                player.setShiftKeyDown(on);
            }
            case LOG_FILE -> {
                String text = sp(b, 0, "", mc);
                try {
                    // The log file is opened in append mode and closed again on every call. Each
                    // line is prefixed with the local time as HH:mm:ss, and write errors are
                    // swallowed.
                    java.nio.file.Path logPath = mc.gameDirectory.toPath().resolve("logs/scripture_debug.log");
                    java.nio.file.Files.createDirectories(logPath.getParent());
                    try (java.io.FileWriter fw = new java.io.FileWriter(logPath.toFile(), true);
                         java.io.PrintWriter pw = new java.io.PrintWriter(fw)) {
                        pw.println("[" + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + "] " + text);
                    }
                } catch (Exception ignored) {}
            }
            case RUN_VAR_CMDS -> {
                String varName = s(b, 0, "cmds");
                // The variable name is read as a literal. Each non-blank line of its value becomes
                // one command, with a leading slash removed, and all are sent within this one
                // step.
                String lines   = VARS.getOrDefault(varName.trim(), "");
                for (String line : lines.split("\n")) {
                    String cmd = line.trim();
                    if (!cmd.isEmpty())
                        player.connection.sendCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
                }
            }
            case SHARE_SCRIPT -> {
                // The loop breaks after the first script, so only the first script in the library
                // is shared, as UTF-8 Base64 text on the clipboard. An empty library does nothing.
                for (Script sc : ScriptLibrary.getAll()) {
                    String raw = ScriptIO.serializeToString(sc);
                    String b64 = java.util.Base64.getEncoder().encodeToString(
                        raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    try { mc.keyboardHandler.setClipboard(b64); } catch (Exception ignored) {}
                    break;
                }
            }
            case UI_HOTBAR_HIGHLIGHT -> {
                // The slot is entered from 1 and passed on from 0 without clamping, so 1 gives 0.
                int slot  = ip(b, 0, 1, mc) - 1;
                int color = parseHexColor(sp(b, 1, "#FFFF00", mc));
                int ticks = ip(b, 2, 20, mc);
                UIOverlay.setHotbarHighlight(slot, color, ticks);
            }

            // ---- HTTP ----
            // All HTTP blocks spawn an async request and return true to yield.
            // The future is stored on the execution; tick() polls it on the next tick.

            case HTTP_GET -> {
                // Every HTTP block returns true, so the execution waits at least until the next
                // tick, when tick collects the result.
                String url   = sp(b, 0, "", mc).trim();
                // The name of the variable for the body is read as a literal, default "response".
                // tick also always writes _http_response and _http_status.
                cur.pendingHttpBodyVar = s(b, 1, "response");
                try {
                    java.net.http.HttpRequest.Builder reqBuilder =
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).GET();
                    // Headers set with HTTP_SET_HEADER are added to every request until
                    // HTTP_CLEAR_HEADERS.
                    HTTP_HEADERS.forEach(reqBuilder::header);
                    // The response is reduced to {body, status text}, and any failure to {error
                    // message, "0"}, so the future always completes with an array.
                    cur.pendingHttp = getHttpClient()
                        .sendAsync(reqBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
                        .thenApply(r  -> new String[]{ r.body(), String.valueOf(r.statusCode()) })
                        .exceptionally(e -> new String[]{ e.getMessage(), "0" });
                } catch (IllegalArgumentException e) {
                    // Any IllegalArgumentException while building the request, such as a malformed
                    // URL, becomes an already completed future. tick then handles it like any
                    // other result.
                    cur.pendingHttp = CompletableFuture.completedFuture(new String[]{ "Invalid URL: " + url, "0" });
                }
                return true;
            }
            case HTTP_POST -> {
                // Same flow as HTTP_GET. The body text is filled with {name} values, the content
                // type defaults to JSON, and the body variable moves to parameter 3.
                String url   = sp(b, 0, "", mc).trim();
                String body  = sp(b, 1, "{}", mc);
                String ct    = sp(b, 2, "application/json", mc);
                cur.pendingHttpBodyVar = s(b, 3, "response");
                try {
                    java.net.http.HttpRequest.Builder reqBuilder =
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                            .header("Content-Type", ct);
                    HTTP_HEADERS.forEach(reqBuilder::header);
                    cur.pendingHttp = getHttpClient()
                        .sendAsync(reqBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
                        .thenApply(r  -> new String[]{ r.body(), String.valueOf(r.statusCode()) })
                        .exceptionally(e -> new String[]{ e.getMessage(), "0" });
                } catch (IllegalArgumentException e) {
                    cur.pendingHttp = CompletableFuture.completedFuture(new String[]{ "Invalid URL: " + url, "0" });
                }
                return true;
            }
            case HTTP_PUT -> {
                // Same as HTTP_POST, but with the PUT method.
                String url   = sp(b, 0, "", mc).trim();
                String body  = sp(b, 1, "{}", mc);
                String ct    = sp(b, 2, "application/json", mc);
                cur.pendingHttpBodyVar = s(b, 3, "response");
                try {
                    java.net.http.HttpRequest.Builder reqBuilder =
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                            .PUT(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                            .header("Content-Type", ct);
                    HTTP_HEADERS.forEach(reqBuilder::header);
                    cur.pendingHttp = getHttpClient()
                        .sendAsync(reqBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
                        .thenApply(r  -> new String[]{ r.body(), String.valueOf(r.statusCode()) })
                        .exceptionally(e -> new String[]{ e.getMessage(), "0" });
                } catch (IllegalArgumentException e) {
                    cur.pendingHttp = CompletableFuture.completedFuture(new String[]{ "Invalid URL: " + url, "0" });
                }
                return true;
            }
            case HTTP_DELETE -> {
                // Same flow as HTTP_GET, with no body sent.
                String url   = sp(b, 0, "", mc).trim();
                cur.pendingHttpBodyVar = s(b, 1, "response");
                try {
                    java.net.http.HttpRequest.Builder reqBuilder =
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).DELETE();
                    HTTP_HEADERS.forEach(reqBuilder::header);
                    cur.pendingHttp = getHttpClient()
                        .sendAsync(reqBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
                        .thenApply(r  -> new String[]{ r.body(), String.valueOf(r.statusCode()) })
                        .exceptionally(e -> new String[]{ e.getMessage(), "0" });
                } catch (IllegalArgumentException e) {
                    cur.pendingHttp = CompletableFuture.completedFuture(new String[]{ "Invalid URL: " + url, "0" });
                }
                return true;
            }
            case HTTP_SET_HEADER -> {
                // The header name is used as filled in, not trimmed. The value stays for all later
                // requests of every execution until it is replaced or cleared.
                HTTP_HEADERS.put(sp(b, 0, "Authorization", mc), sp(b, 1, "", mc));
            }
            case HTTP_CLEAR_HEADERS -> HTTP_HEADERS.clear();
            case HTTP_STATUS -> {
                String var = s(b, 0, "status");
                // Copies the last status tick stored, "0" before any request. A JAVA_CODE run
                // leaves it empty.
                if (!var.isBlank()) VARS.put(var.trim(), VARS.getOrDefault("_http_status", "0"));
            }

            // ---- JSON ----
            case JSON_GET_KEY -> {
                String json = sp(b, 0, "{}", mc).trim();
                String key  = sp(b, 1, "", mc).trim();
                String var  = s(b, 2, "v");
                // jsonGetKey returns the first match anywhere in the text, including inside nested
                // objects, and "" when the key is missing.
                if (!var.isBlank()) VARS.put(var.trim(), jsonGetKey(json, key));
            }
            case JSON_GET_INDEX -> {
                String json = sp(b, 0, "[]", mc).trim();
                int index   = ip(b, 1, 0, mc);
                String var  = s(b, 2, "v");
                // Quoted items come back without their outer quotes. An index out of range stores
                // "".
                if (!var.isBlank()) VARS.put(var.trim(), jsonGetIndex(json, index));
            }
            case JSON_ARRAY_LEN -> {
                String json = sp(b, 0, "[]", mc).trim();
                String var  = s(b, 1, "n");
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(jsonArrayLen(json)));
            }
            case JSON_KEYS -> {
                String json = sp(b, 0, "{}", mc).trim();
                String list = sp(b, 1, "keys", mc).trim();
                if (!list.isBlank()) {
                    // The list is replaced, not appended to. Every quoted key anywhere in the text
                    // is added, nested keys and repeated keys included.
                    ListStore.clear(list);
                    for (String k : jsonKeys(json)) ListStore.append(list, k);
                }
            }
            case JSON_BUILD -> {
                // Parallel CSV lists: keys and the names of the variables holding their values
                String keysStr = sp(b, 0, "", mc);
                String varsStr = sp(b, 1, "", mc);
                String var     = s(b, 2, "json");
                // Example: keys "a,b" and variable names "x,y", with x=1 and y=hi, give
                // {"a":"1","b":"hi"}. Every value is written as a quoted string, and a key without
                // a matching variable name gets "".
                String[] keys  = keysStr.split(",");
                String[] vals  = varsStr.split(",");
                StringBuilder jsonSb = new StringBuilder("{");
                for (int i = 0; i < keys.length; i++) {
                    String k = keys[i].trim();
                    String v = i < vals.length ? VARS.getOrDefault(vals[i].trim(), "") : "";
                    if (i > 0) jsonSb.append(",");
                    jsonSb.append("\"").append(k.replace("\"","\\\"")).append("\":\"")
                        .append(v.replace("\"","\\\"")).append("\"");
                }
                jsonSb.append("}");
                if (!var.isBlank()) VARS.put(var.trim(), jsonSb.toString());
            }
            case JSON_PRETTY -> {
                String json = sp(b, 0, "{}", mc).trim();
                String var  = s(b, 1, "pretty");
                // Whitespace outside strings is dropped and the text is indented with two spaces
                // per level.
                if (!var.isBlank()) VARS.put(var.trim(), jsonPretty(json));
            }

            // ---- Encoding / Crypto ----
            case BASE64_ENCODE -> {
                String text = sp(b, 0, "", mc);
                String var  = s(b, 1, "b64");
                // Encodes the UTF-8 bytes of the text as standard Base64.
                if (!var.isBlank()) VARS.put(var.trim(),
                    java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            }
            case BASE64_DECODE -> {
                String b64  = sp(b, 0, "", mc).trim();
                String var  = s(b, 1, "text");
                if (!var.isBlank()) {
                    // Input that is not valid Base64 stores an empty string instead of leaving the
                    // old value.
                    try { VARS.put(var.trim(), new String(java.util.Base64.getDecoder().decode(b64), java.nio.charset.StandardCharsets.UTF_8)); }
                    catch (Exception ignored) { VARS.put(var.trim(), ""); }
                }
            }
            case URL_ENCODE -> {
                String text = sp(b, 0, "", mc);
                String var  = s(b, 1, "encoded");
                if (!var.isBlank()) {
                    // Uses form encoding, so a space becomes "+" rather than "%20".
                    try { VARS.put(var.trim(), java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8)); }
                    catch (Exception ignored) {}
                }
            }
            case URL_DECODE -> {
                String enc = sp(b, 0, "", mc);
                String var = s(b, 1, "text");
                if (!var.isBlank()) {
                    try { VARS.put(var.trim(), java.net.URLDecoder.decode(enc, java.nio.charset.StandardCharsets.UTF_8)); }
                    catch (Exception ignored) {}
                }
            }
            case HASH_MD5 -> {
                String text = sp(b, 0, "", mc);
                String var  = s(b, 1, "hash");
                if (!var.isBlank()) {
                    try {
                        // The digest is written as lowercase hex, two digits per byte, so an MD5
                        // result has 32 characters and the SHA-256 block below gives 64.
                        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                        byte[] digest = md.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        StringBuilder hexSb = new StringBuilder();
                        for (byte by : digest) hexSb.append(String.format("%02x", by));
                        VARS.put(var.trim(), hexSb.toString());
                    } catch (Exception ignored) {}
                }
            }
            case HASH_SHA256 -> {
                String text = sp(b, 0, "", mc);
                String var  = s(b, 1, "hash");
                if (!var.isBlank()) {
                    try {
                        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                        byte[] digest = md.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        StringBuilder hexSb = new StringBuilder();
                        for (byte by : digest) hexSb.append(String.format("%02x", by));
                        VARS.put(var.trim(), hexSb.toString());
                    } catch (Exception ignored) {}
                }
            }

            // ---- File I/O ----
            case FILE_READ -> {
                String path = sp(b, 0, "data.txt", mc);
                String var  = s(b, 1, "content");
                if (!var.isBlank()) {
                    try {
                        // scriptPath keeps the file inside the game directory's scripts folder. A
                        // missing file stores "", and so does any read error.
                        java.nio.file.Path p = scriptPath(mc, path);
                        VARS.put(var.trim(), java.nio.file.Files.exists(p) ? java.nio.file.Files.readString(p) : "");
                    } catch (Exception ignored) { VARS.put(var.trim(), ""); }
                }
            }
            case FILE_WRITE -> {
                String path = sp(b, 0, "data.txt", mc);
                String text = sp(b, 1, "", mc);
                try {
                    java.nio.file.Path p = scriptPath(mc, path);
                    // Missing folders are created first, then the file is replaced with the text.
                    java.nio.file.Files.createDirectories(p.getParent());
                    java.nio.file.Files.writeString(p, text);
                } catch (Exception ignored) {}
            }
            case FILE_APPEND -> {
                String path = sp(b, 0, "data.txt", mc);
                String text = sp(b, 1, "", mc);
                try {
                    java.nio.file.Path p = scriptPath(mc, path);
                    java.nio.file.Files.createDirectories(p.getParent());
                    // CREATE and APPEND add the text at the end, creating the file when needed. No
                    // line break is added.
                    java.nio.file.Files.writeString(p, text,
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                } catch (Exception ignored) {}
            }
            case FILE_EXISTS -> {
                String path = sp(b, 0, "data.txt", mc);
                String var  = s(b, 1, "exists");
                if (!var.isBlank()) {
                    try {
                        java.nio.file.Path p = scriptPath(mc, path);
                        // A path that scriptPath rejects stores "false".
                        VARS.put(var.trim(), String.valueOf(java.nio.file.Files.exists(p)));
                    } catch (Exception ignored) { VARS.put(var.trim(), "false"); }
                }
            }
            case FILE_DELETE -> {
                try {
                    java.nio.file.Path p = scriptPath(mc, sp(b, 0, "", mc));
                    java.nio.file.Files.deleteIfExists(p);
                } catch (Exception ignored) {}
            }
            case FILE_LIST -> {
                String dir  = sp(b, 0, ".", mc);
                String list = sp(b, 1, "files", mc).trim();
                if (!list.isBlank()) {
                    try {
                        // The list is cleared before the folder is checked, so a missing folder
                        // leaves it empty. Names are sorted as plain strings, without their folder
                        // part.
                        java.nio.file.Path dirPath = scriptPath(mc, dir);
                        ListStore.clear(list);
                        if (java.nio.file.Files.isDirectory(dirPath)) {
                            try (var stream = java.nio.file.Files.list(dirPath)) {
                                stream.map(p1 -> p1.getFileName().toString())
                                        .sorted()
                                        .forEach(n -> ListStore.append(list, n));
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            // ---- System / Misc ----
            case UUID_GEN -> {
                String var = s(b, 0, "uuid");
                // Stores a new random UUID in its usual text form.
                if (!var.isBlank()) VARS.put(var.trim(), java.util.UUID.randomUUID().toString());
            }
            case TIMESTAMP -> {
                String var = s(b, 0, "ts");
                // Whole seconds since the epoch, rounded down.
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(System.currentTimeMillis() / 1000));
            }
            case SLEEP_MS -> {
                int ms = ip(b, 0, 500, mc);
                // 50 ms make one tick, rounded down with a minimum of one: 120 ms sleep 2 ticks
                // and 10 ms sleep 1. Unlike WAIT, this block always pauses.
                cur.waitTicks = Math.max(1, ms / 50); // convert ms to ticks (50ms per tick)
                return true;
            }
            case ENV_READ -> {
                String name = sp(b, 0, "HOME", mc);
                String var  = s(b, 1, "v");
                // An unset environment variable stores "".
                if (!var.isBlank()) VARS.put(var.trim(), System.getenv().getOrDefault(name, ""));
            }
            case SYS_MC_VERSION -> {
                String var = s(b, 0, "ver");
                if (!var.isBlank()) VARS.put(var.trim(),
                    mc.getLaunchedVersion() != null ? mc.getLaunchedVersion() : "unknown");
            }
            case SYS_PLAYER_UUID -> {
                String var = s(b, 0, "uuid");
                // Stored in the standard UUID text form.
                if (!var.isBlank() && mc.player != null)
                    VARS.put(var.trim(), mc.player.getUUID().toString());
            }
            case SYS_SERVER_ADDR -> {
                String var = s(b, 0, "addr");
                if (!var.isBlank()) {
                    String addr = "singleplayer";
                    // Same "singleplayer" fallback as READ_SERVER.
                    if (mc.getCurrentServer() != null) addr = mc.getCurrentServer().ip;
                    VARS.put(var.trim(), addr);
                }
            }
            case SYS_MEMORY_USED -> {
                String var = s(b, 0, "mb");
                if (!var.isBlank()) {
                    // Bytes in use divided by 1,048,576 give whole mebibytes, rounded down.
                    long used = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576;
                    VARS.put(var.trim(), String.valueOf(used));
                }
            }
            case SYS_MEMORY_MAX -> {
                String var = s(b, 0, "mb");
                if (!var.isBlank()) VARS.put(var.trim(), String.valueOf(Runtime.getRuntime().maxMemory() / 1_048_576));
            }
            case SYS_OS -> {
                String var = s(b, 0, "os");
                // Read from the JVM's standard system properties, with "unknown" when a property
                // is missing.
                if (!var.isBlank()) VARS.put(var.trim(), System.getProperty("os.name", "unknown"));
            }
            case SYS_JAVA_VER -> {
                String var = s(b, 0, "ver");
                if (!var.isBlank()) VARS.put(var.trim(), System.getProperty("java.version", "unknown"));
            }
            case SYS_GAME_TICKS -> {
                String var = s(b, 0, "ticks");
                if (!var.isBlank() && mc.level != null)
                    VARS.put(var.trim(), String.valueOf(mc.level.getGameTime()));
            }
            case SYS_DAY_NUMBER -> {
                String var = s(b, 0, "day");
                if (!var.isBlank() && mc.level != null)
                    VARS.put(var.trim(), String.valueOf(mc.level.getOverworldClockTime() / 24000));
            }

            // ---- String processing ----
            case REGEX_REPLACE -> {
                String text    = sp(b, 0, "", mc);
                String pattern = sp(b, 1, "\\d+", mc);
                String with    = sp(b, 2, "0", mc);
                String var     = s(b, 3, "out");
                try {
                    // The pattern and replacement follow replaceAll's rules, so "$1" in the
                    // replacement refers to a group. An invalid pattern stores the text unchanged.
                    if (!var.isBlank()) VARS.put(var.trim(), text.replaceAll(pattern, with));
                } catch (Exception ignored) { if (!var.isBlank()) VARS.put(var.trim(), text); }
            }
            case STR_SPLIT -> {
                String text   = sp(b, 0, "", mc);
                String sep    = sp(b, 1, ",", mc);
                String list   = s(b, 2, "parts");
                if (!list.isBlank()) {
                    // The separator is matched literally, not as a regex, and limit -1 keeps
                    // trailing empty parts: "a,b," gives "a", "b" and "". An empty separator gives
                    // one part, the whole text.
                    String[] parts = sep.isEmpty() ? new String[]{text} : text.split(java.util.regex.Pattern.quote(sep), -1);
                    // Parts go into numbered variables (parts_0, parts_1, ...) and a parts_len
                    // count, not into a ListStore list. STR_JOIN reads this same layout.
                    for (int i = 0; i < parts.length; i++) VARS.put(list.trim() + "_" + i, parts[i]);
                    VARS.put(list.trim() + "_len", String.valueOf(parts.length));
                }
            }
            case STR_JOIN -> {
                String list = s(b, 0, "parts");
                String sep  = sp(b, 1, ",", mc);
                String var  = s(b, 2, "out");
                if (!var.isBlank()) {
                    String lenStr = VARS.getOrDefault(list.trim() + "_len", "0");
                    int len = 0;
                    // A missing or non-numeric count reads as 0, so the result is an empty string.
                    try { len = Integer.parseInt(lenStr.trim()); } catch (Exception ignored) {}
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        if (i > 0) sb.append(sep);
                        sb.append(VARS.getOrDefault(list.trim() + "_" + i, ""));
                    }
                    VARS.put(var.trim(), sb.toString());
                }
            }

            // ---- Math ----
            case MATH_CLAMP -> {
                double val = dp(b, 0, 0, mc);
                double mn  = dp(b, 1, 0, mc);
                double mx  = dp(b, 2, 100, mc);
                String var = s(b, 3, "out");
                // min is applied last, so it wins when the bounds are swapped: value 7 with min 10
                // and max 5 stores 10.
                if (!var.isBlank()) VARS.put(var.trim(), num(Math.max(mn, Math.min(mx, val))));
            }
            case MATH_LERP -> {
                double a  = dp(b, 0, 0, mc);
                double bv = dp(b, 1, 1, mc);
                double t  = dp(b, 2, 0.5, mc);
                String var = s(b, 3, "out");
                // t is not clamped, so t = 2 goes past the end value.
                if (!var.isBlank()) VARS.put(var.trim(), num(a + (bv - a) * t));
            }
            case MATH_MAP -> {
                double val  = dp(b, 0, 50, mc);
                double fLo  = dp(b, 1, 0, mc);
                double fHi  = dp(b, 2, 100, mc);
                double tLo  = dp(b, 3, 0, mc);
                double tHi  = dp(b, 4, 1, mc);
                String var  = s(b, 5, "out");
                if (!var.isBlank()) {
                    // Example: 50 mapped from 0–100 onto 0–1 gives 0.5. An empty source range
                    // gives the low end of the target range instead of dividing by zero.
                    double mapped = fHi == fLo ? tLo : tLo + (val - fLo) / (fHi - fLo) * (tHi - tLo);
                    VARS.put(var.trim(), num(mapped));
                }
            }

            // ---- JSON advanced ----
            case JSON_SET_KEY -> {
                String json  = sp(b, 0, "{}", mc);
                String key   = sp(b, 1, "name", mc);
                String value = sp(b, 2, "", mc);
                String var   = s(b, 3, "out");
                // An existing key is removed and added again at the end. Numbers and true or false
                // are written bare; anything else is quoted.
                if (!var.isBlank()) VARS.put(var.trim(), jsonSetKey(json, key, value));
            }
            case JSON_REMOVE_KEY -> {
                String json = sp(b, 0, "{}", mc);
                String key  = sp(b, 1, "name", mc);
                String var  = s(b, 2, "out");
                if (!var.isBlank()) VARS.put(var.trim(), jsonRemoveKey(json, key));
            }
            case JSON_MERGE -> {
                String a   = sp(b, 0, "{}", mc);
                String bj  = sp(b, 1, "{}", mc);
                String var = s(b, 2, "out");
                // Each key of the second object is set into the first in turn, so the second
                // object wins on shared keys.
                if (!var.isBlank()) VARS.put(var.trim(), jsonMerge(a, bj));
            }
            case JSON_ARRAY_PUSH -> {
                String array = sp(b, 0, "[]", mc);
                String item  = sp(b, 1, "", mc);
                String var   = s(b, 2, "out");
                // Numbers and booleans are appended bare; other items are quoted with backslashes
                // and quotes escaped.
                if (!var.isBlank()) VARS.put(var.trim(), jsonArrayPush(array, item));
            }

            case MACRO_START -> MacroRecorder.startRecording(mc);
            case MACRO_STOP  -> {
                // The recorded script is added to the library and the triggers are armed again, so
                // its triggers take effect. Returning true ends this execution's work for the
                // tick.
                Script rec = MacroRecorder.stopRecording(mc);
                ScriptLibrary.getAll().add(rec);
                ScriptLibrary.rearmAll();
                return true;
            }

            case WORLD_BOX -> {
                double x1 = dp(b,0,0,mc), y1 = dp(b,1,64,mc), z1 = dp(b,2,0,mc);
                double x2 = dp(b,3,1,mc), y2 = dp(b,4,65,mc), z2 = dp(b,5,1,mc);
                int col = parseHexColor(sp(b, 6, "#FF4444", mc));
                int tks = ip(b, 7, 100, mc);
                // The box corners and colour are passed on with a lifetime in ticks that defaults
                // to 100; the line and waypoint blocks follow the same pattern.
                WorldDraw.addBox(x1,y1,z1, x2,y2,z2, col, tks);
            }
            case WORLD_LINE -> {
                double x1 = dp(b,0,0,mc), y1 = dp(b,1,64,mc), z1 = dp(b,2,0,mc);
                double x2 = dp(b,3,10,mc), y2 = dp(b,4,64,mc), z2 = dp(b,5,0,mc);
                int col = parseHexColor(sp(b, 6, "#FFFF44", mc));
                int tks = ip(b, 7, 100, mc);
                WorldDraw.addLine(x1,y1,z1, x2,y2,z2, col, tks);
            }
            case WORLD_WAYPOINT -> {
                double x   = dp(b,0,0,mc), y = dp(b,1,64,mc), z = dp(b,2,0,mc);
                String lbl = sp(b, 3, "", mc);
                int col    = parseHexColor(sp(b, 4, "#44FF44", mc));
                int tks    = ip(b, 5, 100, mc);
                WorldDraw.addWaypoint(x, y, z, lbl, col, tks);
            }
            case WORLD_CLEAR -> WorldDraw.clear();

            case WS_CONNECT -> {
                String wsId  = sp(b, 0, "ws1", mc);
                String wsUrl = sp(b, 1, "", mc).trim();
                // An empty URL does nothing. Sending, closing and status go through the same
                // connection id.
                if (!wsUrl.isEmpty()) WsManager.connect(wsId, wsUrl);
            }
            case WS_SEND -> {
                String wsId  = sp(b, 0, "ws1", mc);
                String wsMsg = sp(b, 1, "", mc);
                WsManager.send(wsId, wsMsg);
            }
            case WS_CLOSE   -> WsManager.close(sp(b, 0, "ws1", mc));
            case WS_STATUS  -> {
                String wsId = sp(b, 0, "ws1", mc);
                String var  = s(b, 1, "status");
                if (!var.isBlank())
                    VARS.put(var.trim(), WsManager.getStatus(wsId));
            }

            case NAVIGATE_TO -> {
                double nx = dp(b, 0, 0, mc);
                double ny = dp(b, 1, 64, mc);
                double nz = dp(b, 2, 0, mc);
                // Only the target is handed over. The block does not wait for arrival, so the
                // script goes on at once.
                PathNavigator.navigateTo(nx, ny, nz);
            }
            case NAVIGATE_STOP -> PathNavigator.stop();

            case SCREEN_OPEN -> {
                String sid = sp(b, 0, "myScreen", mc);
                // Opening is deferred with mc.execute. The current screen is passed in as the new
                // screen's parent.
                if (mc.player != null)
                    mc.execute(() -> mc.gui.setScreen(
                            new dev.torvino.scripture.client.screen.CustomScreen(sid, mc.gui.screen())));
            }
            case SCREEN_CLOSE -> {
                // Closes only a CustomScreen, so other screens, such as the chat, stay open.
                if (mc.gui.screen() instanceof dev.torvino.scripture.client.screen.CustomScreen)
                    mc.execute(() -> mc.gui.setScreen(null));
            }
            case SCREEN_CLEAR -> CustomScreenRegistry.clear(sp(b, 0, "myScreen", mc));
            case SCREEN_ADD_BUTTON -> {
                String sid   = sp(b, 0, "myScreen", mc);
                String btnId = sp(b, 1, "btn1",     mc);
                String lbl   = sp(b, 2, "Click",    mc);
                int x = ip(b, 3, 50, mc), y = ip(b, 4, 50, mc);
                int w = ip(b, 5, 80, mc), h = ip(b, 6, 20, mc);
                // The button is added to the screen's definition under the given ids.
                // SCREEN_GET_INPUT reads an input field back by its screen and input id.
                CustomScreenRegistry.addButton(sid, btnId, lbl, x, y, w, h);
            }
            case SCREEN_ADD_LABEL -> {
                String sid = sp(b, 0, "myScreen", mc);
                String txt = sp(b, 1, "Hello", mc);
                int x = ip(b, 2, 50, mc), y = ip(b, 3, 30, mc);
                int col = parseHexColor(sp(b, 4, "#FFFFFF", mc));
                CustomScreenRegistry.addLabel(sid, txt, x, y, col);
            }
            case SCREEN_ADD_INPUT -> {
                String sid   = sp(b, 0, "myScreen", mc);
                String inpId = sp(b, 1, "inp1",     mc);
                int x = ip(b, 2, 50, mc), y = ip(b, 3, 80, mc), w = ip(b, 4, 120, mc);
                CustomScreenRegistry.addInput(sid, inpId, x, y, w);
            }
            case SCREEN_GET_INPUT -> {
                String sid  = sp(b, 0, "myScreen", mc);
                String inpId = sp(b, 1, "inp1", mc);
                String var  = s(b, 2, "v");
                if (!var.isBlank())
                    VARS.put(var.trim(), CustomScreenRegistry.getInputValue(sid, inpId));
            }

            case PARTICLE_EMIT -> {
                String type  = sp(b, 0, "flame", mc);
                double x = dp(b,1,0,mc), y = dp(b,2,64,mc), z = dp(b,3,0,mc);
                int cnt      = ip(b, 4, 10, mc);
                double speed = dp(b, 5, 0.1, mc);
                if (mc.level != null) {
                    // Unknown particle names fall back to flame in resolveParticle.
                    net.minecraft.core.particles.ParticleOptions pt = resolveParticle(type);
                    if (pt != null)
                        for (int i = 0; i < cnt; i++) {
                            // Each particle is spread at random by up to 0.15 blocks on x and z
                            // and gets only an upward speed.
                            double ox = (Math.random() - 0.5) * 0.3;
                            double oz = (Math.random() - 0.5) * 0.3;
                            mc.level.addParticle(pt, x+ox, y, z+oz, 0, speed, 0);
                        }
                }
            }
            case PARTICLE_LINE -> {
                String type  = sp(b, 0, "flame", mc);
                double x1 = dp(b,1,0,mc), y1 = dp(b,2,64,mc), z1 = dp(b,3,0,mc);
                double x2 = dp(b,4,10,mc), y2 = dp(b,5,64,mc), z2 = dp(b,6,0,mc);
                int cnt   = ip(b, 7, 20, mc);
                if (mc.level != null) {
                    net.minecraft.core.particles.ParticleOptions pt = resolveParticle(type);
                    if (pt != null)
                        for (int i = 0; i < cnt; i++) {
                            // Points are spread evenly with both ends included: 20 points give t =
                            // 0, 1/19, ..., 1. With a count of 1 only the start point is drawn,
                            // because the divisor is at least 1.
                            double t = (double) i / Math.max(1, cnt - 1);
                            mc.level.addParticle(pt,
                                x1 + (x2-x1)*t, y1 + (y2-y1)*t, z1 + (z2-z1)*t, 0, 0, 0);
                        }
                }
            }

            case TELEPORT -> {
                double tx = dp(b, 0, 0, mc);
                double ty = dp(b, 1, 64, mc);
                double tz = dp(b, 2, 0, mc);
                // Teleports through the tp command, so it works only where the server allows that
                // command for the player.
                player.connection.sendCommand("tp " + num(tx) + " " + num(ty) + " " + num(tz));
            }
            case FACE_TARGET -> {
                double tx = dp(b, 0, 0, mc);
                double ty = dp(b, 1, 64, mc);
                double tz = dp(b, 2, 0, mc);
                // Vertical offsets are measured from eye height, so a target at eye level gives
                // pitch 0.
                double dx = tx - player.getX();
                double dy = ty - (player.getY() + player.getEyeHeight());
                double dz = tz - player.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // Yaw comes from atan2(-dx, dz): a target straight east (dx 10, dz 0) gives -90,
                // the same value FACE_EAST sets. Pitch is negative when the target is above the
                // eyes.
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setXRot((float) Math.toDegrees(-Math.atan2(dy, horiz)));
            }
            case HOLD_JUMP -> { holdKey(opts.keyJump, ip(b, 0, 5, mc)); return true; }
            case MOVE_REL -> {
                // forward(+Z local), up(+Y), right(-X local)
                double fwd   = dp(b, 0, 0, mc);
                double up    = dp(b, 1, 0, mc);
                double right = dp(b, 2, 0, mc);
                double yaw   = Math.toRadians(player.getYRot());
                // At yaw 0 this gives nx = -right and nz = fwd. The local amounts are turned into
                // world x and z by the current yaw.
                double nx = -Math.sin(yaw) * fwd - Math.cos(yaw) * right;
                double nz =  Math.cos(yaw) * fwd - Math.sin(yaw) * right;
                Vec3 v = player.getDeltaMovement();
                // Each unit adds 0.1 to the velocity on top of the current motion, so repeated
                // blocks add up.
                player.setDeltaMovement(v.x + nx * 0.1, v.y + up * 0.1, v.z + nz * 0.1);
            }

            case TOGGLE_FULLSCREEN -> {
                try { mc.getWindow().toggleFullScreen(); }
                catch (Exception ignored) {}
            }
            case DISCONNECT -> {
                String msg = sp(b, 0, "Disconnected", mc);
                // Closes the connection with the given text as the disconnect reason; errors are
                // swallowed.
                try { player.connection.getConnection().disconnect(
                        net.minecraft.network.chat.Component.literal(msg)); }
                catch (Exception ignored) {}
            }
            case SWING_HAND -> {
                // Only the exact text "off" uses the off hand; anything else swings the main hand.
                boolean off = sp(b, 0, "main", mc).equals("off");
                player.swing(off ? net.minecraft.world.InteractionHand.OFF_HAND
                                 : net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            case CLOSE_CHAT -> mc.gui.setScreen(null);
            case SEND_TO_TEAM -> {
                String text = sp(b, 0, "", mc);
                // Sent as a teammsg command; empty text sends nothing.
                if (!text.isEmpty()) player.connection.sendCommand("teammsg " + text);
            }
            case TOAST_NOTIF -> {
                String title = sp(b, 0, "Notice", mc);
                String sub   = sp(b, 1, "", mc);
                try {
                    // Shown as a system toast; the subtitle is left out when it is empty.
                    net.minecraft.client.gui.components.toasts.SystemToast.add(
                        mc.gui.toastManager(),
                        net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PACK_LOAD_FAILURE,
                        net.minecraft.network.chat.Component.literal(title),
                        sub.isEmpty() ? null : net.minecraft.network.chat.Component.literal(sub));
                } catch (Exception ignored) {}
            }
            case COPY_VAR -> {
                String from = s(b, 0, "x").trim();
                String to   = s(b, 1, "y").trim();
                // A missing source variable copies "".
                if (!from.isEmpty() && !to.isEmpty()) VARS.put(to, VARS.getOrDefault(from, ""));
            }
            case SWAP_VARS -> {
                String v1 = s(b, 0, "x").trim();
                String v2 = s(b, 1, "y").trim();
                if (!v1.isEmpty() && !v2.isEmpty()) {
                    // Missing variables count as "", so swapping always leaves both names set.
                    String tmp = VARS.getOrDefault(v1, "");
                    VARS.put(v1, VARS.getOrDefault(v2, ""));
                    VARS.put(v2, tmp);
                }
            }
            case READ_PING -> {
                String var = s(b, 0, "ping").trim();
                if (!var.isEmpty()) {
                    // Stores -1 when there is no connection or no player entry. PING_REPORT gives
                    // "0" in that case.
                    int ping = -1;
                    if (mc.getConnection() != null && mc.player != null) {
                        var info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
                        if (info != null) ping = info.getLatency();
                    }
                    VARS.put(var, String.valueOf(ping));
                }
            }
            case READ_IS_FLYING -> putVar(b, 0, String.valueOf(player.getAbilities().flying));
            case READ_VEL_X -> putVar(b, 0, num(player.getDeltaMovement().x));
            case READ_VEL_Y -> putVar(b, 0, num(player.getDeltaMovement().y));
            case READ_VEL_Z -> putVar(b, 0, num(player.getDeltaMovement().z));

            case STRING_FORMAT -> {
                String tmpl = sp(b, 0, "", mc);
                String var  = s(b, 1, "out").trim();
                // sp has already filled in {name} tokens, and this second pass fills in tokens
                // that came from variable values. Example: "{a}" with a="{b}" and b="7" stores
                // "7".
                if (!var.isEmpty()) VARS.put(var, interp(tmpl));
            }
            case POWER_VAR -> {
                String name = s(b, 0, "x").trim();
                if (!name.isEmpty())
                    VARS.put(name, num(Math.pow(parseNum(VARS.getOrDefault(name, "0")), dp(b, 1, 2, mc))));
            }
            case ABS_VAR -> {
                String name = s(b, 0, "x").trim();
                if (!name.isEmpty()) VARS.put(name, num(Math.abs(parseNum(VARS.getOrDefault(name, "0")))));
            }
            case ROUND_VAR -> {
                String name = s(b, 0, "x").trim();
                int digits  = ip(b, 1, 0, mc);
                if (!name.isEmpty()) {
                    double scale = Math.pow(10, digits);
                    double v = parseNum(VARS.getOrDefault(name, "0"));
                    // Example with 2 digits: 3.14159 becomes 314 after scaling and rounding, then
                    // 3.14, which num stores as "3.140" because it keeps 4 significant digits.
                    VARS.put(name, num(Math.round(v * scale) / scale));
                }
            }

            case LIST_SORT -> {
                String list = s(b, 0, "myList").trim();
                String ord  = sp(b, 1, "asc", mc);
                // "asc", and any word the switch does not know, sorts ascending as text. The num-
                // forms sort by number.
                switch (ord) {
                    case "desc"     -> ListStore.sort(list, false);
                    case "num-asc"  -> ListStore.sortNum(list, true);
                    case "num-desc" -> ListStore.sortNum(list, false);
                    default         -> ListStore.sort(list, true);
                }
            }
            case LIST_REVERSE -> ListStore.reverse(s(b, 0, "myList").trim());
            case LIST_SHUFFLE -> ListStore.shuffle(s(b, 0, "myList").trim());
            case LIST_INDEX_OF -> {
                String list  = s(b, 0, "myList").trim();
                String value = sp(b, 1, "", mc);
                String var   = s(b, 2, "i").trim();
                // Stores whatever index ListStore.indexOf reports for the value.
                if (!var.isEmpty()) VARS.put(var, String.valueOf(ListStore.indexOf(list, value)));
            }
            case LIST_COPY -> {
                String from = s(b, 0, "srcList").trim();
                String to   = s(b, 1, "dstList").trim();
                if (!from.isEmpty() && !to.isEmpty()) {
                    // The destination is cleared and then filled item by item in the source's
                    // order.
                    ListStore.clear(to);
                    int len = ListStore.length(from);
                    for (int li = 0; li < len; li++) ListStore.append(to, ListStore.getAt(from, li));
                }
            }

            case MAP_PUT    -> MapStore.put(
                               s(b, 0, "myMap").trim(), sp(b, 1, "", mc), sp(b, 2, "", mc));
            case MAP_GET    -> {
                String mv = s(b, 2, "v").trim();
                if (!mv.isEmpty())
                    VARS.put(mv, MapStore.get(
                        s(b, 0, "myMap").trim(), sp(b, 1, "", mc)));
            }
            case MAP_REMOVE -> MapStore.remove(
                               s(b, 0, "myMap").trim(), sp(b, 1, "", mc));
            case MAP_HAS    -> {
                String mv = s(b, 2, "b").trim();
                if (!mv.isEmpty())
                    VARS.put(mv, String.valueOf(MapStore.has(
                        s(b, 0, "myMap").trim(), sp(b, 1, "", mc))));
            }
            case MAP_KEYS   -> {
                String map = s(b, 0, "myMap").trim();
                String list = s(b, 1, "keys").trim();
                if (!list.isEmpty()) {
                    ListStore.clear(list);
                    // The list is cleared and then gets every key in the order MapStore.keys
                    // gives.
                    MapStore.keys(map).forEach(k -> ListStore.append(list, k));
                }
            }
            case MAP_SIZE   -> {
                String mv = s(b, 1, "n").trim();
                if (!mv.isEmpty())
                    VARS.put(mv, String.valueOf(MapStore.size(s(b, 0, "myMap").trim())));
            }
            case MAP_CLEAR    -> MapStore.clear(s(b, 0, "myMap").trim());
            case MAP_FROM_JSON -> {
                String json = sp(b, 0, "{}", mc);
                String map  = s(b, 1, "myMap").trim();
                if (!map.isEmpty()) {
                    // The map is cleared first. The first pattern takes "key":"text" pairs whose
                    // text has no quote in it, and the second takes bare numbers. Other value
                    // kinds are not copied.
                    MapStore.clear(map);
                    // Parse string values
                    java.util.regex.Matcher km = java.util.regex.Pattern
                        .compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
                    while (km.find()) MapStore.put(map, km.group(1), km.group(2));
                    // Parse numeric values
                    java.util.regex.Matcher kn = java.util.regex.Pattern
                        .compile("\"([^\"]+)\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(json);
                    while (kn.find()) MapStore.put(map, kn.group(1), kn.group(2));
                }
            }
            case MAP_TO_JSON  -> {
                String map = s(b, 0, "myMap").trim();
                String var = s(b, 1, "json").trim();
                if (!var.isEmpty()) {
                    StringBuilder sb = new StringBuilder("{");
                    boolean first = true;
                    for (String k : MapStore.keys(map)) {
                        if (!first) sb.append(",");
                        first = false;
                        String v = MapStore.get(map, k);
                        // Values that look like numbers are written bare and the rest are quoted,
                        // so "5" comes out as 5.
                        boolean isNum = v.matches("-?\\d+(\\.\\d+)?");
                        sb.append("\"").append(k).append("\":").append(isNum ? v : "\"" + v + "\"");
                    }
                    sb.append("}");
                    VARS.put(var, sb.toString());
                }
            }
            case REGEX_FIND_ALL -> {
                String text    = sp(b, 0, "", mc);
                String pattern = sp(b, 1, "\\d+", mc);
                String list    = s(b, 2, "matches").trim();
                if (!list.isEmpty()) {
                    try {
                        // The list is cleared before the pattern is compiled, so an invalid
                        // pattern leaves it empty.
                        ListStore.clear(list);
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(text);
                        while (m.find()) ListStore.append(list, m.group());
                    } catch (Exception ignored) {}
                }
            }
            case STR_CHAR_CODE -> {
                String str = sp(b, 0, "A", mc);
                int idx    = ip(b, 1, 0, mc);
                String var = s(b, 2, "code").trim();
                if (!var.isEmpty() && idx >= 0 && idx < str.length())
                    VARS.put(var, String.valueOf((int) str.charAt(idx)));
            }
            case STR_FROM_CODE -> {
                int code   = ip(b, 0, 65, mc);
                String var = s(b, 1, "ch").trim();
                // The code is cut to 16 bits by the char cast: 65 stores "A".
                if (!var.isEmpty()) VARS.put(var, String.valueOf((char) code));
            }
            case STR_REPEAT -> {
                String text  = sp(b, 0, "ha", mc);
                // A negative count is raised to 0, which gives an empty string.
                int times    = Math.max(0, ip(b, 1, 3, mc));
                String var   = s(b, 2, "out").trim();
                if (!var.isEmpty()) VARS.put(var, text.repeat(times));
            }
            case STR_REVERSE -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty())
                    VARS.put(var, new StringBuilder(sp(b, 0, "", mc)).reverse().toString());
            }
            case STR_PAD_LEFT -> {
                String text = sp(b, 0, "", mc);
                int len     = ip(b, 1, 5, mc);
                String ch   = sp(b, 2, " ", mc);
                String var  = s(b, 3, "out").trim();
                if (!var.isEmpty()) {
                    // Only the first character of the pad text is used, and a text already at
                    // least the length is kept as it is.
                    String pad = ch.isEmpty() ? " " : ch.substring(0, 1);
                    StringBuilder sb = new StringBuilder(text);
                    while (sb.length() < len) sb.insert(0, pad);
                    VARS.put(var, sb.toString());
                }
            }
            case STR_PAD_RIGHT -> {
                String text = sp(b, 0, "", mc);
                int len     = ip(b, 1, 5, mc);
                String ch   = sp(b, 2, " ", mc);
                String var  = s(b, 3, "out").trim();
                if (!var.isEmpty()) {
                    String pad = ch.isEmpty() ? " " : ch.substring(0, 1);
                    StringBuilder sb = new StringBuilder(text);
                    while (sb.length() < len) sb.append(pad);
                    VARS.put(var, sb.toString());
                }
            }

            case MATH_SIN -> {
                String var = s(b, 1, "out").trim();
                // The input is taken in degrees; the cosine and tangent blocks below work the same
                // way.
                if (!var.isEmpty())
                    VARS.put(var, num(Math.sin(Math.toRadians(dp(b, 0, 0, mc)))));
            }
            case MATH_COS -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty())
                    VARS.put(var, num(Math.cos(Math.toRadians(dp(b, 0, 0, mc)))));
            }
            case MATH_TAN -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty())
                    VARS.put(var, num(Math.tan(Math.toRadians(dp(b, 0, 0, mc)))));
            }
            case MATH_LOG -> {
                double base = dp(b, 1, 10, mc);
                double val  = dp(b, 0, 100, mc);
                String var  = s(b, 2, "out").trim();
                // Change of base: log of 100 in base 10 gives 2.
                if (!var.isEmpty())
                    VARS.put(var, num(Math.log(val) / Math.log(base)));
            }
            case MATH_POW -> {
                String var = s(b, 2, "out").trim();
                if (!var.isEmpty())
                    VARS.put(var, num(Math.pow(dp(b, 0, 2, mc), dp(b, 1, 8, mc))));
            }
            case MATH_ABS -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty()) VARS.put(var, num(Math.abs(dp(b, 0, 0, mc))));
            }
            case MATH_FLOOR -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty()) VARS.put(var, num(Math.floor(dp(b, 0, 0, mc))));
            }
            case MATH_CEIL -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty()) VARS.put(var, num(Math.ceil(dp(b, 0, 0, mc))));
            }
            case MATH_ROUND -> {
                // The scale is a power of ten, so 2 digits rounds to hundredths.
                double scale = Math.pow(10, ip(b, 1, 0, mc));
                String var   = s(b, 2, "out").trim();
                if (!var.isEmpty())
                    VARS.put(var, num(Math.round(dp(b, 0, 0, mc) * scale) / scale));
            }
            case MATH_SQRT -> {
                String var = s(b, 1, "out").trim();
                if (!var.isEmpty()) VARS.put(var, num(Math.sqrt(dp(b, 0, 0, mc))));
            }

            case JAVA_CODE -> {
                String codeB64  = s(b, 0, "").trim();
                String resultVar = s(b, 1, "out").trim();
                // break leaves the switch, so a block without code does nothing and the script
                // goes on.
                if (codeB64.isEmpty()) break;
                // Decode the base64 source code; fall back to the raw text
                String code;
                try {
                    // Text that is not valid Base64 is run as written.
                    code = new String(java.util.Base64.getDecoder().decode(codeB64),
                            java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception ignored) { code = codeB64; }
                // Run asynchronously; the future is resolved in tick() like HTTP blocks
                final String finalCode = code;
                // Snapshot VARS for the async runner; what the run puts into it (its _out entries)
                // reaches VARS when tick() resolves the future
                final java.util.Map<String, String> snap = new java.util.LinkedHashMap<>(VARS), before = new java.util.HashMap<>(VARS);
                // The code runs on a background thread through supplyAsync. The future sits in the
                // HTTP slot, so tick collects it the same way and also sets _http_response to the
                // result and _http_status to "".
                cur.pendingHttp = CompletableFuture.supplyAsync(() -> {
                    String r = JavaCodeRunner.run(finalCode, snap);
                    // Pairs whose key and value are unchanged are removed, leaving only new or
                    // changed ones. Example: before {a=1, b=2}; the run sets b=3 and c=4; snap
                    // ends as {b=3, c=4}. Variables the run deleted are not deleted from VARS.
                    snap.entrySet().removeAll(before.entrySet());
                    return new String[]{ r, "" }; });
                // The result string is stored under this name when the future completes, if the
                // name is not blank.
                cur.pendingHttpBodyVar = resultVar;
                cur.pendingOut = snap;
                // The execution waits until tick sees the future done.
                return true;
            }

            case PARTICLE_RING -> {
                String type = sp(b, 0, "flame", mc);
                double cx = dp(b,1,0,mc), cy = dp(b,2,64,mc), cz = dp(b,3,0,mc);
                double radius = dp(b, 4, 3, mc);
                int cnt = ip(b, 5, 20, mc);
                if (mc.level != null) {
                    net.minecraft.core.particles.ParticleOptions pt = resolveParticle(type);
                    if (pt != null)
                        for (int i = 0; i < cnt; i++) {
                            // Points are evenly spaced around the circle at height cy: a count of
                            // 4 puts them at 0, 90, 180 and 270 degrees. A count of 0 draws
                            // nothing.
                            double ang = 2 * Math.PI * i / cnt;
                            mc.level.addParticle(pt,
                                cx + Math.cos(ang) * radius, cy, cz + Math.sin(ang) * radius,
                                0, 0, 0);
                        }
                }
            }

            // Block types without a case here do nothing and do not pause.
            default -> {}
        }
        // false tells tick to go on with the next block in the same tick.
        return false;
    }

    // -----------------------------------------------------------------------
    // Particle type resolver
    // -----------------------------------------------------------------------
    private static net.minecraft.core.particles.ParticleOptions resolveParticle(String name) {
        // Names are lowercased and trimmed, so " Flame " matches "flame". Any unknown name gives
        // flame.
        return switch (name.toLowerCase().trim()) {
            case "flame"     -> net.minecraft.core.particles.ParticleTypes.FLAME;
            case "smoke"     -> net.minecraft.core.particles.ParticleTypes.SMOKE;
            case "heart"     -> net.minecraft.core.particles.ParticleTypes.HEART;
            case "note"      -> net.minecraft.core.particles.ParticleTypes.NOTE;
            case "portal"    -> net.minecraft.core.particles.ParticleTypes.PORTAL;
            case "explosion" -> net.minecraft.core.particles.ParticleTypes.EXPLOSION;
            case "firework"  -> net.minecraft.core.particles.ParticleTypes.FIREWORK;
            case "star"      -> net.minecraft.core.particles.ParticleTypes.END_ROD;
            case "crit"      -> net.minecraft.core.particles.ParticleTypes.CRIT;
            case "magic"     -> net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT;
            case "cloud"     -> net.minecraft.core.particles.ParticleTypes.CLOUD;
            case "bubble"    -> net.minecraft.core.particles.ParticleTypes.BUBBLE;
            case "splash"    -> net.minecraft.core.particles.ParticleTypes.SPLASH;
            case "lava"      -> net.minecraft.core.particles.ParticleTypes.DRIPPING_LAVA;
            case "ash"       -> net.minecraft.core.particles.ParticleTypes.ASH;
            case "soul"      -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case "snowflake" -> net.minecraft.core.particles.ParticleTypes.SNOWFLAKE;
            case "cherry"    -> net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES;
            default          -> net.minecraft.core.particles.ParticleTypes.FLAME;
        };
    }

    // -----------------------------------------------------------------------
    // Reporter evaluation
    // -----------------------------------------------------------------------
    private String evalReporter(ReporterBlock rb, Minecraft mc) {
        // Every reporter gives "0" when there is no player.
        LocalPlayer player = mc.player;
        if (player == null) return "0";
        return switch (rb.type) {

            // rsp has filled in the name once, and it is filled in again, so a name such as
            // "{prefix}_x" can pick the variable at run time. An unset variable reads "0".
            case VAR_REPORT         -> VARS.getOrDefault(interp(rsp(rb, 0, "", mc)).trim(), "0");
            case HEALTH_REPORT      -> num(player.getHealth());
            case MAX_HEALTH_REPORT  -> num(player.getMaxHealth());
            case XP_REPORT          -> String.valueOf(player.experienceLevel);
            case FOOD_REPORT        -> String.valueOf(player.getFoodData().getFoodLevel());
            case POS_X_REPORT       -> num(player.getX());
            case POS_Y_REPORT       -> num(player.getY());
            case POS_Z_REPORT       -> num(player.getZ());
            case YAW_REPORT         -> num(player.getYRot());
            case PITCH_REPORT       -> num(player.getXRot());

            // rdn reads non-numeric input as 0, so "abc" + 2 gives "2".
            case ADD_REPORT -> num(rdn(rb,0,mc) + rdn(rb,1,mc));
            case SUB_REPORT -> num(rdn(rb,0,mc) - rdn(rb,1,mc));
            case MUL_REPORT -> num(rdn(rb,0,mc) * rdn(rb,1,mc));
            case DIV_REPORT -> {
                // A zero divisor gives "0" instead of infinity or NaN; MOD_REPORT does the same.
                double d = rdn(rb,1,mc); yield d == 0 ? "0" : num(rdn(rb,0,mc) / d); }
            case MOD_REPORT -> {
                double d = rdn(rb,1,mc); yield d == 0 ? "0" : num(rdn(rb,0,mc) % d); }
            case POW_REPORT  -> num(Math.pow(rdn(rb,0,mc), rdn(rb,1,mc)));
            // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2. The result is printed as
            // a whole number without num.
            case ROUND_REPORT -> String.valueOf(Math.round(rdn(rb,0,mc)));
            case ABS_REPORT  -> num(Math.abs(rdn(rb,0,mc)));
            case SQRT_REPORT -> num(Math.sqrt(rdn(rb,0,mc)));
            case MIN_REPORT  -> num(Math.min(rdn(rb,0,mc), rdn(rb,1,mc)));
            case MAX_REPORT  -> num(Math.max(rdn(rb,0,mc), rdn(rb,1,mc)));
            // Gives a number from the first value up to, but not including, the second, without
            // rounding.
            case RANDOM_REPORT -> num(rdn(rb,0,mc) + Math.random() * (rdn(rb,1,mc) - rdn(rb,0,mc)));

            case JOIN_REPORT     -> rsp(rb,0,"",mc) + rsp(rb,1,"",mc);
            case LENGTH_REPORT   -> String.valueOf(rsp(rb,0,"",mc).length());
            case NAME_REPORT     -> player.getName().getString();
            case LAST_CHAT_REPORT -> VARS.getOrDefault("_chat", "");
            case ARMOR_REPORT    -> String.valueOf(player.getArmorValue());
            case HOTBAR_REPORT   -> String.valueOf(player.getInventory().getSelectedSlot() + 1);
            case TIME_REPORT     -> mc.level != null
                                 ? String.valueOf(mc.level.getOverworldClockTime() % 24000) : "0";

            case UPPER_REPORT    -> rsp(rb,0,"",mc).toUpperCase();
            case LOWER_REPORT    -> rsp(rb,0,"",mc).toLowerCase();
            case TRIM_REPORT     -> rsp(rb,0,"",mc).trim();
            case CONTAINS_REPORT -> String.valueOf(rsp(rb,0,"",mc).contains(rsp(rb,1,"",mc)));
            case REPLACE_REPORT  -> rsp(rb,0,"",mc).replace(rsp(rb,1,"",mc), rsp(rb,2,"",mc));
            case SUBSTR_REPORT   -> {
                // Start is clamped into the text, and a negative length gives "". Example: "hello"
                // from 1 with length 3 gives "ell", and a start of 10 gives "".
                String src = rsp(rb,0,"",mc);
                int    start = (int) rdn(rb,1,mc);
                int    len   = (int) rdn(rb,2,mc);
                start = Math.max(0, Math.min(start, src.length()));
                int end = Math.min(src.length(), start + Math.max(0, len));
                yield src.substring(start, end);
            }
            case INTERP_REPORT -> interp(rsp(rb,0,"",mc));

            case ON_GROUND_REPORT  -> String.valueOf(player.onGround());
            case SNEAKING_REPORT   -> String.valueOf(player.isCrouching());
            case SPRINTING_REPORT  -> String.valueOf(player.isSprinting());
            case IN_WATER_REPORT   -> String.valueOf(player.isInWater());
            // Reports the current frames-per-second count.
            case FPS_REPORT        -> String.valueOf(mc.getFps());
            case BIOME_REPORT      -> {
                if (mc.level == null) { yield "unknown"; }
                var bh = mc.level.getBiome(player.blockPosition());
                var key = bh.unwrapKey();
                // Uses the same short-name rule as READ_BIOME.
                yield key.isPresent() ? biomeShortName(key.get().toString()) : "unknown";
            }
            case HELD_ITEM_REPORT   -> player.getMainHandItem().getHoverName().getString();
            case SERVER_REPORT      -> { var sv = mc.getCurrentServer();
                                         yield sv != null ? sv.ip : "singleplayer"; }
            case PING_REPORT        -> { var conn = mc.getConnection();
                                         // Gives "0" when no connection or player entry exists,
                                         // unlike READ_PING's -1.
                                         yield conn != null && conn.getPlayerInfo(player.getUUID()) != null
                                             ? String.valueOf(conn.getPlayerInfo(player.getUUID()).getLatency())
                                             : "0"; }
            case LOOKING_AT_REPORT  -> {
                HitResult hit = mc.hitResult;
                if (hit instanceof BlockHitResult bhr && mc.level != null) {
                    var state = mc.level.getBlockState(bhr.getBlockPos());
                    yield net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(state.getBlock()).getPath();
                }
                // Entity hits and misses report "air".
                yield "air";
            }
            case FACING_REPORT      -> player.getDirection().getName();
            case UI_TIMER_REPORT    -> num(UIOverlay.timerSeconds(rsp(rb, 0, "tmr", mc)));
            case BOSS_BAR_PROGRESS_REPORT -> {
                var el = UIOverlay.getElement(rsp(rb, 0, "bar1", mc));
                // Gives "0" when no element has that id.
                yield el != null ? num(el.progress) : "0";
            }

            // Floor and ceil are printed as whole numbers through a long cast, so 2.7 floors to
            // "2".
            case FLOOR_REPORT   -> String.valueOf((long) Math.floor(rdn(rb,0,mc)));
            case CEIL_REPORT    -> String.valueOf((long) Math.ceil(rdn(rb,0,mc)));
            // The parameter order is value, min and max. When the bounds are swapped, min wins.
            case CLAMP_REPORT   -> num(Math.max(rdn(rb,1,mc), Math.min(rdn(rb,2,mc), rdn(rb,0,mc))));
            case LERP_REPORT    -> num(rdn(rb,0,mc) + (rdn(rb,1,mc)-rdn(rb,0,mc)) * rdn(rb,2,mc));
            case FORMAT_NUM_REPORT -> {
                // Digits are clamped to 0–10, and Locale.ROOT keeps a dot as the decimal mark:
                // 3.14159 with 2 digits gives "3.14".
                int digits = Math.max(0, Math.min((int) rdn(rb,1,mc), 10));
                yield String.format(java.util.Locale.ROOT, "%." + digits + "f", rdn(rb,0,mc));
            }
            case INDEX_OF_REPORT  -> String.valueOf(rsp(rb,0,"",mc).indexOf(rsp(rb,1,"",mc)));
            case CHAR_AT_REPORT   -> {
                String str = rsp(rb,0,"",mc); int idx = (int) rdn(rb,1,mc);
                // An index outside the text gives "".
                yield (idx >= 0 && idx < str.length()) ? String.valueOf(str.charAt(idx)) : "";
            }
            case SPLIT_GET_REPORT -> {
                // Splits on the literal separator and keeps trailing empty parts. An index outside
                // the parts gives "".
                String[] parts = rsp(rb,0,"",mc).split(java.util.regex.Pattern.quote(rsp(rb,1,",",mc)), -1);
                int idx = (int) rdn(rb,2,mc);
                yield (idx >= 0 && idx < parts.length) ? parts[idx] : "";
            }

            case SCREEN_W_REPORT   -> String.valueOf(mc.getWindow().getGuiScaledWidth());
            case SCREEN_H_REPORT   -> String.valueOf(mc.getWindow().getGuiScaledHeight());
            case GAMEMODE_REPORT   -> {
                var gm = mc.gameMode != null ? mc.gameMode.getPlayerMode() : null;
                yield gm != null ? gm.getName() : "survival";
            }
            // Reports "overworld" when there is no level.
            case DIMENSION_REPORT  -> mc.level != null
                ? mc.level.dimension().identifier().getPath() : "overworld";
            case SATURATION_REPORT -> num(player.getFoodData().getSaturationLevel());
            case OFFHAND_REPORT    -> player.getOffhandItem().getHoverName().getString();

            case SIN_REPORT   -> num(Math.sin(Math.toRadians(rdn(rb,0,mc))));
            case COS_REPORT   -> num(Math.cos(Math.toRadians(rdn(rb,0,mc))));
            case TAN_REPORT   -> num(Math.tan(Math.toRadians(rdn(rb,0,mc))));
            // The angle is given in degrees, with the first value as y and the second as x, as in
            // atan2.
            case ATAN2_REPORT -> num(Math.toDegrees(Math.atan2(rdn(rb,0,mc), rdn(rb,1,mc))));
            case DIST3D_REPORT -> {
                double dx=rdn(rb,0,mc), dy=rdn(rb,1,mc), dz=rdn(rb,2,mc);
                // Length of the vector given by the three values, not a distance from the player.
                yield num(Math.sqrt(dx*dx+dy*dy+dz*dz));
            }

            case TERNARY_REPORT -> {
                // Parameter 0 is a variable name, not a value. An unset variable reads "0".
                String varVal = VARS.getOrDefault(rsp(rb,0,"",mc).trim(), "0");
                String op     = rsp(rb,1,"==",mc).trim();
                String rhs    = rsp(rb,2,"0",mc).trim();
                boolean result;
                try {
                    double l = Double.parseDouble(varVal);
                    double r = Double.parseDouble(rhs);
                    // Both sides are numeric here. An unknown operator falls back to comparing the
                    // raw texts.
                    result = switch (op) {
                        case "=="   -> l == r;
                        case ">"    -> l > r;
                        case "<"    -> l < r;
                        case ">="   -> l >= r;
                        case "<="   -> l <= r;
                        case "!="   -> l != r;
                        default     -> varVal.equals(rhs);
                    };
                } catch (NumberFormatException e) {
                    // At least one side is not a number. Unknown operators give false here, and
                    // "!contains" is not supported.
                    result = switch (op) {
                        case "=="       -> varVal.equals(rhs);
                        case "!="       -> !varVal.equals(rhs);
                        case "contains" -> varVal.contains(rhs);
                        case "starts"   -> varVal.startsWith(rhs);
                        case "ends"     -> varVal.endsWith(rhs);
                        default         -> false;
                    };
                }
                // The yes and no results are worked out only after the choice, so only one of them
                // is evaluated.
                yield result ? rsp(rb,3,"yes",mc) : rsp(rb,4,"no",mc);
            }

            case IS_NUMBER_REPORT -> {
                // Double.parseDouble also takes forms like "1e3", "NaN" and "Infinity", so those
                // report true.
                try { Double.parseDouble(rsp(rb,0,"",mc).trim()); yield "true"; }
                catch (NumberFormatException e) { yield "false"; }
            }
            case TO_NUMBER_REPORT -> {
                try { yield num(Double.parseDouble(rsp(rb,0,"0",mc).trim())); }
                catch (NumberFormatException e) { yield "0"; }
            }
            case PAD_LEFT_REPORT -> {
                // Pads with the first character of the pad text, repeated until the length is
                // reached.
                String s = rsp(rb,0,"",mc); int len = (int) rdn(rb,1,mc);
                String c = rsp(rb,2," ",mc);
                String pad = c.isEmpty() ? " " : c.substring(0,1);
                while (s.length() < len) s = pad + s;
                yield s;
            }
            case PAD_RIGHT_REPORT -> {
                String s = rsp(rb,0,"",mc); int len = (int) rdn(rb,1,mc);
                String c = rsp(rb,2," ",mc);
                String pad = c.isEmpty() ? " " : c.substring(0,1);
                while (s.length() < len) s = s + pad;
                yield s;
            }
            case REPEAT_STR_REPORT -> {
                String s = rsp(rb,0,"",mc);
                // The count is clamped to 0–1000.
                int times = Math.max(0, Math.min((int) rdn(rb,1,mc), 1000));
                yield s.repeat(times);
            }
            case SPLIT_COUNT_REPORT -> {
                String[] parts = rsp(rb,0,"",mc).split(java.util.regex.Pattern.quote(rsp(rb,1,",",mc)), -1);
                // An empty text still gives one part, so the count is 1.
                yield String.valueOf(parts.length);
            }
            case STARTS_WITH_REPORT -> String.valueOf(rsp(rb,0,"",mc).startsWith(rsp(rb,1,"",mc)));
            case ENDS_WITH_REPORT   -> String.valueOf(rsp(rb,0,"",mc).endsWith(rsp(rb,1,"",mc)));

            // Formatted in the JVM's default time zone.
            case REAL_TIME_REPORT -> new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
            case DATE_REPORT      -> new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

            case INV_COUNT_REPORT -> {
                String item = rsp(rb,0,"diamond",mc).toLowerCase();
                int count = 0;
                var inv = player.getInventory();
                for (int si = 0; si < inv.getContainerSize(); si++) {
                    net.minecraft.world.item.ItemStack stk = inv.getItem(si);
                    if (stk.isEmpty()) continue;
                    String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stk.getItem()).getPath();
                    if (id.equals(item)) count += stk.getCount();
                }
                yield String.valueOf(count);
            }
            case INV_SLOT_REPORT -> {
                // The slot is a raw container index from 0; an index out of range or an empty slot
                // reports "air".
                int slot = (int) rdn(rb,0,mc);
                var inv = player.getInventory();
                if (slot >= 0 && slot < inv.getContainerSize()) {
                    net.minecraft.world.item.ItemStack stk = inv.getItem(slot);
                    if (!stk.isEmpty()) yield net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stk.getItem()).getPath();
                }
                yield "air";
            }
            case INV_HAS_REPORT -> {
                String item = rsp(rb,0,"diamond",mc).toLowerCase();
                var inv = player.getInventory();
                boolean found = false;
                for (int si = 0; si < inv.getContainerSize() && !found; si++) {
                    net.minecraft.world.item.ItemStack stk = inv.getItem(si);
                    if (stk.isEmpty()) continue;
                    String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stk.getItem()).getPath();
                    if (id.equals(item)) found = true;
                }
                yield String.valueOf(found);
            }
            case NEARBY_COUNT_REPORT -> {
                if (mc.level == null) { yield  "0"; }
                // The range is parameter 0 here, while READ_NEARBY_COUNT uses parameter 1. It is
                // counted in a box.
                double range = rdn(rb,0,mc);
                yield String.valueOf(mc.level.getEntities(player, player.getBoundingBox().inflate(range)).size());
            }
            case IS_RAINING_REPORT -> String.valueOf(mc.level != null && mc.level.isRaining());
            case BLOCK_BELOW_REPORT -> {
                if (mc.level == null) { yield  "air"; }
                var state = mc.level.getBlockState(player.blockPosition().below());
                yield net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            }
            case LIGHT_LEVEL_REPORT -> mc.level != null
                ? String.valueOf(mc.level.getMaxLocalRawBrightness(player.blockPosition())) : "0";
            case BLOCK_AT_REPORT -> {
                if (mc.level == null) { yield  "air"; }
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(
                    (int) Math.floor(rdn(rb,0,mc)), (int) Math.floor(rdn(rb,1,mc)), (int) Math.floor(rdn(rb,2,mc)));
                var state = mc.level.getBlockState(pos);
                yield net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            }
            // List names here are filled with {name} values, as in the list blocks.
            case LIST_GET_REPORT      -> ListStore.getAt(rsp(rb,0,"myList",mc), (int) rdn(rb,1,mc));
            case LIST_LENGTH_REPORT   -> String.valueOf(ListStore.length(rsp(rb,0,"myList",mc)));
            case LIST_CONTAINS_REPORT -> String.valueOf(ListStore.contains(rsp(rb,0,"myList",mc), rsp(rb,1,"",mc)));

            case ARG_REPORT -> {
                int idx = (int) rdn(rb, 0, mc);
                // Reads only the top argument entry of the running execution. Outside a call, when
                // cur is null, or for an index out of range it gives "0".
                String[] args = cur != null ? cur.funcArgStack.peek() : null;
                yield args != null && idx >= 0 && idx < args.length ? args[idx] : "0";
            }
            // Reports the value the last RETURN_VAL stored, or "0" if none has run.
            case CALL_FUNC_RESULT -> VARS.getOrDefault("_return_value", "0");

            // ── Player reporters ───────────────────────────────────────────────
            case VEL_X_REPORT      -> num(player.getDeltaMovement().x);
            case VEL_Y_REPORT      -> num(player.getDeltaMovement().y);
            case VEL_Z_REPORT      -> num(player.getDeltaMovement().z);
            case IS_FLYING_REPORT  -> String.valueOf(player.getAbilities().flying);
            // Reports whether the player is in lava.
            case IS_IN_LAVA_REPORT -> String.valueOf(player.isInLava());
            case ON_LADDER_REPORT  -> String.valueOf(player.onClimbable());
            case HAS_EFFECT_REPORT -> {
                // Compares the effect's registry path with the lowercased name, e.g. "speed".
                String eName = rsp(rb, 0, "speed", mc).toLowerCase().trim();
                try {
                    var fx = player.getActiveEffects();
                    boolean found = false;
                    for (var inst : fx) {
                        var key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                                .getKey(inst.getEffect().value());
                        if (key != null && key.getPath().equals(eName)) { found = true; break; }
                    }
                    yield String.valueOf(found);
                } catch (Exception ignored) { yield "false"; }
            }
            case EFFECT_LEVEL_REPORT -> {
                String eName = rsp(rb, 0, "speed", mc).toLowerCase().trim();
                try {
                    for (var inst : player.getActiveEffects()) {
                        var key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                                .getKey(inst.getEffect().value());
                        if (key != null && key.getPath().equals(eName))
                            yield String.valueOf(inst.getAmplifier());
                    }
                } catch (Exception ignored) {}
                // The amplifier counts from 0, so -1 means the effect is not active.
                yield "-1";
            }

            // ── World reporters ────────────────────────────────────────────────
            case MOON_PHASE_REPORT -> mc.level != null
                ? String.valueOf((int)(mc.level.getOverworldClockTime() / 24000 % 8)) : "0";
            // Thunder is checked before rain, so a thundering level reports "thunder".
            case WEATHER_REPORT -> mc.level == null ? "clear"
                : mc.level.isThundering() ? "thunder"
                : mc.level.isRaining()    ? "rain"
                : "clear";

            case DIST_TO_REPORT -> {
                // Straight-line distance from the player's feet to the point.
                double dx = player.getX() - rdn(rb, 0, mc);
                double dy = player.getY() - rdn(rb, 1, mc);
                double dz = player.getZ() - rdn(rb, 2, mc);
                yield num(Math.sqrt(dx * dx + dy * dy + dz * dz));
            }

            // ── Regex reporters ───────────────────────────────────────────────
            case REGEX_TEST_REPORT -> {
                // matches needs the whole text to match: "a1" against \d+ gives false. An invalid
                // pattern gives "false".
                String src     = rsp(rb, 0, "", mc);
                String pattern = rsp(rb, 1, "\\d+", mc);
                try { yield String.valueOf(src.matches(pattern)); }
                catch (Exception ignored) { yield "false"; }
            }
            case REGEX_MATCH_REPORT -> {
                String src     = rsp(rb, 0, "", mc);
                String pattern = rsp(rb, 1, "(\\d+)", mc);
                // A group number the pattern does not have, or no match, gives "".
                int    group   = Math.max(0, (int) rdn(rb, 2, mc));
                try {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(src);
                    yield m.find() ? m.group(group) : "";
                } catch (Exception ignored) { yield ""; }
            }

            // ── JSON reporter ─────────────────────────────────────────────────
            case JSON_GET_REPORT -> {
                // Like jsonGetKey, but it only returns quoted strings, numbers, true, false and
                // null, not nested objects or arrays.
                String json = rsp(rb, 0, "{}", mc).trim();
                String key  = rsp(rb, 1, "name", mc).trim();
                try {
                    String escaped = java.util.regex.Pattern.quote("\"" + key + "\"");
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                        escaped + "\\s*:\\s*(?:\"([^\"]*)\"|([\\d.\\-]+)|(true|false|null))"
                    ).matcher(json);
                    if (m.find()) {
                        for (int gi = 1; gi <= m.groupCount(); gi++)
                            if (m.group(gi) != null) yield m.group(gi);
                    }
                } catch (Exception ignored) {}
                yield "";
            }

            // ── Bitwise reporters ─────────────────────────────────────────────
            case BIT_AND_REPORT -> String.valueOf((long) rdn(rb, 0, mc) & (long) rdn(rb, 1, mc));
            case BIT_OR_REPORT  -> String.valueOf((long) rdn(rb, 0, mc) | (long) rdn(rb, 1, mc));
            case BIT_XOR_REPORT -> String.valueOf((long) rdn(rb, 0, mc) ^ (long) rdn(rb, 1, mc));
            case BIT_NOT_REPORT -> String.valueOf(~(long) rdn(rb, 0, mc));
            case BIT_SHL_REPORT -> String.valueOf((long) rdn(rb, 0, mc) << (int) rdn(rb, 1, mc));
            case BIT_SHR_REPORT -> String.valueOf((long) rdn(rb, 0, mc) >> (int) rdn(rb, 1, mc));

            // ── Math extension ────────────────────────────────────────────────
            case LOG_REPORT -> {
                // A base of 0 or less gives "0". The value is turned into a log through the change
                // of base.
                double v = rdn(rb, 0, mc), base = rdn(rb, 1, mc);
                yield base <= 0 ? "0" : num(Math.log(v) / Math.log(base));
            }
            case EXP_REPORT  -> num(Math.exp(rdn(rb, 0, mc)));
            case SIGN_REPORT -> {
                double v = rdn(rb, 0, mc);
                // Reports "1", "-1" or "0" as whole-number text.
                yield v > 0 ? "1" : v < 0 ? "-1" : "0";
            }

            // ── Misc reporters ────────────────────────────────────────────────
            case REVERSE_STR_REPORT -> new StringBuilder(rsp(rb, 0, "", mc)).reverse().toString();
            case CLIPBOARD_REPORT -> {
                try { yield mc.keyboardHandler.getClipboard(); }
                catch (Exception ignored) { yield ""; }
            }
            // Map names are trimmed here, as in the map blocks.
            case MAP_GET_REPORT     -> MapStore.get(rsp(rb,0,"myMap",mc).trim(), rsp(rb,1,"k",mc));
            case MAP_HAS_REPORT     -> String.valueOf(MapStore.has(rsp(rb,0,"myMap",mc).trim(), rsp(rb,1,"k",mc)));
            case LIST_INDEX_REPORT  -> String.valueOf(ListStore.indexOf(rsp(rb,0,"myList",mc).trim(), rsp(rb,1,"item",mc)));
            default -> "0";
        };
    }

    /** Evaluate sub-reporter in param i if present, else interpolate literal string. */
    private String rsp(ReporterBlock rb, int i, String def, Minecraft mc) {
        // A nested reporter in this slot wins over the literal text. Only the literal, or the
        // default when the slot is blank, is filled with {name} values.
        if (rb.paramReporters != null && i < rb.paramReporters.length && rb.paramReporters[i] != null)
            return evalReporter(rb.paramReporters[i], mc);
        return interp(rp(rb, i, def));
    }

    private double rdn(ReporterBlock rb, int i, Minecraft mc) {
        // Non-numeric text counts as 0, unlike dp, which falls back to the block's default.
        try { return Double.parseDouble(rsp(rb, i, "0", mc).trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    private static String rp(ReporterBlock rb, int i, String def) {
        // A missing or blank parameter gives the default.
        return i < rb.params.length && !rb.params[i].isBlank() ? rb.params[i] : def;
    }

    // -----------------------------------------------------------------------
    // Block parameter helpers
    // -----------------------------------------------------------------------
    /** Evaluate sub-reporter in block param i if present, else interpolate the literal (or default). */
    private String sp(CanvasBlock b, int i, String def, Minecraft mc) {
        // Like rsp, for block parameters: a nested reporter wins; otherwise the literal, or the
        // default when blank, goes through interp.
        if (b.paramReporters != null && i < b.paramReporters.length && b.paramReporters[i] != null)
            return evalReporter(b.paramReporters[i], mc);
        String raw = i < b.params.length && !b.params[i].isBlank() ? b.params[i] : def;
        return interp(raw);
    }

    private double dp(CanvasBlock b, int i, double def, Minecraft mc) {
        // The default travels as text, such as "20.0", so it is filled in and parsed like any
        // other value.
        String v = sp(b, i, String.valueOf(def), mc);
        // Text that is not a number falls back to the block's default: "abc" with default 20 gives
        // 20.
        try { return Double.parseDouble(v.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    private int ip(CanvasBlock b, int i, int def, Minecraft mc) {
        String v = sp(b, i, String.valueOf(def), mc);
        // Only whole numbers parse: "2.5" falls back to the default instead of being truncated.
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    // -----------------------------------------------------------------------
    // Condition check
    // -----------------------------------------------------------------------
    private boolean cond(CanvasBlock b, Minecraft mc) {
        // The variable name and the operator are literal, while the right side is filled with
        // {name} values. An unset variable reads "0".
        String varVal = VARS.getOrDefault(s(b, 0, "").trim(), "0");
        String op     = s(b, 1, "==").trim();
        String rhs    = sp(b, 2, "0", mc).trim();
        try {
            // When both sides parse, they are compared as numbers: "10" > "9" is true, where a
            // text comparison would order them the other way. An unknown operator gives false.
            double l = Double.parseDouble(varVal), r = Double.parseDouble(rhs);
            return switch (op) {
                case ">"   -> l > r;
                case "<"   -> l < r;
                case ">="  -> l >= r;
                case "<="  -> l <= r;
                case "!="  -> l != r;
                case "=="  -> l == r;
                default    -> false;
            };
        } catch (NumberFormatException e) {
            // Text operators are used only when a side is not numeric, so "contains" on two
            // numbers gives false.
            return switch (op) {
                case "=="        -> varVal.equals(rhs);
                case "!="        -> !varVal.equals(rhs);
                case "contains"  -> varVal.contains(rhs);
                case "!contains" -> !varVal.contains(rhs);
                case "starts"    -> varVal.startsWith(rhs);
                case "ends"      -> varVal.endsWith(rhs);
                default          -> false;
            };
        }
    }

    // -----------------------------------------------------------------------
    // Block scan helpers
    // -----------------------------------------------------------------------
    private record IfScan(int pos, boolean isElse) {}

    /**
     * The scan starts after the IF at depth 1, and nested IFs raise the depth. Example: IF A IF B
     * END_IF ELSE C END_IF stops at the ELSE. With no match it returns the list size, which ends
     * the execution.
     */
    private IfScan scanIf(int from) {
        int depth = 1;
        for (int i = from; i < cur.current.size(); i++) {
            BlockType t = cur.current.get(i).type;
            if (t == BlockType.IF || t == BlockType.IF_ELSE) depth++;
            if (t == BlockType.END_IF) { if (--depth == 0) return new IfScan(i, false); }
            if (t == BlockType.ELSE && depth == 1) return new IfScan(i, true);
        }
        return new IfScan(cur.current.size(), false);
    }

    /** Find CATCH_MARK matching a TRY starting at 'from' (pc after TRY). */
    private int findCatchMark(int from) {
        // Nested TRYs raise the depth and END_TRY_MARKs lower it. A CATCH_MARK counts only at
        // depth 1. A TRY with no CATCH_MARK matches its END_TRY_MARK.
        int depth = 1;
        for (int i = from; i < cur.current.size(); i++) {
            BlockType t = cur.current.get(i).type;
            if (t == BlockType.TRY)         depth++;
            if (t == BlockType.END_TRY_MARK) { if (--depth == 0) return i; }
            if (t == BlockType.CATCH_MARK && depth == 1) return i;
        }
        return cur.current.size();
    }

    /** Find END_TRY_MARK after CATCH_MARK at 'from' (pc after CATCH_MARK). */
    private int findEndTryMark(int from) {
        // The scan starts after a CATCH_MARK, so the CATCH_MARK of a try nested in the catch body
        // opens a level and that try's END_TRY_MARK closes it.
        int depth = 1;
        for (int i = from; i < cur.current.size(); i++) {
            BlockType t = cur.current.get(i).type;
            if (t == BlockType.CATCH_MARK)   depth++;
            if (t == BlockType.END_TRY_MARK) { if (--depth == 0) return i; }
        }
        return cur.current.size();
    }

    /** Returns the pc of the END_FUNC that closes the function body containing 'from'. */
    private int findReturnEndFunc(int from) {
        // Calls that ended took their blocks out, so the first END_FUNC closes the running call.
        for (int i = from; i < cur.current.size(); i++) {
            // No depth is counted: the nearest END_FUNC ahead is taken.
            if (cur.current.get(i).type == BlockType.END_FUNC) return i;
        }
        return cur.current.size();
    }

    private int findNearestLoopEnd(int from) {
        // Any loop head opens a level and any loop end closes one, whatever their kinds, so only
        // the nesting counts.
        int depth = 1;
        for (int i = from; i < cur.current.size(); i++) {
            BlockType t = cur.current.get(i).type;
            if (t == BlockType.WHILE || t == BlockType.FOREVER || t == BlockType.FOR_EACH) depth++;
            if (t == BlockType.END_WHILE || t == BlockType.END_FOREVER || t == BlockType.END_FOR_EACH) {
                if (--depth == 0) return i;
            }
        }
        return cur.current.size();
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------
    /**
     * Interpolate {varName} tokens in a string with current variable values.
     * Unknown variables become "?"; JSON braces ({} or {"key": ...}) stay as written.
     * Called by sp() and rsp() on literal params.
     */
    public static String interp(String text) {
        // Text without "{" comes back as it is, and null comes back as null.
        if (text == null || !text.contains("{")) return text;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '{') {
                // Example: "Hi {name}!" with name=Ann gives "Hi Ann!", and an unknown name gives
                // "Hi ?!". A "{" with no "}" after it is kept as written.
                int end = text.indexOf('}', i + 1);
                String name = end > i ? text.substring(i + 1, end).trim() : "";
                // An empty name or one starting with a quote is copied one character at a time, so
                // "{}" and {"a":1} stay as written.
                if (!name.isEmpty() && !name.startsWith("\"")) {
                    sb.append(VARS.getOrDefault(name, "?"));
                    i = end + 1;
                    continue;
                }
            }
            sb.append(text.charAt(i++));
        }
        return sb.toString();
    }

    private void holdKey(KeyMapping key, int ticks) {
        // Each execution holds at most one key, so the previous key is lifted first.
        cur.releaseHeld();
        cur.heldKey   = key;
        // A count of zero or less still holds the key for one tick.
        cur.waitTicks = Math.max(1, ticks);
        key.setDown(true);
    }

    private void putVar(CanvasBlock b, int paramIdx, String value) {
        // The name is read as a literal and trimmed; a blank name writes nothing.
        String name = s(b, paramIdx, "").trim();
        if (!name.isEmpty()) VARS.put(name, value);
    }

    /** Format a double cleanly — whole numbers without ".0", others with 4 significant digits. */
    static String num(double d) {
        // Whole numbers under 1e15 print without a decimal point. Anything else gets 4 significant
        // digits in Locale.ROOT: 3 gives "3", 2.5 gives "2.500", 1.0/3 gives "0.3333", and NaN
        // gives "NaN".
        if (d == Math.floor(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
            return String.valueOf((long) d);
        return String.format(java.util.Locale.ROOT, "%.4g", d);
    }

    private static double parseNum(String s) {
        // Non-numeric text reads as 0, so arithmetic on unset or text variables starts from 0.
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Extract a short readable name from the full biome ResourceKey string. */
    private static String biomeShortName(String full) {
        // Take the part after the last '/', up to a closing ']'
        int slash = full.lastIndexOf('/');
        // Example: "x/y]" gives "y", and "a:b]" falls back to the colon rule and gives "b".
        if (slash >= 0) {
            String s = full.substring(slash + 1);
            int bracket = s.indexOf(']');
            return bracket >= 0 ? s.substring(0, bracket).trim() : s.trim();
        }
        // Fallback: take everything after last colon, strip trailing ']'
        int colon = full.lastIndexOf(':');
        return colon >= 0 ? full.substring(colon + 1).replace("]", "").trim() : full;
    }

    private static String s(CanvasBlock b, int idx, String def) {
        // Returns the literal without reporters or {name} filling. It is used for variable and
        // list names that must be taken as typed.
        return idx < b.params.length && !b.params[idx].isBlank() ? b.params[idx] : def;
    }

    /** Parse #RRGGBB or #AARRGGBB hex string to ARGB int. Returns white on error. */
    private static int parseHexColor(String s) {
        try {
            // Example: "#FF0000" gets alpha FF and becomes opaque red, while "80FF0000" keeps its
            // alpha. Parsing as long lets eight digits above 7FFFFFFF fit before the int cast.
            // Other lengths are parsed as given, and bad input gives opaque white.
            String h = s.trim().replace("#", "").replace("0x", "").replace("0X", "");
            if (h.length() == 6) h = "FF" + h; // add full alpha
            return (int) Long.parseLong(h, 16);
        } catch (Exception e) {
            return 0xFFFFFFFF;
        }
    }

    // -----------------------------------------------------------------------
    // File helpers
    // -----------------------------------------------------------------------
    private static java.nio.file.Path scriptsDir(Minecraft mc) {
        java.nio.file.Path p = mc.gameDirectory.toPath().resolve("scripts");
        // Creates the folder on every call and ignores errors, so callers can write there right
        // away.
        try { java.nio.file.Files.createDirectories(p); } catch (Exception ignored) {}
        return p;
    }

    /** Resolve a script-relative path, keeping the result inside the scripts folder. */
    private static java.nio.file.Path scriptPath(Minecraft mc, String path) throws java.io.IOException {
        java.nio.file.Path base = scriptsDir(mc).toAbsolutePath().normalize();
        // Every ".." is removed before resolving, and the result must still start with the scripts
        // folder: "sub/../x" becomes "sub/x". An absolute path replaces the base when resolved,
        // fails the prefix check and throws.
        java.nio.file.Path p = base.resolve(path.replace("..", "")).normalize();
        if (!p.startsWith(base)) throw new java.io.IOException("Path outside scripts folder: " + path);
        return p;
    }

    // -----------------------------------------------------------------------
    // Minimal JSON helpers (regex-based, no external dependency)
    // -----------------------------------------------------------------------
    private static String jsonGetKey(String json, String key) {
        try {
            // The first match anywhere wins, and the first non-null group is returned. Strings
            // come without quotes. Objects and arrays come without their outer braces and stop at
            // the first closing brace, so {"a":{"b":1}} with key a gives "b":1 in quotes.
            String escaped = java.util.regex.Pattern.quote("\"" + key + "\"");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                escaped + "\\s*:\\s*(?:\"([^\"]*)\"|([\\d.\\-]+)|(true|false|null)|\\{([^}]*)\\}|\\[([^\\]]*)\\])"
            ).matcher(json);
            if (m.find()) {
                // Return first non-null capture group
                for (int gi = 1; gi <= m.groupCount(); gi++)
                    if (m.group(gi) != null) return m.group(gi);
                return "";
            }
            return "";
        } catch (Exception ignored) { return ""; }
    }

    private static String jsonGetIndex(String json, int index) {
        try {
            String trimmed = json.trim();
            // Input must start with "[", and the last character is taken to be the closing
            // bracket. Strings lose their outer quotes but keep any escapes inside.
            if (!trimmed.startsWith("[")) return "";
            // Split top-level array items at depth-0 commas
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
            List<String> items = splitJsonArray(trimmed);
            if (index < 0 || index >= items.size()) return "";
            String item = items.get(index).trim();
            // Strip surrounding quotes for strings
            if (item.startsWith("\"") && item.endsWith("\""))
                return item.substring(1, item.length() - 1);
            return item;
        } catch (Exception ignored) { return ""; }
    }

    private static int jsonArrayLen(String json) {
        try {
            String trimmed = json.trim();
            // "[1,[2,3]]" has 2 items, because the inner commas are nested.
            if (!trimmed.startsWith("[") || trimmed.equals("[]")) return 0;
            return splitJsonArray(trimmed.substring(1, trimmed.length() - 1)).size();
        } catch (Exception ignored) { return 0; }
    }

    private static java.util.List<String> jsonKeys(String json) {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        try {
            // Matches every quoted text followed by a colon at any depth, in order, with repeats
            // kept.
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"([^\"]+)\"\\s*:").matcher(json);
            while (m.find()) keys.add(m.group(1));
        } catch (Exception ignored) {}
        return keys;
    }

    /** Split the inner content of a JSON array, respecting nested braces/brackets. */
    private static java.util.List<String> splitJsonArray(String inner) {
        // A comma splits only at depth 0 and outside strings; quotes toggle the string state
        // unless the character before them is a backslash. Example: 1,{"a":2,"b":3},[4,5] gives 3
        // items, and "a," gives just "a".
        java.util.ArrayList<String> items = new java.util.ArrayList<>();
        int depth = 0, start = 0;
        boolean inStr = false;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '"' && (i == 0 || inner.charAt(i - 1) != '\\')) inStr = !inStr;
            if (inStr) continue;
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == ',' && depth == 0) {
                items.add(inner.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (start < inner.length()) items.add(inner.substring(start).trim());
        return items;
    }

    private static String jsonSetKey(String json, String key, String value) {
        try {
            json = json.trim();
            // Input that is not an object comes back unchanged.
            if (!json.startsWith("{")) return json;
            // Properly quote the key
            String keyToken = "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            // Only plain integers and decimals, and exactly "true" or "false", are written bare.
            // "null" is quoted as a string.
            boolean isNumeric = value.matches("-?\\d+(\\.\\d+)?");
            boolean isBool    = value.equals("true") || value.equals("false");
            String valToken   = (isNumeric || isBool) ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            // Remove existing key first, then append
            String stripped = jsonRemoveKey(json, key);
            // Remove trailing }
            stripped = stripped.trim();
            if (stripped.equals("{}")) return "{" + keyToken + ":" + valToken + "}";
            return stripped.substring(0, stripped.length() - 1) + "," + keyToken + ":" + valToken + "}";
        } catch (Exception ignored) { return json; }
    }

    private static String jsonRemoveKey(String json, String key) {
        try {
            json = json.trim();
            if (!json.startsWith("{")) return json;
            String inner = json.substring(1, json.length() - 1).trim();
            if (inner.isEmpty()) return "{}";
            // Re-build from the top-level members, each kept as written, without the key's own
            java.util.List<String> keys = jsonKeys(json);
            // A key found nowhere in the text returns the input unchanged, without rebuilding it.
            if (!keys.contains(key)) return json;
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (String member : splitJsonArray(inner)) {
                java.util.List<String> own = jsonKeys(member);
                // A member is dropped when its first key is the one asked for. Every other member
                // is copied as written.
                if (!own.isEmpty() && own.get(0).equals(key)) continue;
                if (!first) sb.append(",");
                sb.append(member);
                first = false;
            }
            sb.append("}");
            return sb.toString();
        } catch (Exception ignored) { return json; }
    }

    private static String jsonMerge(String a, String b) {
        try {
            a = a.trim(); b = b.trim();
            // A second argument that is not an object leaves the first unchanged.
            if (!a.startsWith("{") || !b.startsWith("{")) return a;
            // Implement via: for each key in b, set in a
            String result = a;
            for (String k : jsonKeys(b)) {
                // Values are read back with jsonGetKey as text and written with jsonSetKey's
                // quoting rules.
                result = jsonSetKey(result, k, jsonGetKey(b, k));
            }
            return result;
        } catch (Exception ignored) { return a; }
    }

    private static String jsonArrayPush(String array, String item) {
        try {
            array = array.trim();
            if (!array.startsWith("[")) return array;
            boolean isNumeric = item.matches("-?\\d+(\\.\\d+)?");
            boolean isBool    = item.equals("true") || item.equals("false");
            String token = (isNumeric || isBool) ? item : "\"" + item.replace("\\","\\\\").replace("\"","\\\"") + "\"";
            // An empty array gets the token alone; otherwise the token goes in before the final
            // character.
            if (array.equals("[]")) return "[" + token + "]";
            return array.substring(0, array.length() - 1) + "," + token + "]";
        } catch (Exception ignored) { return array; }
    }

    private static String jsonPretty(String json) {
        // Lightweight pretty printer: re-indent by tracking brace depth
        try {
            StringBuilder sb = new StringBuilder();
            int indent = 0;
            boolean inStr = false;
            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '"' && (i == 0 || json.charAt(i-1) != '\\')) inStr = !inStr;
                // Text inside strings is copied as it is, including spaces and commas.
                if (inStr) { sb.append(c); continue; }
                switch (c) {
                    // Each opening bracket starts a new line one level deeper, and each closing
                    // bracket returns a level first, so {"a":1} becomes three lines with "a": 1
                    // indented by two spaces.
                    case '{', '[' -> { sb.append(c).append('\n'); indent++; sb.append("  ".repeat(indent)); }
                    case '}', ']' -> { sb.append('\n'); indent--; sb.append("  ".repeat(indent)).append(c); }
                    case ',' -> sb.append(c).append('\n').append("  ".repeat(indent));
                    case ':' -> sb.append(": ");
                    // Whitespace outside strings is dropped, so the input's own layout does not
                    // affect the output.
                    case ' ', '\n', '\t' -> {} // skip for re-formatting
                    default -> sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception ignored) { return json; }
    }
}
