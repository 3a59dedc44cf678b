// The example host: it does the part Minecraft with Fabric plays for the mod. It makes the
// stand-in client (a GLFW window, a player standing in a small level), calls the entrypoints that
// fabric.mod.json names, applies the mixins config's injections as the loader would, then plays
// host events read one a line from standard input (or called by a test) and prints what changed.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class ExampleHost {
    public final Minecraft mc;
    public final ClientPacketListener connection = new ClientPacketListener();
    /** What the last tick drew: the HUD and open screen's texts, and the level's lines. */
    public GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();
    public LevelRenderContext lastLevel = new LevelRenderContext(new Vec3(0, 0, 0));
    private final Map<String, List<Object[]>> injections = new HashMap<>();
    private final List<Integer> tapped = new ArrayList<>();
    private double mouseX, mouseY;
    /** The mouse button down, drag and up use (0 left, 1 right, 2 middle). */
    public int button = 0;

    /** Makes the client and loads the mod: entrypoints (main, then client) and mixins. */
    public ExampleHost(File gameDirectory, boolean visible) {
        gameDirectory.mkdirs();
        mc = new Minecraft(gameDirectory, new Window(640, 360, visible));
        Block air = new Block("air"), stone = new Block("stone");
        new Block("torch");
        mc.level = new ClientLevel(air);
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) mc.level.setBlock(new BlockPos(x, 63, z), stone);
        mc.player = new LocalPlayer(new EntityType("player"), "Player", connection);
        mc.player.setPos(0.5, 64, 0.5);
        mc.player.getInventory().setItem(0, new ItemStack(new Item("diamond_sword", "Diamond Sword"), 1));
        mc.player.getInventory().setItem(1, new ItemStack(new Item("cobblestone", "Cobblestone"), 32));
        mc.connection = connection;
        mc.gameMode = new MultiPlayerGameMode();
        loadMod();
        if (visible) listenToWindow(mc.getWindow().handle());
    }

    // ── Loading, as Fabric Loader would ──────────────────────────────────────

    private void loadMod() {
        String modJson = resource("fabric.mod.json");
        for (String kind : new String[]{"main", "client"}) {
            for (String cls : jsonList(modJson, kind)) {
                try {
                    Object entry = Class.forName(cls).getDeclaredConstructor().newInstance();
                    if (entry instanceof ModInitializer m) m.onInitialize();
                    if (entry instanceof ClientModInitializer c) c.onInitializeClient();
                    System.out.println("loaded " + kind + " entrypoint " + cls);
                } catch (ReflectiveOperationException | LinkageError e) {
                    System.out.println("could not load " + kind + " entrypoint " + cls + ": " + e);
                }
            }
        }
        for (String config : jsonList(modJson, "mixins")) {
            String json = resource(config);
            String pkg = jsonString(json, "package");
            List<String> names = new ArrayList<>(jsonList(json, "mixins"));
            names.addAll(jsonList(json, "client"));
            for (String name : names) applyMixin(pkg + "." + name);
        }
    }

    /** Reads the mixin's @Mixin target and @Inject methods from its class file, as the loader does. */
    private void applyMixin(String className) {
        try (InputStream in = resourceStream(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            List<String> targets = new ArrayList<>();
            for (AnnotationNode a : node.invisibleAnnotations) {
                // Targets are read as class literals from the annotation's first attribute; Mixin
                // also accepts target classes named by string, which this reading does not take.
                if (a.desc.endsWith("/Mixin;")) for (Object t : (List<?>) a.values.get(1)) targets.add(((org.objectweb.asm.Type) t).getClassName());
            }
            Class<?> mixin = Class.forName(className);
            // Handlers run on one new instance of the mixin class, not on the target object, so a
            // handler's this and fields are not the target's; Mixin instead merges the handler
            // into the target class.
            Object instance = mixin.getDeclaredConstructor().newInstance();
            for (MethodNode m : node.methods) {
                if (m.visibleAnnotations == null) continue;
                for (AnnotationNode a : m.visibleAnnotations) {
                    if (!a.desc.endsWith("/Inject;")) continue;
                    // Only the first method named in the annotation is targeted, and its @At is
                    // not read. Handlers run exactly when the host calls inject, which scroll does
                    // before onScroll and advancement does after the toast's constructor. Mixin
                    // injects into each listed method, at the point its @At names.
                    String target = String.valueOf(((List<?>) a.values.get(a.values.indexOf("method") + 1)).get(0));
                    Method method = null;
                    // A mixin method is found by name alone, so of two overloads the last one
                    // listed wins.
                    for (Method cand : mixin.getDeclaredMethods()) if (cand.getName().equals(m.name)) method = cand;
                    method.setAccessible(true);
                    for (String t : targets) injections.computeIfAbsent(t + "." + target, k -> new ArrayList<>()).add(new Object[]{instance, method});
                }
            }
            System.out.println("applied mixin " + className + " to " + targets);
        } catch (Exception | LinkageError e) {
            System.out.println("could not apply mixin " + className + ": " + e);
        }
    }

    /** Runs the injected methods for a target method, before the host runs the method itself. */
    public void inject(Class<?> target, String method, Object... args) {
        for (Object[] inj : injections.getOrDefault(target.getName() + "." + method, List.of())) {
            Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
            // The handler gets a fresh CallbackInfo marked not cancellable, and the host's callers
            // run the target whatever the handler does; under Mixin, a cancellable injection can
            // skip the rest of the target.
            full[args.length] = new CallbackInfo(method, false);
            try { ((Method) inj[1]).invoke(inj[0], full); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e.getCause()); }
        }
    }

    private static InputStream resourceStream(String name) {
        InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("missing resource " + name);
        return in;
    }

    private static String resource(String name) {
        try (InputStream in = resourceStream(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static List<String> jsonList(String json, String key) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (m.find()) {
            Matcher s = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1));
            while (s.find()) out.add(s.group(1));
        }
        return out;
    }

    // ── Host events ─────────────────────────────────────────────────────────

    /** One client tick: input, the player's movement, the tick listeners, then HUD and level. */
    public void tick() {
        if (mc.getWindow().realInput()) GLFW.glfwPollEvents();
        LocalPlayer p = mc.player;
        p.tickCount++;
        mc.level.gameTime++;
        mc.level.clockTime++;
        double yaw = Math.toRadians(p.getYRot()), fwd = 0, side = 0;
        if (mc.options.keyUp.isDown()) fwd += 0.2;
        if (mc.options.keyDown.isDown()) fwd -= 0.2;
        if (mc.options.keyLeft.isDown()) side += 0.2;
        if (mc.options.keyRight.isDown()) side -= 0.2;
        Vec3 v = p.getDeltaMovement();
        // Movement is simplified: each held key adds a fixed 0.2 along or across the facing,
        // sideways speed halves each tick, and gravity is 0.08 with no drag. The only floor is y
        // 64 whatever blocks the level holds, whereas Minecraft collides with the level's blocks.
        double nx = p.getX() + v.x - Math.sin(yaw) * fwd + Math.cos(yaw) * side;
        double nz = p.getZ() + v.z + Math.cos(yaw) * fwd + Math.sin(yaw) * side;
        double ny = p.getY() + v.y, vy = v.y - 0.08;
        if (ny <= 64 && p.getY() >= 64) { ny = 64; vy = 0; }
        p.onGround = ny <= 64;
        p.setPos(nx, ny, nz);
        p.setDeltaMovement(v.x * 0.5, p.onGround ? 0 : vy, v.z * 0.5);
        p.effects.removeIf(e -> !e.tick());
        while (mc.options.keyInventory.consumeClick()) if (mc.gui.screen() == null) mc.gui.setScreen(new InventoryScreen());
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
        for (int key : tapped) setKey(key, false);
        tapped.clear();
        // Minecraft draws frames on a loop of its own, apart from ticks; here each tick ends with
        // exactly one frame.
        render();
    }

    /** Draws a frame: the HUD elements, the open screen over them, then the level's world draws. */
    public void render() {
        lastFrame = new GuiGraphicsExtractor();
        for (HudElement e : HudElementRegistry.elements().values()) e.extractRenderState(lastFrame, new DeltaTracker(0f));
        Screen s = mc.gui.screen();
        if (s != null) s.extractRenderState(lastFrame, (int) mouseX, (int) mouseY, 0f);
        lastLevel = new LevelRenderContext(new Vec3(mc.player.getX(), mc.player.getY() + mc.player.getEyeHeight(), mc.player.getZ()));
        for (LevelRenderEvents.BeforeGizmos l : LevelRenderEvents.BEFORE_GIZMOS.listeners()) l.beforeGizmos(lastLevel);
    }

    public static int keyCode(String name) {
        try { return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException("unknown key " + name); }
    }

    private void setKey(int code, boolean down) {
        if (down) mc.getWindow().keysDown.add(code); else mc.getWindow().keysDown.remove(code);
        KeyMapping.set(new InputConstants.Key(code), down);
    }

    /** A key pressed and released: the open screen gets it, else the key mappings; down one tick. */
    public void key(String name) {
        int code = keyCode(name);
        tapped.add(code);
        keyDown(code, 0, 0);
    }

    private void keyDown(int code, int scancode, int mods) {
        setKey(code, true);
        if (mc.gui.screen() != null) mc.gui.screen().keyPressed(new KeyEvent(code, scancode, mods));
        else KeyMapping.click(new InputConstants.Key(code));
    }

    /** With a real display, the window's keyboard and mouse events reach the host's handlers. */
    private void listenToWindow(long w) {
        boolean[] pressed = {false};
        GLFW.glfwSetKeyCallback(w, (win, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) keyDown(key, scancode, mods);
            else if (action == GLFW.GLFW_RELEASE) setKey(key, false);
        });
        GLFW.glfwSetCharCallback(w, (win, cp) -> type(Character.toString(cp)));
        GLFW.glfwSetMouseButtonCallback(w, (win, btn, action, mods) -> {
            button = btn;
            pressed[0] = action == GLFW.GLFW_PRESS;
            if (pressed[0]) down(mouseX, mouseY); else up(mouseX, mouseY);
        });
        GLFW.glfwSetCursorPosCallback(w, (win, x, y) -> {
            if (pressed[0]) drag(x, y); else { mouseX = x; mouseY = y; }
        });
        GLFW.glfwSetScrollCallback(w, (win, dx, dy) -> scroll(dy));
    }

    public void hold(String name) {
        int code = keyCode(name);
        setKey(code, true);
        if (mc.gui.screen() == null) KeyMapping.click(new InputConstants.Key(code));
    }

    public void release(String name) { setKey(keyCode(name), false); }

    /** A key or a chord such as ctrl+s or shift+tab to the open screen. */
    public void press(String chord) {
        String[] parts = chord.split("\\+");
        int mods = 0;
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            String m = parts[i].toLowerCase();
            int code = keyCode(m.equals("ctrl") ? "LEFT_CONTROL" : m.equals("shift") ? "LEFT_SHIFT" : "LEFT_ALT");
            mods |= m.equals("ctrl") ? GLFW.GLFW_MOD_CONTROL : m.equals("shift") ? GLFW.GLFW_MOD_SHIFT : GLFW.GLFW_MOD_ALT;
            setKey(code, true);
            held.add(code);
        }
        Screen s = mc.gui.screen();
        if (s != null) s.keyPressed(new KeyEvent(keyCode(parts[parts.length - 1]), 0, mods));
        for (int code : held) setKey(code, false);
    }

    public void type(String text) {
        Screen s = mc.gui.screen();
        if (s != null) text.codePoints().forEach(cp -> s.charTyped(new CharacterEvent(cp, 0)));
    }

    /** Mouse down on the open screen; with none open, the key mapped to that button (left: attack). */
    public void down(double x, double y) {
        mouseX = x; mouseY = y;
        Screen s = mc.gui.screen();
        // With no screen open, the button number itself (0, 1 or 2) is set and clicked as a
        // keyboard key code, whereas Minecraft keeps mouse buttons apart as
        // InputConstants.Type.MOUSE keys.
        if (s != null) s.mouseClicked(new MouseButtonEvent(x, y, button), false);
        else { setKey(button, true); KeyMapping.click(new InputConstants.Key(button)); }
    }

    public void drag(double x, double y) {
        Screen s = mc.gui.screen();
        if (s != null) s.mouseDragged(new MouseButtonEvent(x, y, button), x - mouseX, y - mouseY);
        mouseX = x; mouseY = y;
    }

    public void up(double x, double y) {
        mouseX = x; mouseY = y;
        Screen s = mc.gui.screen();
        if (s != null) s.mouseReleased(new MouseButtonEvent(x, y, button));
        setKey(button, false);
    }

    /** Down and up; in game the button stays down for one tick, as a key does. */
    public void click(double x, double y) {
        boolean inGame = mc.gui.screen() == null;
        down(x, y);
        if (inGame) tapped.add(button); else up(x, y);
    }

    /** The mouse moves with no button down: the next frames draw their hover there. */
    public void move(double x, double y) { mouseX = x; mouseY = y; }

    public void scroll(double dy) {
        Screen s = mc.gui.screen();
        if (s != null) s.mouseScrolled(mouseX, mouseY, 0, dy);
        inject(mc.mouseHandler.getClass(), "onScroll", mc.getWindow().handle(), 0.0, dy);
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, dy);
    }

    /** A message from the server: "<Name> text" is a player's chat, anything else a game message. */
    public void chat(String text) {
        // The text alone decides whether a line is player chat, by matching <Name> with a
        // word-character name; Minecraft decides by the kind of packet the server sent.
        Matcher m = Pattern.compile("^<(\\w+)> (.*)$").matcher(text);
        Component msg = Component.literal(text);
        if (m.matches()) {
            // The sender's UUID is derived from the name's bytes, so a given name always gets the
            // same id, unlike the account id a server would send.
            GameProfile sender = new GameProfile(UUID.nameUUIDFromBytes(m.group(1).getBytes()), m.group(1));
            for (ClientReceiveMessageEvents.Chat l : ClientReceiveMessageEvents.CHAT.listeners())
                l.onReceiveChatMessage(msg, new PlayerChatMessage(m.group(2)), sender, new ChatType.Bound(Component.literal(m.group(1))), java.time.Instant.now());
        } else {
            for (ClientReceiveMessageEvents.Game l : ClientReceiveMessageEvents.GAME.listeners()) l.onReceiveGameMessage(msg, false);
        }
    }

    /** The player sends chat, or a /command (the client's send methods fire the send events). */
    public void send(String text) {
        if (text.startsWith("/")) connection.sendCommand(text.substring(1)); else connection.sendChat(text);
    }

    /** The player newly earns an advancement: the game makes its toast, which the mixin hooks. */
    public void advancement(String id) {
        AdvancementHolder holder = new AdvancementHolder(Identifier.parse(id));
        new AdvancementToast(holder);
        inject(AdvancementToast.class, "<init>", holder);
    }

    public void join() {
        // Listeners get null where Fabric passes a PacketSender.
        for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(connection, null, mc);
    }

    /** World and player fields a server would change. */
    public void set(String name, String value) {
        String[] v = value.trim().split("\\s+");
        LocalPlayer p = mc.player;
        switch (name) {
            case "pos" -> p.setPos(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
            case "yaw" -> p.setYRot(Float.parseFloat(v[0]));
            case "health" -> p.health = Float.parseFloat(v[0]);
            case "food" -> p.getFoodData().foodLevel = Integer.parseInt(v[0]);
            case "xp" -> p.experienceLevel = Integer.parseInt(v[0]);
            case "rain" -> mc.level.raining = Boolean.parseBoolean(v[0]);
            case "time" -> mc.level.clockTime = Long.parseLong(v[0]);
            case "biome" -> mc.level.biome = v[0];
            case "dimension" -> mc.level.dimension = v[0];
            case "gamemode" -> mc.gameMode.playerMode = GameType.valueOf(v[0].toUpperCase());
            case "effect" -> {
                p.effects.removeIf(e -> Identifier.parse(v[0]).equals(BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value())));
                if (v.length > 2) p.effects.add(new MobEffectInstance(new MobEffect(v[0]), Integer.parseInt(v[2]), Integer.parseInt(v[1])));
            }
            case "look" -> mc.hitResult = v[0].equals("none") ? BlockHitResult.miss(p.blockPosition()) : new BlockHitResult(new BlockPos(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])));
            case "water" -> p.inWater = Boolean.parseBoolean(v[0]);
            case "flying" -> p.getAbilities().flying = Boolean.parseBoolean(v[0]);
            case "riding" -> p.passenger = Boolean.parseBoolean(v[0]);
            case "saturation" -> p.getFoodData().saturationLevel = Float.parseFloat(v[0]);
            case "armor" -> p.armor = Integer.parseInt(v[0]);
            case "slot" -> p.getInventory().setSelectedSlot(Integer.parseInt(v[0]) - 1);
            case "thunder" -> mc.level.thundering = Boolean.parseBoolean(v[0]);
            case "server" -> mc.currentServer = new ServerData(v[0], v[0]);
            case "ping" -> connection.playerInfo.computeIfAbsent(p.getUUID(), id -> new PlayerInfo()).latency = Integer.parseInt(v[0]);
            case "entity" -> {
                if (v[0].equals("none")) { mc.level.entities.clear(); return; }
                Entity e = new Entity(entityTypes.computeIfAbsent(v[0], EntityType::new), v[0]);
                e.setPos(Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
                mc.level.entities.add(e);
            }
            case "block" -> {
                Identifier id = Identifier.parse(v[3]);
                Block block = null;
                for (Block b : knownBlocks) if (id.equals(BuiltInRegistries.BLOCK.getKey(b))) block = b;
                if (block == null) { block = new Block(v[3]); knownBlocks.add(block); }
                mc.level.setBlock(new BlockPos(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])), block);
            }
            default -> throw new IllegalArgumentException("unknown field " + name);
        }
    }

    private final List<Block> knownBlocks = new ArrayList<>();
    private final Map<String, EntityType> entityTypes = new HashMap<>();

    /** What a person would see: the open screen, what was drawn, and the host's record. */
    public List<String> record() {
        List<String> out = new ArrayList<>();
        Screen s = mc.gui.screen();
        out.add("screen: " + (s == null ? "none" : s.getClass().getSimpleName()));
        for (GuiGraphicsExtractor.Text t : lastFrame.texts) out.add("text @" + t.x() + "," + t.y() + ": " + t.text());
        for (String c : connection.chatSent) out.add("chat sent: " + c);
        for (String c : connection.commandsSent) out.add("command sent: /" + c);
        if (mc.gui.hud.title != null) out.add("title: " + mc.gui.hud.title.getString());
        if (mc.gui.hud.subtitle != null) out.add("subtitle: " + mc.gui.hud.subtitle.getString());
        for (Component c : mc.player.actionBar) out.add("action bar: " + c.getString());
        for (var b : mc.gui.hud.getBossOverlay().bars().values()) out.add(String.format("boss bar: %s %.2f", b.getName().getString(), b.getProgress()));
        for (SystemToast t : mc.gui.toastManager().toasts) out.add("toast: " + t.title().getString() + (t.message() != null ? " / " + t.message().getString() : ""));
        for (var snd : mc.player.soundsPlayed) out.add("sound: " + snd.location());
        for (var pt : mc.level.particles) out.add("particle: " + pt.type().name() + " @" + pt.x() + "," + pt.y() + "," + pt.z());
        for (String n : mc.getNarrator().spoken) out.add("narrated: " + n);
        for (var l : lastLevel.lines) out.add(String.format("world line %.1f,%.1f,%.1f -> %.1f,%.1f,%.1f #%08X", l.x1(), l.y1(), l.z1(), l.x2(), l.y2(), l.z2(), l.argb()));
        for (var l : lastLevel.labels) out.add("world label: " + l.text());
        out.add(String.format("player @%.2f,%.2f,%.2f yaw %.1f health %.1f", mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot(), mc.player.health));
        return out;
    }

    /** Plays one event line; returns false on quit. */
    public boolean run(String line) {
        String[] w = line.trim().split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "" -> {}
            case "tick" -> { int n = arg.isEmpty() ? 1 : Integer.parseInt(arg.trim()); for (int i = 0; i < n; i++) tick(); }
            case "key" -> key(arg.trim());
            case "hold" -> hold(arg.trim());
            case "release" -> release(arg.trim());
            case "type" -> type(arg);
            case "press" -> press(arg.trim());
            case "click", "down", "drag", "up" -> {
                String[] xy = arg.trim().split("\\s+");
                double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
                switch (w[0]) { case "click" -> click(x, y); case "down" -> down(x, y); case "drag" -> drag(x, y); default -> up(x, y); }
            }
            case "button" -> {
                int b = List.of("left", "right", "middle").indexOf(arg.trim());
                if (b < 0) throw new IllegalArgumentException("unknown button " + arg);
                button = b;
            }
            case "move" -> { String[] xy = arg.trim().split("\\s+"); move(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])); }
            case "scroll" -> scroll(Double.parseDouble(arg.trim()));
            case "chat" -> chat(arg);
            case "send" -> send(arg);
            case "join" -> join();
            case "advancement" -> advancement(arg.trim());
            case "set" -> { String[] nv = arg.trim().split(" ", 2); set(nv[0], nv.length > 1 ? nv[1] : ""); }
            case "show" -> { render(); record().forEach(System.out::println); }
            case "quit" -> { return false; }
            default -> System.out.println("unknown event: " + w[0]);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: ExampleHost <game directory>"); System.exit(2); }
        String display = System.getenv("DISPLAY");
        ExampleHost host = new ExampleHost(new File(args[0]), display != null && !display.isEmpty());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<String> before = host.record();
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            boolean go;
            try { go = host.run(line); }
            catch (RuntimeException e) { System.out.println("error: " + e); go = true; }
            if (!go) break;
            if (!line.trim().startsWith("show")) {
                host.render();
                List<String> after = host.record();
                List<String> changed = new ArrayList<>(after);
                for (String s : before) changed.remove(s);
                changed.forEach(s -> System.out.println("  " + s));
                before = after;
            } else before = host.record();
        }
        System.exit(0);
    }
}
