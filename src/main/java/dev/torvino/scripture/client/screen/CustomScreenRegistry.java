/*
 * A static store of runtime-defined screens that maps each screen id to an ordered, mutable widget
 * list, which CustomScreen reads every frame. Each adder creates a screen's list on first use, and
 * clear empties a list but leaves its id registered. Input values live on the widgets themselves
 * and are found by screen id and input id. A button press is kept as a single pending pair of
 * screen id and button id, so a newer press overwrites an older one.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomScreenRegistry {

    public enum WidgetType { BUTTON, LABEL, INPUT }

    public static final class Widget {
        public WidgetType type;
        public String id;
        public String text;
        public int x, y, w, h;
        public int color;
        public String value;

        public Widget(WidgetType type, String id, String text, int x, int y, int w, int h, int color) {
            this.type = type; this.id = id; this.text = text;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.color = color; this.value = "";
        }
    }

    /**
     * Screens are kept in the order they were first created.
     */
    private static final Map<String, List<Widget>> screens = new LinkedHashMap<>();
    /**
     * Volatile makes each write visible to other threads. The two fields are written one after the
     * other, screen first.
     */
    volatile static String pendingActionScreen = null;
    volatile static String pendingActionButton = null;

    private CustomScreenRegistry() {}

    /**
     * Creates an empty list the first time an id is seen, so every adder can append at once.
     */
    public static List<Widget> getOrCreate(String id) {
        return screens.computeIfAbsent(id, k -> new ArrayList<>());
    }

    /**
     * Returns null for an unknown id, which every caller here checks.
     */
    public static List<Widget> get(String id) { return screens.get(id); }

    public static void clear(String id) {
        List<Widget> list = screens.get(id);
        if (list != null) list.clear();
    }

    public static void addButton(String screenId, String btnId, String label, int x, int y, int w, int h) {
        getOrCreate(screenId).add(new Widget(WidgetType.BUTTON, btnId, label, x, y, w, h, 0xFF334466));
    }

    public static void addLabel(String screenId, String text, int x, int y, int color) {
        // Labels get an empty id and zero size because they are only drawn as text at a point.
        getOrCreate(screenId).add(new Widget(WidgetType.LABEL, "", text, x, y, 0, 0, color));
    }

    public static void addInput(String screenId, String inputId, int x, int y, int w) {
        // Inputs always get a fixed height of 18 and start with an empty value.
        getOrCreate(screenId).add(new Widget(WidgetType.INPUT, inputId, "", x, y, w, 18, 0xFF1C2128));
    }

    /**
     * Returns the value of the first input with a matching id, or "" when the screen or input is
     * absent, so callers can append to the result without a null check.
     */
    public static String getInputValue(String screenId, String inputId) {
        List<Widget> ws = screens.get(screenId);
        if (ws == null) return "";
        for (Widget w : ws) {
            if (w.type == WidgetType.INPUT && w.id.equals(inputId)) return w.value;
        }
        return "";
    }

    /**
     * Updates only the first matching input. An unknown screen or input is ignored.
     */
    public static void setInputValue(String screenId, String inputId, String value) {
        List<Widget> ws = screens.get(screenId);
        if (ws == null) return;
        for (Widget w : ws) {
            if (w.type == WidgetType.INPUT && w.id.equals(inputId)) { w.value = value; return; }
        }
    }

    /**
     * Records the press by overwriting the pending pair.
     */
    static void fireAction(String screenId, String btnId) {
        pendingActionScreen = screenId;
        pendingActionButton = btnId;
    }
}
