/*
 * Holds a fixed table of block kinds, each with a palette category, a display label and an ordered
 * list of param specs that the constructor splits into three parallel arrays of names, defaults
 * and own descriptions when the enum class loads. The accessors read those arrays by param index
 * and answer blank text for an index out of range, while paramDesc falls back by param name to the
 * shared table in the nested Shared class. dropdownOptions picks a fixed list of choices from the
 * param name alone, so any block using one of those names gets the same list. isContainerType and
 * isStructural sort constants into blocks with a body and marker blocks, two sets that share no
 * member.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockCategory.*;

import java.util.Map;

/**
 * Every block the editor can place and the interpreter can run.
 * <p>
 * Each constant gives its palette category, the label shown on the palette and canvas, and one
 * spec per param: {@code "name=default"} or {@code "name=default|description"}. A param without
 * its own description takes the shared one for its name (see {@link Shared#DESC}). Param order
 * and defaults follow the index and fallback the interpreter, trigger manager or library reads.
 */
public enum BlockType {

    // ── Events (a leading event block is the stack's trigger) ────────────────

    WHEN_RUN            (EVENTS, "when run"),
    WHEN_JOIN           (EVENTS, "when I join a world"),
    /**
     * The spec splits into name "interval", default "20" and its own description, so paramDesc
     * never consults the shared table for this slot.
     */
    WHEN_TICK           (EVENTS, "every N ticks", "interval=20|Ticks between runs; 1 or less runs every tick"),
    /**
     * "key" is not among the names dropdownOptions knows, so the slot is free text; the default
     * "G" is stored as written, and WHEN_KEY_HELD below starts with the same key.
     */
    WHEN_KEY            (EVENTS, "when key pressed", "key=G|Key to watch: A-Z, 0-9, F1-F12, SPACE, SHIFT, CTRL, ALT, RSHIFT, RCTRL, RALT, TAB, ENTER, DEL, BACK, UP, DOWN, LEFT, RIGHT"),
    WHEN_KEY_HELD       (EVENTS, "while key held", "key=G|Key to watch; runs every tick while it is held"),
    /**
     * Nothing stands between '=' and '|' in this spec, so a freshly placed block starts with a
     * blank match text.
     */
    WHEN_CHAT_SENT      (EVENTS, "when I send chat", "match=|Text the sent message must contain (case-sensitive); blank = any"),
    WHEN_CHAT_RECEIVED  (EVENTS, "when chat received", "match=|Text the message must contain (any case); blank = any"),
    WHEN_CHAT_CONTAINS  (EVENTS, "when chat contains", "text=hello|Text the received message must contain (any case)"),
    /**
     * The own description given here replaces the shared "pattern" entry, which other regex blocks
     * further down fall back to.
     */
    WHEN_CHAT_PATTERN   (EVENTS, "when chat matches", "pattern=joined|Regular expression searched in each received message"),
    WHEN_COMMAND        (EVENTS, "when command", "command=greet|Command name without the slash (any case)"),
    /**
     * "signal" has no own description, so paramDesc returns the shared "Broadcast signal name";
     * the default matches the one on BROADCAST, so a newly placed pair names the same signal.
     */
    WHEN_BROADCAST      (EVENTS, "when I receive", "signal=mySignal"),
    /**
     * Defaults are kept as the exact text after '=', so "50.0" keeps its decimal point; turning it
     * into a number is left to whoever reads the slot.
     */
    WHEN_HEALTH_BELOW   (EVENTS, "when health below %", "percent=50.0|Percent of max health; fires once when health drops below"),
    WHEN_HEALTH_FULL    (EVENTS, "when health is full"),
    WHEN_FOOD_LOW       (EVENTS, "when food low", "shanks=3|Fires once when the food level is at or below twice this"),
    WHEN_ARMOR_LOW      (EVENTS, "when armor low", "armor=5|Fires once when armor is at or below this"),
    WHEN_XP_LEVEL       (EVENTS, "when XP level reached", "level=5|XP level to reach"),
    WHEN_TAKE_DAMAGE    (EVENTS, "when I take damage"),
    WHEN_DEATH          (EVENTS, "when I die"),
    WHEN_RESPAWN        (EVENTS, "when I respawn"),
    WHEN_JUMP           (EVENTS, "when I jump"),
    WHEN_LAND           (EVENTS, "when I land"),
    WHEN_SNEAKING_START (EVENTS, "when I start sneaking"),
    WHEN_SNEAK_STOP     (EVENTS, "when I stop sneaking"),
    WHEN_SPRINTING_START(EVENTS, "when I start sprinting"),
    WHEN_SPRINT_STOP    (EVENTS, "when I stop sprinting"),
    WHEN_FLYING_START   (EVENTS, "when I start flying"),
    WHEN_FLYING_STOP    (EVENTS, "when I stop flying"),
    WHEN_ENTER_WATER    (EVENTS, "when I enter water"),
    WHEN_LEAVE_WATER    (EVENTS, "when I leave water"),
    WHEN_MOUNT          (EVENTS, "when I mount"),
    WHEN_DISMOUNT       (EVENTS, "when I dismount"),
    WHEN_SATURATION_ZERO(EVENTS, "when saturation runs out"),
    WHEN_RAIN_START     (EVENTS, "when rain starts"),
    WHEN_RAIN_STOP      (EVENTS, "when rain stops"),
    WHEN_DAY            (EVENTS, "when day starts"),
    WHEN_NIGHT          (EVENTS, "when night starts"),
    WHEN_BIOME_CHANGE   (EVENTS, "when biome changes"),
    WHEN_DIMENSION_CHANGE(EVENTS, "when dimension changes"),
    WHEN_GAMEMODE_CHANGE(EVENTS, "when game mode changes"),
    WHEN_SLOT_CHANGE    (EVENTS, "when held item changes"),
    /**
     * No description follows "slot=1", so the shared "slot" entry describes it as a hotbar slot
     * from 1 to 9.
     */
    WHEN_HOTBAR_CHANGE  (EVENTS, "when hotbar slot selected", "slot=1"),
    WHEN_INVENTORY_OPEN (EVENTS, "when inventory opens"),
    WHEN_ATTACK_KEY     (EVENTS, "when attack pressed"),
    WHEN_USE_KEY        (EVENTS, "when use pressed"),
    WHEN_DROP_KEY       (EVENTS, "when drop pressed"),
    WHEN_SWAP_KEY       (EVENTS, "when swap hands pressed"),
    WHEN_SPRINT_KEY     (EVENTS, "when sprint pressed"),
    /**
     * The name "direction" makes dropdownOptions offer the two scroll directions; the default "up"
     * is one of them.
     */
    WHEN_SCROLL         (EVENTS, "when mouse scrolls", "direction=up|Scroll direction: up or down"),
    /**
     * The name "button" selects the left, right and middle choices, and the default "left" is
     * among them.
     */
    WHEN_MOUSE_CLICK    (EVENTS, "when mouse clicked", "button=left|Mouse button: left, right or middle"),
    /**
     * The name "state" selects the open and close choices; this is the only constant here with a
     * param of that name.
     */
    WHEN_F3_TOGGLE      (EVENTS, "when F3 toggled", "state=open|open fires on press, close on release"),
    /**
     * Only the first spec carries a description; "range=10.0" has none, so its tooltip comes from
     * the shared "range" entry, "Distance in blocks".
     */
    WHEN_ENTITY_NEARBY  (EVENTS, "when entity nearby", "entity=zombie|Entity id without namespace", "range=10.0"),
    /**
     * "effect" falls back to the shared description, which gives the id without namespace, the
     * same form the default "speed" uses.
     */
    WHEN_EFFECT_TICK    (EVENTS, "while effect active", "effect=speed"),
    WHEN_POTION_ADD     (EVENTS, "when effect added", "effect=speed"),
    WHEN_POTION_REMOVE  (EVENTS, "when effect removed", "effect=speed"),
    WHEN_LOOKING_AT     (EVENTS, "when looking at block", "block=stone|Block id without namespace; * = any block"),
    /**
     * The default has the same path form, such as story/mine_stone, that AdvancementToastMixin
     * passes to TriggerManager.fireAdvancement when a toast is made.
     */
    WHEN_ADVANCEMENT    (EVENTS, "when advancement earned", "advancement=story/mine_stone|Advancement id (any case)"),
    /**
     * The default "btn1" equals the id default of UI_BUTTON and the btn default of
     * SCREEN_ADD_BUTTON, so freshly placed blocks refer to one button.
     */
    WHEN_BUTTON_CLICK   (EVENTS, "when overlay button clicked", "btn=btn1"),
    WHEN_SCREEN_ACTION  (EVENTS, "when screen button clicked", "screen=myScreen", "btn=btn1"),
    /**
     * The socket default "ws1" is the same one WS_CONNECT, WS_SEND, WS_CLOSE and WS_STATUS start
     * with.
     */
    WHEN_WS_MESSAGE     (EVENTS, "when WebSocket message", "socket=ws1"),
    WHEN_ARRIVED        (EVENTS, "when path arrived", "range=2.0|Distance from the target that counts as arrived"),
    /**
     * A constant with no specs gets zero-length arrays, so paramCount is 0 and every index falls
     * outside inRange.
     */
    WHEN_STUCK          (EVENTS, "when path stuck"),

    // ── Motion ───────────────────────────────────────────────────────────────

    MOVE_FORWARD  (MOTION, "move forward", "ticks=20"),
    /**
     * Like the other timed motion blocks, "ticks" has no own description and takes the shared one
     * that explains 20 ticks make a second.
     */
    MOVE_BACKWARD (MOTION, "move backward", "ticks=20"),
    STRAFE_LEFT   (MOTION, "strafe left", "ticks=20"),
    STRAFE_RIGHT  (MOTION, "strafe right", "ticks=20"),
    HOLD_SNEAK    (MOTION, "sneak for", "ticks=20"),
    HOLD_SPRINT   (MOTION, "sprint for", "ticks=20"),
    HOLD_JUMP     (MOTION, "hold jump", "ticks=5"),
    SWIM_UP       (MOTION, "swim up", "ticks=10"),
    SWIM_DOWN     (MOTION, "swim down", "ticks=10"),
    JUMP          (MOTION, "jump"),
    /**
     * The own description fixes the yaw convention, 0 south, 90 west, 180 north and -90 east, for
     * a reader of this slot.
     */
    FACE          (MOTION, "face yaw", "yaw=0|Yaw in degrees: 0 south, 90 west, 180 north, -90 east"),
    LOOK_UP       (MOTION, "look up", "degrees=45"),
    LOOK_DOWN     (MOTION, "look down", "degrees=45"),
    TURN_LEFT     (MOTION, "turn left", "degrees=90"),
    TURN_RIGHT    (MOTION, "turn right", "degrees=90"),
    FACE_NORTH    (MOTION, "face north"),
    FACE_SOUTH    (MOTION, "face south"),
    FACE_EAST     (MOTION, "face east"),
    FACE_WEST     (MOTION, "face west"),
    SET_PITCH     (MOTION, "set pitch", "pitch=0|Pitch in degrees, -90 (up) to 90 (down)"),
    /**
     * Params keep their spec order, so x, y and z sit at indices 0, 1 and 2, each described by the
     * shared coordinate entries.
     */
    FACE_TARGET   (MOTION, "face position", "x=0", "y=64", "z=0"),
    SET_VELOCITY  (MOTION, "set velocity", "vx=0|X velocity", "vy=0|Y velocity", "vz=0|Z velocity"),
    SET_SPEED     (MOTION, "multiply speed", "factor=1.0|Multiplier for horizontal velocity"),
    /**
     * A constant's specs may run over several source lines; the varargs array still holds them in
     * written order, here forward, up and right at indices 0 to 2.
     */
    MOVE_REL      (MOTION, "push", "forward=0|Push along facing (0.1 per unit)",
                  "up=0|Push upward (0.1 per unit)", "right=0|Push to the side (0.1 per unit)"),
    TELEPORT      (MOTION, "teleport to", "x=0", "y=64", "z=0"),
    NAVIGATE_TO   (MOTION, "walk to", "x=0", "y=64", "z=0"),
    NAVIGATE_STOP (MOTION, "stop walking"),
    /**
     * The name "on" gives this slot the true and false dropdown, and FORCE_SNEAK below gets the
     * same choices for the same reason.
     */
    FORCE_SPRINT  (MOTION, "set sprinting", "on=true"),
    FORCE_SNEAK   (MOTION, "set sneaking", "on=true"),

    // ── Control ──────────────────────────────────────────────────────────────

    WAIT          (CONTROL, "wait seconds", "seconds=1|Seconds to pause"),
    /**
     * The own description overrides the shared "ticks" one for this slot only; other blocks with a
     * "ticks" param still fall back to the shared text.
     */
    WAIT_TICKS    (CONTROL, "wait ticks", "ticks=20|Ticks to pause (20 ticks = 1 second)"),
    /**
     * The three shared condition specs always land as var at index 0, op at 1 and value at 2, the
     * order repeated in WHILE, IF, IF_ELSE, ASSERT and TERNARY_REPORT.
     */
    WAIT_UNTIL    (CONTROL, "wait until", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE),
    /**
     * "times" has a shared entry, but this own description replaces it here, stating the 0 to
     * 10000 range for the body count.
     */
    REPEAT        (CONTROL, "repeat", "times=1|How many times the body runs (0 to 10000)"),
    FOREVER       (CONTROL, "forever"),
    WHILE         (CONTROL, "while", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE),
    IF            (CONTROL, "if", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE),
    IF_ELSE       (CONTROL, "if else", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE),
    /**
     * The own description for "item" replaces the shared entry, which speaks of item ids, because
     * here the name holds a loop variable.
     */
    FOR_EACH      (CONTROL, "for each", "item=item|Variable set to each element in turn", "list=myList"),
    BREAK         (CONTROL, "break"),
    CONTINUE      (CONTROL, "continue"),
    STOP_ALL      (CONTROL, "stop all"),
    TRY           (CONTROL, "try"),
    THROW         (CONTROL, "throw", "message=Error!|Stored in _error; jumps to the catch part"),
    /**
     * After the three condition specs the message comes fourth, so its index is 3.
     */
    ASSERT        (CONTROL, "assert", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE,
                  "message=Assertion failed|Shown when the check fails; the script then stops"),
    /**
     * ELSE through END_TRY_MARK, together with END_FUNC, are the eight constants for which
     * isStructural returns true.
     */
    ELSE          (CONTROL, "else"),
    END_IF        (CONTROL, "end if"),
    END_WHILE     (CONTROL, "end while"),
    END_FOREVER   (CONTROL, "end forever"),
    END_FOR_EACH  (CONTROL, "end for each"),
    CATCH_MARK    (CONTROL, "catch"),
    END_TRY_MARK  (CONTROL, "end try"),

    // ── Actions ──────────────────────────────────────────────────────────────

    SAY           (ACTIONS, "say", "text=Hello!|Chat message to send"),
    COMMAND       (ACTIONS, "run command", "command=say hi|Command to send; the leading / is optional"),
    SEND_TO_TEAM  (ACTIONS, "team message", "text=Hello team|Message sent with /teammsg"),
    CHAT_SUGGEST  (ACTIONS, "open chat with", "text=/|Text placed in the chat box"),
    OPEN_CHAT     (ACTIONS, "open chat"),
    CLOSE_CHAT    (ACTIONS, "close chat"),
    CLOSE_SCREEN  (ACTIONS, "close screen"),
    OPEN_INVENTORY(ACTIONS, "open inventory"),
    USE_ITEM      (ACTIONS, "use item"),
    ATTACK_ITEM   (ACTIONS, "attack"),
    /**
     * The name "hand" selects the main and off choices, and the default "main" is one of them.
     */
    SWING_HAND    (ACTIONS, "swing hand", "hand=main|Hand to swing: main or off"),
    SWAP_HANDS    (ACTIONS, "swap hands"),
    DROP_ITEM     (ACTIONS, "drop item"),
    DROP_STACK    (ACTIONS, "drop stack"),
    PICK_BLOCK    (ACTIONS, "pick block"),
    /**
     * "slot" again falls back to the shared hotbar description, while INV_SLOT_ITEM further down
     * overrides it.
     */
    HOTBAR_SELECT (ACTIONS, "select hotbar slot", "slot=1"),
    SEND_ACTION_BAR(ACTIONS, "show action bar", "text=Hello"),
    SEND_TITLE    (ACTIONS, "show title", "text=Title"),
    SEND_SUBTITLE (ACTIONS, "show subtitle", "text=Subtitle"),
    CLEAR_TITLE   (ACTIONS, "clear title"),
    /**
     * Three specs over two lines give fadeIn, stay and fadeOut at indices 0 to 2, each with its
     * own description.
     */
    TITLE_TIMES   (ACTIONS, "title timing", "fadeIn=10|Fade-in ticks", "stay=70|Ticks the title stays",
                  "fadeOut=20|Fade-out ticks"),
    /**
     * Only the subtitle has its own text; "title" falls back to the shared "Title text".
     */
    TOAST_NOTIF   (ACTIONS, "show toast", "title=Notice", "subtitle=|Second line; blank = none"),
    NARRATE       (ACTIONS, "narrate", "text=Hello|Text read aloud by the narrator"),
    ASK           (ACTIONS, "ask", "prompt=Enter value|Question shown in the input box",
                  "var=answer|Variable that receives the answer"),
    PLAY_SOUND    (ACTIONS, "play sound", "sound=entity.player.levelup|Sound id"),
    SCREENSHOT    (ACTIONS, "take screenshot"),
    COPY_CLIPBOARD(ACTIONS, "copy to clipboard", "text="),
    TOGGLE_PERSPECTIVE(ACTIONS, "cycle camera view"),
    TOGGLE_HUD    (ACTIONS, "toggle HUD"),
    TOGGLE_FULLSCREEN(ACTIONS, "toggle fullscreen"),
    RELOAD_CHUNKS (ACTIONS, "reload chunks"),
    SET_FOV       (ACTIONS, "set FOV", "fov=70.0|Field of view in degrees"),
    SET_GAMMA     (ACTIONS, "set brightness", "gamma=1.0|Brightness option value"),
    SET_SENSITIVITY(ACTIONS, "set mouse sensitivity", "percent=100.0|Sensitivity in percent"),
    SET_RENDER_DIST(ACTIONS, "set render distance", "chunks=12|Render distance in chunks (2 to 32)"),
    OPEN_URL      (ACTIONS, "open URL", "url=https://example.com|Address opened in the browser"),
    DISCONNECT    (ACTIONS, "disconnect", "reason=Disconnected|Message shown after leaving"),
    /**
     * The name "particle" selects the particle list for this block and for PARTICLE_LINE and
     * PARTICLE_RING; the default "flame" is in that list.
     */
    PARTICLE_EMIT (ACTIONS, "spawn particles", "particle=flame", "x=0", "y=64", "z=0",
                  "count=10", "speed=0.1|Upward speed of each particle"),
    /**
     * Nine params in spec order: particle at 0, the start point at 1 to 3, the end point at 4 to 6
     * and count at 7, with coordinates described by the shared x1 to z2 entries.
     */
    PARTICLE_LINE (ACTIONS, "particle line", "particle=flame", "x1=0", "y1=64", "z1=0",
                  "x2=10", "y2=64", "z2=0", "count=20"),
    PARTICLE_RING (ACTIONS, "particle ring", "particle=flame", "x=0", "y=64", "z=0",
                  "radius=3|Ring radius in blocks", "count=20"),
    CALL          (ACTIONS, "run script", "script=Script 1|Script whose run stacks are inserted here"),
    CALL_ASYNC    (ACTIONS, "start script", "script=Script 1|Script whose run stacks start alongside this one"),
    /**
     * DEF_FUNC is one of the eight constants isContainerType reports as having a body.
     */
    DEF_FUNC      (ACTIONS, "define function", "function=myFunc"),
    /**
     * The four argument slots take the shared "arg0" to "arg3" descriptions, and the function
     * default "myFunc" matches the one on DEF_FUNC.
     */
    CALL_FUNC     (ACTIONS, "call function", "function=myFunc", "arg0=0", "arg1=0", "arg2=0", "arg3=0"),
    RETURN        (ACTIONS, "return"),
    RETURN_VAL    (ACTIONS, "return value", "value=0|Stored in _return_value; leaves the function"),
    /**
     * Although its category is ACTIONS, END_FUNC counts as a structural marker, so category alone
     * does not tell which blocks are markers.
     */
    END_FUNC      (ACTIONS, "end function"),
    BROADCAST     (ACTIONS, "broadcast", "signal=mySignal"),
    CMD_REGISTER  (ACTIONS, "register command", "command=greet|Command name caught locally instead of sent"),
    CMD_UNREGISTER(ACTIONS, "unregister command", "command=greet|Command name to release"),
    RUN_VAR_CMDS  (ACTIONS, "run commands in variable", "var=cmds|Variable holding commands, one per line"),

    // ── Variables and data ───────────────────────────────────────────────────

    SET_VAR       (VARIABLES, "set variable", "name=myVar", "value=0|New value"),
    /**
     * "name" falls back to the shared "Variable to change", while "amount" carries its own text.
     */
    ADD_VAR       (VARIABLES, "change variable by", "name=myVar", "amount=1|Number added"),
    SUBTRACT_VAR  (VARIABLES, "subtract from variable", "name=myVar", "amount=1|Number subtracted"),
    MULTIPLY_VAR  (VARIABLES, "multiply variable", "name=myVar", "factor=2|Multiplier"),
    DIVIDE_VAR    (VARIABLES, "divide variable", "name=myVar", "divisor=2|Divisor; 0 leaves the variable unchanged"),
    MOD_VAR       (VARIABLES, "variable modulo", "name=myVar", "divisor=2|Divisor; 0 leaves the variable unchanged"),
    POWER_VAR     (VARIABLES, "raise variable to power", "name=x", "exponent=2"),
    ABS_VAR       (VARIABLES, "make variable positive", "name=x"),
    ROUND_VAR     (VARIABLES, "round variable", "name=x", "digits=0"),
    APPEND_VAR    (VARIABLES, "append to variable", "name=myVar", "text="),
    /**
     * The own description for "max" replaces the shared "Upper bound" just for this block.
     */
    SET_RANDOM    (VARIABLES, "set to random", "name=myVar", "max=100|Upper bound; the result is from 0 up to it"),
    COPY_VAR      (VARIABLES, "copy variable", "from=x|Variable to copy from", "to=y|Variable to copy into"),
    SWAP_VARS     (VARIABLES, "swap variables", "a=x|First variable", "b=y|Second variable"),
    CLEAR_VARS    (VARIABLES, "clear all variables"),
    STRING_FORMAT (VARIABLES, "format text", "template=|Text whose {name} parts are filled in", "var=out"),
    SAVE_VAR      (VARIABLES, "save variable", "name=myVar|Variable written to disk"),
    LOAD_VAR      (VARIABLES, "load variable", "name=myVar|Variable read back from disk"),
    SAVE_ALL_VARS (VARIABLES, "save all variables"),
    LOAD_ALL_VARS (VARIABLES, "load all variables"),
    /**
     * The READ_ blocks have only a "var" param, so their tooltip is the shared "Variable that
     * receives the result".
     */
    READ_HEALTH   (VARIABLES, "health into", "var=health"),
    READ_MAX_HEALTH(VARIABLES, "max health into", "var=maxHealth"),
    READ_FOOD     (VARIABLES, "food into", "var=food"),
    READ_SATURATION(VARIABLES, "saturation into", "var=saturation"),
    READ_XP       (VARIABLES, "XP level into", "var=xp"),
    READ_ARMOR    (VARIABLES, "armor into", "var=armor"),
    READ_POS_X    (VARIABLES, "x position into", "var=x"),
    READ_POS_Y    (VARIABLES, "y position into", "var=y"),
    READ_POS_Z    (VARIABLES, "z position into", "var=z"),
    READ_VEL_X    (VARIABLES, "x velocity into", "var=vx"),
    READ_VEL_Y    (VARIABLES, "y velocity into", "var=vy"),
    READ_VEL_Z    (VARIABLES, "z velocity into", "var=vz"),
    READ_FACING   (VARIABLES, "facing into", "var=facing"),
    READ_IS_FLYING(VARIABLES, "flying into", "var=flying"),
    READ_NAME     (VARIABLES, "player name into", "var=name"),
    READ_GAMEMODE (VARIABLES, "game mode into", "var=gamemode"),
    READ_HOTBAR   (VARIABLES, "hotbar slot into", "var=slot"),
    READ_HELD     (VARIABLES, "held item into", "var=held"),
    READ_OFFHAND  (VARIABLES, "offhand item into", "var=offhand"),
    READ_LAST_CHAT(VARIABLES, "last chat into", "var=chat"),
    READ_CLIPBOARD(VARIABLES, "clipboard into", "var=clipboard"),
    READ_TIME     (VARIABLES, "time of day into", "var=time"),
    READ_BIOME    (VARIABLES, "biome into", "var=biome"),
    READ_DIMENSION(VARIABLES, "dimension into", "var=dimension"),
    READ_SERVER   (VARIABLES, "server into", "var=server"),
    READ_PING     (VARIABLES, "ping into", "var=ping"),
    READ_IS_RAINING(VARIABLES, "raining into", "var=raining"),
    READ_LIGHT_LEVEL(VARIABLES, "light level into", "var=light"),
    READ_LOOKING_AT(VARIABLES, "looked-at block into", "var=target"),
    READ_BLOCK_BELOW(VARIABLES, "block below into", "var=below"),
    READ_BLOCK_AT (VARIABLES, "block at into", "var=block", "x=0", "y=64", "z=0"),
    READ_NEARBY_COUNT(VARIABLES, "nearby entities into", "var=count", "range=10"),
    INV_COUNT     (VARIABLES, "count item", "item=diamond", "var=n"),
    INV_HAS       (VARIABLES, "has item", "item=diamond", "var=has"),
    /**
     * Here the own description for "slot" overrides the shared hotbar one, which speaks of slots 1
     * to 9; this slot counts from 0.
     */
    INV_SLOT_ITEM (VARIABLES, "item in slot", "slot=0|Inventory slot index (0 to 8 is the hotbar)", "var=item"),
    LIST_APPEND   (VARIABLES, "add to list", "list=myList", "value=|Value to add"),
    LIST_GET      (VARIABLES, "item of list", "list=myList", "index=0", "var=v"),
    LIST_SET      (VARIABLES, "replace list item", "list=myList", "index=0", "value=|New value"),
    LIST_REMOVE   (VARIABLES, "remove from list", "list=myList", "index=0"),
    LIST_LENGTH   (VARIABLES, "length of list", "list=myList", "var=n"),
    LIST_CLEAR    (VARIABLES, "clear list", "list=myList"),
    LIST_CONTAINS (VARIABLES, "list contains", "list=myList", "value=|Value to look for", "var=b"),
    LIST_INDEX_OF (VARIABLES, "find in list", "list=myList", "value=|Value to look for", "var=i"),
    /**
     * The name "order" selects the four sort orders, and the default "asc" is the first of them.
     */
    LIST_SORT     (VARIABLES, "sort list", "list=myList", "order=asc|asc, desc, num-asc or num-desc"),
    LIST_REVERSE  (VARIABLES, "reverse list", "list=myList"),
    LIST_SHUFFLE  (VARIABLES, "shuffle list", "list=myList"),
    LIST_COPY     (VARIABLES, "copy list", "from=srcList|List to copy from", "to=dstList|List replaced by the copy"),
    /**
     * Name "entry" falls back to the shared map-key description; its default is blank because
     * nothing follows the '='.
     */
    MAP_PUT       (VARIABLES, "put in map", "map=myMap", "entry=", "value=|Value to store"),
    MAP_GET       (VARIABLES, "get from map", "map=myMap", "entry=", "var=v"),
    MAP_REMOVE    (VARIABLES, "remove from map", "map=myMap", "entry="),
    MAP_HAS       (VARIABLES, "map has", "map=myMap", "entry=", "var=b"),
    MAP_KEYS      (VARIABLES, "map keys to list", "map=myMap", "list=keys"),
    MAP_SIZE      (VARIABLES, "size of map", "map=myMap", "var=n"),
    MAP_CLEAR     (VARIABLES, "clear map", "map=myMap"),
    MAP_FROM_JSON (VARIABLES, "map from JSON", "json={}", "map=myMap"),
    MAP_TO_JSON   (VARIABLES, "map to JSON", "map=myMap", "var=json"),
    /**
     * Three params: text, sep with default "," and prefix with its own description.
     */
    STR_SPLIT     (VARIABLES, "split text", "text=", "sep=,", "prefix=parts|Sets prefix_0, prefix_1 ... and prefix_len"),
    STR_JOIN      (VARIABLES, "join parts", "prefix=parts|Reads prefix_0 ... up to prefix_len", "sep=,", "var=out"),
    STR_REPEAT    (VARIABLES, "repeat text", "text=ha", "times=3", "var=out"),
    STR_REVERSE   (VARIABLES, "reverse text", "text=", "var=out"),
    /**
     * The text between '=' and '|' is kept untrimmed, so the pad default is a single space.
     */
    STR_PAD_LEFT  (VARIABLES, "pad text left", "text=", "length=5|Minimum length", "pad= |Pad character", "var=out"),
    STR_PAD_RIGHT (VARIABLES, "pad text right", "text=", "length=5|Minimum length", "pad= |Pad character", "var=out"),
    STR_CHAR_CODE (VARIABLES, "character code", "text=A", "index=0", "var=code"),
    STR_FROM_CODE (VARIABLES, "character from code", "code=65|Character code", "var=ch"),
    /**
     * In Java source "\\d+" is the text \d+, so that is the stored default; with no '|' its
     * tooltip comes from the shared "pattern" entry.
     */
    REGEX_REPLACE (VARIABLES, "regex replace", "text=", "pattern=\\d+", "with=0|Replacement text", "var=out"),
    REGEX_FIND_ALL(VARIABLES, "regex find all", "text=", "pattern=\\d+", "list=matches"),
    MATH_CLAMP    (VARIABLES, "clamp", "value=0", "min=0", "max=100", "var=out"),
    MATH_LERP     (VARIABLES, "lerp", "a=0", "b=1", "t=0.5", "var=out"),
    /**
     * Six params over three lines: value at index 0, fromLow to toHigh at 1 to 4 and var at 5.
     */
    MATH_MAP      (VARIABLES, "map range", "value=50", "fromLow=0|Low end of the input range",
                  "fromHigh=100|High end of the input range", "toLow=0|Low end of the output range",
                  "toHigh=1|High end of the output range", "var=out"),
    MATH_SIN      (VARIABLES, "sine", "degrees=0", "var=out"),
    MATH_COS      (VARIABLES, "cosine", "degrees=0", "var=out"),
    MATH_TAN      (VARIABLES, "tangent", "degrees=0", "var=out"),
    MATH_LOG      (VARIABLES, "logarithm", "value=100", "base=10", "var=out"),
    MATH_POW      (VARIABLES, "power", "base=2", "exponent=8", "var=out"),
    MATH_ABS      (VARIABLES, "absolute", "value=0", "var=out"),
    MATH_FLOOR    (VARIABLES, "floor", "value=0", "var=out"),
    MATH_CEIL     (VARIABLES, "ceiling", "value=0", "var=out"),
    /**
     * Labels need not be unique: "round" is also the label of ROUND_REPORT, as are several other
     * math labels, so the constant, not the label, tells blocks apart.
     */
    MATH_ROUND    (VARIABLES, "round", "value=0", "digits=0", "var=out"),
    MATH_SQRT     (VARIABLES, "square root", "value=0", "var=out"),

    // ── UI and screens ───────────────────────────────────────────────────────

    UI_TEXT       (UI, "show text", "id=txt", "text=Hello", "x=10", "y=10", "color=#FFFFFF"),
    /**
     * "color" falls back to the shared description, which accepts #RRGGBB or #AARRGGBB; "w" and
     * "h" take the shared pixel descriptions.
     */
    UI_RECT       (UI, "show box", "id=box", "x=10", "y=10", "w=80", "h=20", "color=#336699"),
    UI_OUTLINED   (UI, "show outlined box", "id=box", "x=10", "y=10", "w=80", "h=20", "color=#1A2A3A",
                  "border=#4488CC|Border colour"),
    UI_GRADIENT   (UI, "show gradient", "id=bg", "x=10", "y=10", "w=100", "h=40", "top=#3366CC|Top colour",
                  "bottom=#001133|Bottom colour"),
    UI_LINE       (UI, "show line", "id=ln", "x1=10", "y1=10", "x2=100", "y2=10", "color=#FFFFFF"),
    UI_PROGRESS   (UI, "show progress bar", "id=bar", "x=10", "y=10", "w=100", "h=8", "progress=1.0", "color=#44FF44"),
    /**
     * The name "countdown" puts this slot among the true and false dropdowns, and the default
     * "false" is one of them.
     */
    UI_TIMER      (UI, "show timer", "id=tmr", "x=10", "y=10", "seconds=30|Timer length in seconds",
                  "countdown=false|true counts down, false counts up", "color=#FFFFFF"),
    UI_REMOVE     (UI, "remove element", "id=txt"),
    UI_CLEAR      (UI, "clear overlay"),
    UI_SET_TEXT   (UI, "set element text", "id=txt", "text="),
    UI_SET_POS    (UI, "move element", "id=txt", "x=0", "y=0"),
    UI_SET_SIZE   (UI, "resize element", "id=box", "w=80", "h=20"),
    UI_SET_COLOR  (UI, "set element colour", "id=txt", "color=#FFFFFF"),
    UI_SET_BG     (UI, "set element background", "id=txt", "color=#000000"),
    UI_SET_ALPHA  (UI, "set element opacity", "id=txt", "alpha=1.0|Opacity from 0 to 1"),
    UI_SET_SCALE  (UI, "set element scale", "id=txt", "scale=1.0|Size multiplier"),
    UI_SET_LAYER  (UI, "set element layer", "id=txt", "layer=0|Higher layers draw on top"),
    /**
     * "visible" both picks the true and false dropdown and has a shared description of what each
     * value does.
     */
    UI_SET_VISIBLE(UI, "show or hide element", "id=txt", "visible=true"),
    /**
     * The name "anchor" selects the anchor list, whose first choice "NONE" is this default.
     */
    UI_SET_ANCHOR (UI, "anchor element", "id=txt", "anchor=NONE|Screen edge or corner the position is relative to"),
    UI_SET_PROGRESS(UI, "set progress", "id=bar", "progress=0.5"),
    UI_FADE_IN    (UI, "fade in element", "id=txt", "ticks=20"),
    UI_FADE_OUT   (UI, "fade out element", "id=txt", "ticks=20"),
    UI_TIMER_START(UI, "start timer", "id=tmr"),
    UI_TIMER_PAUSE(UI, "pause timer", "id=tmr"),
    UI_TIMER_RESET(UI, "reset timer", "id=tmr"),
    UI_TIMER_READ (UI, "timer seconds into", "id=tmr", "var=t"),
    /**
     * "barColor" and "style" select the boss bar lists; the defaults RED and PROGRESS are both
     * among their options.
     */
    UI_BOSS_BAR   (UI, "show boss bar", "id=bar1", "title=Boss", "barColor=RED", "style=PROGRESS", "progress=1.0"),
    UI_BOSS_BAR_TITLE(UI, "set boss bar title", "id=bar1", "title="),
    UI_BOSS_BAR_PROGRESS(UI, "set boss bar progress", "id=bar1", "progress=1.0"),
    UI_BOSS_BAR_COLOR(UI, "set boss bar colour", "id=bar1", "barColor=RED"),
    UI_BOSS_BAR_STYLE(UI, "set boss bar style", "id=bar1", "style=PROGRESS"),
    UI_SIDEBAR    (UI, "show sidebar", "id=sb1", "title=Score", "x=10", "y=40", "w=120", "color=#FFAA22|Title colour"),
    UI_SIDEBAR_LINE(UI, "set sidebar line", "id=sb1", "line=0|Line number, starting at 0", "text="),
    UI_SIDEBAR_CLEAR(UI, "clear sidebar lines", "id=sb1"),
    /**
     * Seven params: id, title, subtitle, color with its own description, ticks, x and y, indexed 0
     * to 6 in that order.
     */
    UI_TOAST      (UI, "show overlay toast", "id=t1", "title=Alert!", "subtitle=", "color=#FF8800|Accent colour",
                  "ticks=100", "x=10", "y=10"),
    UI_TOAST_SUB  (UI, "set toast subtitle", "id=t1", "subtitle="),
    UI_BUTTON     (UI, "show button", "id=btn1", "label=Click me", "x=10", "y=10", "w=80", "h=20",
                  "color=#334466|Background colour", "textColor=#FFFFFF|Label colour"),
    UI_BUTTON_LABEL(UI, "set button label", "id=btn1", "label="),
    /**
     * The name "enabled" gives the true and false dropdown, matching the default "true".
     */
    UI_BUTTON_ENABLED(UI, "enable button", "id=btn1", "enabled=true"),
    UI_HOTBAR_HIGHLIGHT(UI, "highlight hotbar slot", "slot=1", "color=#FFFF00", "ticks=20"),
    FLASH_SCREEN  (UI, "flash screen", "color=#FF0000", "ticks=5|Fade-out time in ticks"),
    SCREEN_OPEN   (UI, "open custom screen", "screen=myScreen"),
    SCREEN_CLOSE  (UI, "close custom screen"),
    SCREEN_CLEAR  (UI, "clear custom screen", "screen=myScreen"),
    /**
     * The screen and btn defaults match WHEN_SCREEN_ACTION, so a new button block and its event
     * start with the same ids.
     */
    SCREEN_ADD_BUTTON(UI, "add screen button", "screen=myScreen", "btn=btn1", "label=Click",
                  "x=50", "y=50", "w=80", "h=20"),
    SCREEN_ADD_LABEL(UI, "add screen label", "screen=myScreen", "text=Hello", "x=50", "y=30", "color=#FFFFFF"),
    SCREEN_ADD_INPUT(UI, "add screen input", "screen=myScreen", "input=inp1", "x=50", "y=80", "w=120"),
    SCREEN_GET_INPUT(UI, "screen input into", "screen=myScreen", "input=inp1", "var=v"),
    /**
     * The world drawing blocks reuse the shared x1 to z2 descriptions, the same entries the
     * particle line uses.
     */
    WORLD_BOX     (UI, "draw world box", "x1=0", "y1=64", "z1=0", "x2=1", "y2=65", "z2=1", "color=#FF4444", "ticks=100"),
    WORLD_LINE    (UI, "draw world line", "x1=0", "y1=64", "z1=0", "x2=10", "y2=64", "z2=0", "color=#FFFF44", "ticks=100"),
    WORLD_WAYPOINT(UI, "draw waypoint", "x=0", "y=64", "z=0", "label=|Text shown at the waypoint",
                  "color=#44FF44", "ticks=100"),
    WORLD_CLEAR   (UI, "clear world drawings"),

    // ── Advanced: HTTP, JSON, encoding, files, system, WebSocket, Java ───────

    HTTP_GET      (ADVANCED, "HTTP GET", "url=https://example.com", "var=response"),
    /**
     * "body" and "type" carry their own descriptions, while "url" and "var" fall back to the
     * shared table.
     */
    HTTP_POST     (ADVANCED, "HTTP POST", "url=https://example.com", "body={}|Request body",
                  "type=application/json|Content-Type header", "var=response"),
    HTTP_PUT      (ADVANCED, "HTTP PUT", "url=https://example.com", "body={}|Request body",
                  "type=application/json|Content-Type header", "var=response"),
    HTTP_DELETE   (ADVANCED, "HTTP DELETE", "url=https://example.com", "var=response"),
    HTTP_SET_HEADER(ADVANCED, "set HTTP header", "header=Authorization|Header name", "value=|Header value"),
    HTTP_CLEAR_HEADERS(ADVANCED, "clear HTTP headers"),
    HTTP_STATUS   (ADVANCED, "HTTP status into", "var=status"),
    JSON_GET_KEY  (ADVANCED, "JSON get field", "json={}", "field=", "var=v"),
    JSON_GET_INDEX(ADVANCED, "JSON get index", "json=[]", "index=0", "var=v"),
    JSON_ARRAY_LEN(ADVANCED, "JSON array length", "json=[]", "var=n"),
    JSON_KEYS     (ADVANCED, "JSON keys to list", "json={}", "list=keys"),
    /**
     * Both spec defaults are blank, since each '|' comes right after its '='.
     */
    JSON_BUILD    (ADVANCED, "build JSON", "keys=|Comma-separated field names",
                  "vars=|Comma-separated variables holding the values", "var=json"),
    JSON_PRETTY   (ADVANCED, "pretty JSON", "json={}", "var=pretty"),
    JSON_SET_KEY  (ADVANCED, "JSON set field", "json={}", "field=name", "value=|New value", "var=out"),
    JSON_REMOVE_KEY(ADVANCED, "JSON remove field", "json={}", "field=name", "var=out"),
    JSON_MERGE    (ADVANCED, "merge JSON", "json={}", "other={}|JSON whose fields are copied in", "var=out"),
    JSON_ARRAY_PUSH(ADVANCED, "JSON array add", "json=[]", "value=|Value to add", "var=out"),
    BASE64_ENCODE (ADVANCED, "Base64 encode", "text=", "var=b64"),
    BASE64_DECODE (ADVANCED, "Base64 decode", "b64=|Base64 text", "var=text"),
    URL_ENCODE    (ADVANCED, "URL encode", "text=", "var=encoded"),
    URL_DECODE    (ADVANCED, "URL decode", "text=", "var=text"),
    HASH_MD5      (ADVANCED, "MD5 hash", "text=", "var=hash"),
    HASH_SHA256   (ADVANCED, "SHA-256 hash", "text=", "var=hash"),
    FILE_READ     (ADVANCED, "read file", "path=data.txt", "var=content"),
    FILE_WRITE    (ADVANCED, "write file", "path=data.txt", "text="),
    FILE_APPEND   (ADVANCED, "append to file", "path=data.txt", "text="),
    FILE_EXISTS   (ADVANCED, "file exists", "path=data.txt", "var=exists"),
    FILE_DELETE   (ADVANCED, "delete file", "path="),
    /**
     * The own description for "dir" places it inside the scripts folder, like the shared "path"
     * entry does for files.
     */
    FILE_LIST     (ADVANCED, "list files", "dir=.|Folder inside the scripts folder", "list=files"),
    LOG_FILE      (ADVANCED, "write debug log", "text="),
    UUID_GEN      (ADVANCED, "random UUID into", "var=uuid"),
    TIMESTAMP     (ADVANCED, "unix time into", "var=ts"),
    SLEEP_MS      (ADVANCED, "sleep ms", "ms=500|Milliseconds to pause (rounded to ticks)"),
    ENV_READ      (ADVANCED, "environment variable", "env=HOME|Environment variable name", "var=v"),
    SYS_MC_VERSION(ADVANCED, "game version into", "var=ver"),
    SYS_PLAYER_UUID(ADVANCED, "player UUID into", "var=uuid"),
    SYS_SERVER_ADDR(ADVANCED, "server address into", "var=addr"),
    SYS_MEMORY_USED(ADVANCED, "memory used into", "var=mb"),
    SYS_MEMORY_MAX(ADVANCED, "max memory into", "var=mb"),
    SYS_OS        (ADVANCED, "OS name into", "var=os"),
    SYS_JAVA_VER  (ADVANCED, "Java version into", "var=ver"),
    SYS_GAME_TICKS(ADVANCED, "game ticks into", "var=ticks"),
    SYS_DAY_NUMBER(ADVANCED, "day number into", "var=day"),
    /**
     * This url spec has no '|', so its tooltip comes from the shared "Address to connect to",
     * while OPEN_URL carries its own text.
     */
    WS_CONNECT    (ADVANCED, "WebSocket connect", "socket=ws1", "url=ws://localhost:8080"),
    WS_SEND       (ADVANCED, "WebSocket send", "socket=ws1", "message=|Text to send"),
    WS_CLOSE      (ADVANCED, "WebSocket close", "socket=ws1"),
    WS_STATUS     (ADVANCED, "WebSocket status into", "socket=ws1", "var=status"),
    /**
     * The "code" slot has its own description; the shared table has no "code" entry.
     */
    JAVA_CODE     (ADVANCED, "run Java code", "code=|Java source, edited in the code editor", "var=out"),
    SHARE_SCRIPT  (ADVANCED, "copy script to clipboard"),
    MACRO_START   (ADVANCED, "start macro recording"),
    MACRO_STOP    (ADVANCED, "stop macro recording"),

    // ── Reporters (evaluated inside another block's param slot) ──────────────

    VAR_REPORT        (REPORTERS, "variable", "name=myVar|Variable to read"),
    /**
     * Reporters with no specs report zero params, just like the event and marker blocks without
     * any.
     */
    HEALTH_REPORT     (REPORTERS, "health"),
    MAX_HEALTH_REPORT (REPORTERS, "max health"),
    FOOD_REPORT       (REPORTERS, "food"),
    SATURATION_REPORT (REPORTERS, "saturation"),
    XP_REPORT         (REPORTERS, "XP level"),
    ARMOR_REPORT      (REPORTERS, "armor"),
    POS_X_REPORT      (REPORTERS, "x position"),
    POS_Y_REPORT      (REPORTERS, "y position"),
    POS_Z_REPORT      (REPORTERS, "z position"),
    VEL_X_REPORT      (REPORTERS, "x velocity"),
    VEL_Y_REPORT      (REPORTERS, "y velocity"),
    VEL_Z_REPORT      (REPORTERS, "z velocity"),
    YAW_REPORT        (REPORTERS, "yaw"),
    PITCH_REPORT      (REPORTERS, "pitch"),
    FACING_REPORT     (REPORTERS, "facing"),
    NAME_REPORT       (REPORTERS, "player name"),
    GAMEMODE_REPORT   (REPORTERS, "game mode"),
    HOTBAR_REPORT     (REPORTERS, "hotbar slot"),
    HELD_ITEM_REPORT  (REPORTERS, "held item"),
    OFFHAND_REPORT    (REPORTERS, "offhand item"),
    ON_GROUND_REPORT  (REPORTERS, "on ground?"),
    SNEAKING_REPORT   (REPORTERS, "sneaking?"),
    SPRINTING_REPORT  (REPORTERS, "sprinting?"),
    IS_FLYING_REPORT  (REPORTERS, "flying?"),
    IN_WATER_REPORT   (REPORTERS, "in water?"),
    IS_IN_LAVA_REPORT (REPORTERS, "in lava?"),
    ON_LADDER_REPORT  (REPORTERS, "climbing?"),
    HAS_EFFECT_REPORT (REPORTERS, "has effect?", "effect=speed"),
    EFFECT_LEVEL_REPORT(REPORTERS, "effect level", "effect=speed"),
    INV_COUNT_REPORT  (REPORTERS, "item count", "item=diamond"),
    INV_HAS_REPORT    (REPORTERS, "has item?", "item=diamond"),
    INV_SLOT_REPORT   (REPORTERS, "item in slot", "slot=0|Inventory slot index (0 to 8 is the hotbar)"),
    LAST_CHAT_REPORT  (REPORTERS, "last chat"),
    CLIPBOARD_REPORT  (REPORTERS, "clipboard"),
    TIME_REPORT       (REPORTERS, "time of day"),
    MOON_PHASE_REPORT (REPORTERS, "moon phase"),
    WEATHER_REPORT    (REPORTERS, "weather"),
    IS_RAINING_REPORT (REPORTERS, "raining?"),
    BIOME_REPORT      (REPORTERS, "biome"),
    DIMENSION_REPORT  (REPORTERS, "dimension"),
    LIGHT_LEVEL_REPORT(REPORTERS, "light level"),
    LOOKING_AT_REPORT (REPORTERS, "looked-at block"),
    BLOCK_BELOW_REPORT(REPORTERS, "block below"),
    BLOCK_AT_REPORT   (REPORTERS, "block at", "x=0", "y=0", "z=0"),
    NEARBY_COUNT_REPORT(REPORTERS, "entities nearby", "range=0"),
    DIST_TO_REPORT    (REPORTERS, "distance to", "x=0", "y=0", "z=0"),
    SERVER_REPORT     (REPORTERS, "server"),
    PING_REPORT       (REPORTERS, "ping"),
    FPS_REPORT        (REPORTERS, "FPS"),
    SCREEN_W_REPORT   (REPORTERS, "screen width"),
    SCREEN_H_REPORT   (REPORTERS, "screen height"),
    REAL_TIME_REPORT  (REPORTERS, "real time"),
    DATE_REPORT       (REPORTERS, "date"),
    UI_TIMER_REPORT   (REPORTERS, "timer seconds", "id=tmr"),
    BOSS_BAR_PROGRESS_REPORT(REPORTERS, "boss bar progress", "id=bar1"),
    /**
     * The "index" description here overrides the shared "Position, starting at 0" and ties it to
     * the four argument slots of CALL_FUNC.
     */
    ARG_REPORT        (REPORTERS, "argument", "index=0|Argument number (0 to 3) of the current function call"),
    /**
     * No params; the value it stands for comes from elsewhere in the program.
     */
    CALL_FUNC_RESULT  (REPORTERS, "function result"),
    ADD_REPORT        (REPORTERS, "add", "a=0", "b=0"),
    SUB_REPORT        (REPORTERS, "subtract", "a=0", "b=0"),
    MUL_REPORT        (REPORTERS, "multiply", "a=0", "b=0"),
    DIV_REPORT        (REPORTERS, "divide", "a=0", "b=0|Divisor; 0 gives 0"),
    MOD_REPORT        (REPORTERS, "remainder", "a=0", "b=0|Divisor; 0 gives 0"),
    POW_REPORT        (REPORTERS, "power", "base=0", "exponent=0"),
    MIN_REPORT        (REPORTERS, "min", "a=0", "b=0"),
    MAX_REPORT        (REPORTERS, "max", "a=0", "b=0"),
    RANDOM_REPORT     (REPORTERS, "random between", "min=0", "max=0"),
    ROUND_REPORT      (REPORTERS, "round", "value=0"),
    FLOOR_REPORT      (REPORTERS, "floor", "value=0"),
    CEIL_REPORT       (REPORTERS, "ceiling", "value=0"),
    ABS_REPORT        (REPORTERS, "absolute", "value=0"),
    SQRT_REPORT       (REPORTERS, "square root", "value=0"),
    SIGN_REPORT       (REPORTERS, "sign", "value=0"),
    EXP_REPORT        (REPORTERS, "e to the", "value=0"),
    LOG_REPORT        (REPORTERS, "logarithm", "value=0", "base=0"),
    CLAMP_REPORT      (REPORTERS, "clamp", "value=0", "min=0", "max=0"),
    LERP_REPORT       (REPORTERS, "lerp", "a=0", "b=0", "t=0"),
    FORMAT_NUM_REPORT (REPORTERS, "format number", "value=0", "digits=0"),
    SIN_REPORT        (REPORTERS, "sin", "degrees=0"),
    COS_REPORT        (REPORTERS, "cos", "degrees=0"),
    TAN_REPORT        (REPORTERS, "tan", "degrees=0"),
    ATAN2_REPORT      (REPORTERS, "atan2", "y=0|Y side of the angle", "x=0|X side of the angle"),
    DIST3D_REPORT     (REPORTERS, "vector length", "dx=0|X offset", "dy=0|Y offset", "dz=0|Z offset"),
    BIT_AND_REPORT    (REPORTERS, "bitwise and", "a=0", "b=0"),
    BIT_OR_REPORT     (REPORTERS, "bitwise or", "a=0", "b=0"),
    BIT_XOR_REPORT    (REPORTERS, "bitwise xor", "a=0", "b=0"),
    BIT_NOT_REPORT    (REPORTERS, "bitwise not", "a=0"),
    BIT_SHL_REPORT    (REPORTERS, "shift left", "a=0", "bits=0|Bits to shift by"),
    BIT_SHR_REPORT    (REPORTERS, "shift right", "a=0", "bits=0|Bits to shift by"),
    TO_NUMBER_REPORT  (REPORTERS, "to number", "text=0"),
    IS_NUMBER_REPORT  (REPORTERS, "is number?", "text="),
    JOIN_REPORT       (REPORTERS, "join", "text=", "more=|Text added at the end"),
    LENGTH_REPORT     (REPORTERS, "length of", "text="),
    UPPER_REPORT      (REPORTERS, "uppercase", "text="),
    LOWER_REPORT      (REPORTERS, "lowercase", "text="),
    TRIM_REPORT       (REPORTERS, "trim", "text="),
    REVERSE_STR_REPORT(REPORTERS, "reverse", "text="),
    INTERP_REPORT     (REPORTERS, "fill in", "template=|Text whose {name} parts are filled in"),
    CONTAINS_REPORT   (REPORTERS, "contains?", "text=", "part="),
    STARTS_WITH_REPORT(REPORTERS, "starts with?", "text=", "part="),
    ENDS_WITH_REPORT  (REPORTERS, "ends with?", "text=", "part="),
    INDEX_OF_REPORT   (REPORTERS, "index of", "text=", "part="),
    CHAR_AT_REPORT    (REPORTERS, "letter at", "text=", "index=0"),
    SUBSTR_REPORT     (REPORTERS, "substring", "text=", "start=0|Index of the first character", "length=0|Number of characters"),
    REPLACE_REPORT    (REPORTERS, "replace", "text=", "part=", "with=|Replacement text"),
    REPEAT_STR_REPORT (REPORTERS, "repeat text", "text=", "times=0|Repeat count (up to 1000)"),
    PAD_LEFT_REPORT   (REPORTERS, "pad left", "text=", "length=0|Minimum length", "pad= |Pad character"),
    PAD_RIGHT_REPORT  (REPORTERS, "pad right", "text=", "length=0|Minimum length", "pad= |Pad character"),
    SPLIT_GET_REPORT  (REPORTERS, "split part", "text=", "sep=,", "index=0"),
    SPLIT_COUNT_REPORT(REPORTERS, "split count", "text=", "sep=,"),
    REGEX_TEST_REPORT (REPORTERS, "matches regex?", "text=", "pattern=\\d+"),
    REGEX_MATCH_REPORT(REPORTERS, "regex match", "text=", "pattern=(\\d+)", "group=0|Capture group; 0 = whole match"),
    /**
     * The "op" slot of this constant receives TERNARY_OPS rather than COND_OPS, since
     * dropdownOptions checks for this exact type; then and else sit at indices 3 and 4.
     */
    TERNARY_REPORT    (REPORTERS, "if then else", Shared.COND_VAR, Shared.COND_OP, Shared.COND_VALUE,
                      "then=yes|Result when the comparison holds", "else=no|Result otherwise"),
    JSON_GET_REPORT   (REPORTERS, "JSON field", "json={}", "field=name"),
    LIST_GET_REPORT   (REPORTERS, "item of list", "list=myList", "index=0"),
    LIST_LENGTH_REPORT(REPORTERS, "length of list", "list=myList"),
    LIST_CONTAINS_REPORT(REPORTERS, "list contains?", "list=myList", "value=|Value to look for"),
    LIST_INDEX_REPORT (REPORTERS, "index in list", "list=myList", "value=item|Value to look for"),
    MAP_GET_REPORT    (REPORTERS, "map value", "map=myMap", "entry=k"),
    /**
     * The semicolon ends the constant list; the fields and methods below apply to every constant
     * above.
     */
    MAP_HAS_REPORT    (REPORTERS, "map has?", "map=myMap", "entry=k");

    /** Palette category; also decides colour, and EVENTS marks a stack's trigger. */
    public final BlockCategory category;
    /** Text shown on the palette and on the canvas block. */
    public final String label;

    /**
     * Param names by index, one per spec; names, defaults and descs always have the same length
     * because the constructor creates them together.
     */
    private final String[] names;
    /**
     * Default text by index, taken from between '=' and the first '|' after it.
     */
    private final String[] defaults;
    /** Own param descriptions; null entries fall back to {@link Shared#DESC}. */
    private final String[] descs;

    /**
     * Runs once per constant while the enum class initializes, before BlockType's own static
     * arrays such as COND_OPS are assigned, so it must not read them; the Shared specs it receives
     * are compile-time string constants. Every spec needs an '=': without one indexOf gives -1 and
     * substring(0, -1) throws during class initialization.
     */
    BlockType(BlockCategory category, String label, String... params) {
        this.category = category;
        this.label    = label;
        int n = params.length;
        // The three arrays are sized together from the spec count, so each index valid for names
        // is valid for the others.
        names = new String[n]; defaults = new String[n]; descs = new String[n];
        for (int i = 0; i < n; i++) {
            // "name=default|desc": the first '=' ends the name, so a default may itself hold '='.
            String p   = params[i];
            // Example with COND_OP, "op===|Comparison...": the first '=' is at index 2, so the
            // name is "op".
            int eq     = p.indexOf('=');
            // The '|' search starts at the first '=', so a '|' inside a default cannot be stored:
            // "pattern=a|b" would give default "a" and description "b". A description may hold
            // '|', since only the first one splits.
            int bar    = p.indexOf('|', eq);
            names[i]    = p.substring(0, eq);
            // For "op===|...", bar is 5 and the default is substring(3, 5), "=="; for "ticks=20"
            // there is no bar, so everything after the '=' becomes the default, "20".
            defaults[i] = bar < 0 ? p.substring(eq + 1) : p.substring(eq + 1, bar);
            // A spec ending in '|' would give an empty, non-null description, which paramDesc then
            // returns instead of the shared entry.
            descs[i]    = bar < 0 ? null : p.substring(bar + 1);
        }
    }

    /** Number of params the block's reader uses. */
    public int paramCount() { return names.length; }

    /** Short param name, shown in the palette hint and the param tooltip. */
    public String paramName(int i) { return inRange(i) ? names[i] : ""; }

    /** What the reader does with param i. */
    public String paramDesc(int i) {
        // Out-of-range indices, including any index on a block without params, answer blank rather
        // than throwing.
        if (!inRange(i)) return "";
        // The own description wins; only when it is null is the shared table looked up by name,
        // and a name missing there yields blank. Example: MOVE_FORWARD slot 0 has no own text, so
        // "ticks" gives the shared tick description.
        return descs[i] != null ? descs[i] : Shared.DESC.getOrDefault(names[i], "");
    }

    /** Value a new block starts with; the reader falls back to it when the slot is blank. */
    public String paramDefault(int i) { return inRange(i) ? defaults[i] : ""; }

    /** Blocks with a body; the library flattens them and adds their end markers. */
    public boolean isContainerType() {
        // Membership is listed by constant; the default arm makes any constant not named here,
        // including a newly added one, a plain block without a body.
        return switch (this) {
            case REPEAT, IF, IF_ELSE, WHILE, FOREVER, FOR_EACH, TRY, DEF_FUNC -> true;
            default -> false;
        };
    }

    /** Markers made by flattening; hidden from the palette. */
    public boolean isStructural() {
        // None of these eight markers is also a container, so the two checks never both return
        // true for one constant.
        return switch (this) {
            case ELSE, END_IF, END_WHILE, END_FOREVER, END_FOR_EACH, END_FUNC, CATCH_MARK, END_TRY_MARK -> true;
            default -> false;
        };
    }

    /** Fixed choices for a param slot, or null where the param is free text. */
    public static String[] dropdownOptions(BlockType type, int param) {
        // A null type or an index outside the block's params gives null, the same answer as a
        // free-text slot.
        if (type == null || !type.inRange(param)) return null;
        // The choice depends only on the param's name, so adding a param named for example "style"
        // or "on" to another block gives it that dropdown too.
        String[] opts = switch (type.names[param]) {
            // TERNARY_REPORT is the only block that swaps lists for "op"; every other condition
            // slot gets COND_OPS.
            case "op"        -> type == TERNARY_REPORT ? TERNARY_OPS : COND_OPS;
            case "anchor"    -> ANCHORS;
            case "barColor"  -> BOSS_BAR_COLORS;
            case "style"     -> BOSS_BAR_STYLES;
            case "particle"  -> PARTICLES;
            case "direction" -> SCROLL_DIRS;
            case "button"    -> MOUSE_BUTTONS;
            case "state"     -> F3_STATES;
            case "hand"      -> HANDS;
            case "order"     -> SORT_ORDERS;
            // Four names share one list, so these slots all offer exactly "true" and "false".
            case "on", "visible", "enabled", "countdown" -> BOOLEANS;
            default -> null;
        };
        // Each call hands out a copy, so a caller that edits the array cannot change the options
        // other blocks see.
        return opts != null ? opts.clone() : null;
    }

    /**
     * Shared bounds check for the accessors and dropdownOptions; a negative index or one equal to
     * paramCount is out of range.
     */
    private boolean inRange(int i) { return i >= 0 && i < names.length; }

    // ── Dropdown choices: the exact strings the readers compare ──────────────

    /** Operators of the interpreter's condition check. */
    private static final String[] COND_OPS =
        { "==", "!=", ">", "<", ">=", "<=", "contains", "!contains", "starts", "ends" };
    /** The ternary reporter has no "!contains". */
    private static final String[] TERNARY_OPS =
        { "==", "!=", ">", "<", ">=", "<=", "contains", "starts", "ends" };
    /** Names of UIElement.Anchor. */
    private static final String[] ANCHORS = {
        "NONE", "TOP_LEFT", "TOP_RIGHT", "TOP_CENTER", "BOTTOM_LEFT", "BOTTOM_RIGHT",
        "BOTTOM_CENTER", "CENTER", "LEFT_CENTER", "RIGHT_CENTER" };
    /**
     * Offered for any "barColor" param; the strings are compared exactly as written, in upper
     * case.
     */
    private static final String[] BOSS_BAR_COLORS =
        { "PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE" };
    /**
     * Offered for any "style" param; PROGRESS, the default in both boss bar blocks that use it,
     * comes first.
     */
    private static final String[] BOSS_BAR_STYLES =
        { "PROGRESS", "NOTCHED_6", "NOTCHED_10", "NOTCHED_12", "NOTCHED_20" };
    /** Names the interpreter's particle resolver knows. */
    private static final String[] PARTICLES = {
        "flame", "smoke", "heart", "note", "portal", "explosion", "firework", "star", "crit",
        "magic", "cloud", "bubble", "splash", "lava", "ash", "soul", "snowflake", "cherry" };
    /**
     * Two-choice lists for the slots named direction, button, state, hand and order, picked by
     * dropdownOptions from the name.
     */
    private static final String[] SCROLL_DIRS   = { "up", "down" };
    private static final String[] MOUSE_BUTTONS = { "left", "right", "middle" };
    private static final String[] F3_STATES     = { "open", "close" };
    private static final String[] HANDS         = { "main", "off" };
    private static final String[] SORT_ORDERS   = { "asc", "desc", "num-asc", "num-desc" };
    /**
     * Used for the on, visible, enabled and countdown slots; the options are lower-case text, not
     * Java booleans.
     */
    private static final String[] BOOLEANS      = { "true", "false" };

    /** Param specs and descriptions shared by many blocks. */
    private static final class Shared {
        /** The three params of the interpreter's condition check. */
        static final String COND_VAR   = "var=myVar|Variable whose value is compared";
        /**
         * The triple '=' parses as name "op" followed by the default "==", because the name ends
         * at the first '='.
         */
        static final String COND_OP    = "op===|Comparison; numbers compare as numbers, otherwise as text";
        /**
         * Default value "0"; with the default op this makes a freshly placed condition compare var
         * with 0.
         */
        static final String COND_VALUE = "value=0|Value to compare with";

        /**
         * Map.ofEntries builds an unmodifiable map and rejects duplicate keys at class load, so
         * each param name can have only one shared description; a name missing here gives no
         * tooltip unless the block supplies its own.
         */
        static final Map<String, String> DESC = Map.ofEntries(
            Map.entry("var",      "Variable that receives the result"),
            Map.entry("name",     "Variable to change"),
            Map.entry("ticks",    "Duration in ticks (20 ticks = 1 second)"),
            Map.entry("slot",     "Hotbar slot, 1 to 9"),
            Map.entry("list",     "List name"),
            Map.entry("map",      "Map name"),
            Map.entry("entry",    "Key of the map entry"),
            Map.entry("id",       "Overlay element id"),
            Map.entry("x",        "X coordinate"),
            Map.entry("y",        "Y coordinate"),
            Map.entry("z",        "Z coordinate"),
            Map.entry("x1",       "Start X"),
            Map.entry("y1",       "Start Y"),
            Map.entry("z1",       "Start Z"),
            Map.entry("x2",       "End X"),
            Map.entry("y2",       "End Y"),
            Map.entry("z2",       "End Z"),
            Map.entry("w",        "Width in pixels"),
            Map.entry("h",        "Height in pixels"),
            Map.entry("color",    "Colour as #RRGGBB or #AARRGGBB"),
            Map.entry("text",     "Text; {name} inserts a variable's value"),
            Map.entry("title",    "Title text"),
            Map.entry("subtitle", "Second line of text"),
            Map.entry("label",    "Button text"),
            Map.entry("progress", "Fill from 0 to 1"),
            Map.entry("json",     "JSON text"),
            Map.entry("field",    "JSON field name"),
            Map.entry("url",      "Address to connect to"),
            Map.entry("path",     "File path inside the scripts folder"),
            Map.entry("socket",   "WebSocket connection id"),
            Map.entry("screen",   "Custom screen id"),
            Map.entry("btn",      "Button id"),
            Map.entry("input",    "Input field id"),
            Map.entry("signal",   "Broadcast signal name"),
            Map.entry("function", "Function name, as in its define block"),
            Map.entry("arg0",     "Argument 0, read with the argument reporter"),
            Map.entry("arg1",     "Argument 1, read with the argument reporter"),
            Map.entry("arg2",     "Argument 2, read with the argument reporter"),
            Map.entry("arg3",     "Argument 3, read with the argument reporter"),
            Map.entry("effect",   "Effect id without namespace, e.g. speed"),
            Map.entry("item",     "Item id without namespace, e.g. diamond"),
            Map.entry("particle", "Particle type"),
            Map.entry("count",    "Number of particles"),
            Map.entry("range",    "Distance in blocks"),
            Map.entry("degrees",  "Angle in degrees"),
            Map.entry("digits",   "Decimal places"),
            Map.entry("exponent", "Power to raise to"),
            Map.entry("base",     "Base number"),
            Map.entry("value",    "Input number"),
            Map.entry("min",      "Lower bound"),
            Map.entry("max",      "Upper bound"),
            Map.entry("a",        "First number"),
            Map.entry("b",        "Second number"),
            Map.entry("t",        "Blend factor, 0 gives a and 1 gives b"),
            Map.entry("index",    "Position, starting at 0"),
            Map.entry("times",    "How many times"),
            Map.entry("part",     "Text to look for"),
            Map.entry("sep",      "Separator text"),
            Map.entry("pattern",  "Regular expression"),
            Map.entry("on",       "true or false"),
            Map.entry("visible",  "true shows the element, false hides it"),
            Map.entry("enabled",  "true enables the button, false disables it"),
            Map.entry("barColor", "Boss bar colour"),
            Map.entry("style",    "Boss bar style"));

        /**
         * Holder of constants only, never instantiated; its DESC map is created when paramDesc
         * first touches the class.
         */
        private Shared() {}
    }
}
