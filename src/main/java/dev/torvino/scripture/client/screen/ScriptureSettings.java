/*
 * Holds the client's user preferences in one shared instance and saves them as a flat JSON file in
 * the game's config folder. load reads the file and overwrites a field only where its key is
 * found, using a regex lookup for each value type. save rebuilds the whole file from the current
 * fields by string concatenation. Theme colors are worked out on each call: themeColorsArray maps
 * the theme id to a preset array of eight packed colors, or to the eight custom fields, and the
 * themeX accessors index into that array.
 */
package dev.torvino.scripture.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public class ScriptureSettings {

    /**
     * The one instance that get, load and save all share; its fields are public and changed in
     * place, so every holder of the instance sees an edit without reloading.
     */
    private static final ScriptureSettings INSTANCE = new ScriptureSettings();
    public static ScriptureSettings get() { return INSTANCE; }

    // ── Behavior ────────────────────────────────────────────────────────
    public boolean confirmOnClear         = true;
    public boolean confirmDeleteScript    = true;
    public boolean showTooltips           = true;
    public boolean autoRunOnJoin          = false;
    public boolean autoSaveOnClose        = false;

    // ── Canvas / Creator ─────────────────────────────────────────────────
    public float   scrollSensitivity      = 1.0f;
    public float   zoomSensitivity        = 1.0f;
    public boolean showGridDots           = true;
    public boolean showStatusBar          = true;
    public boolean showLockIcons          = true;
    public boolean showBlockBadges        = true;
    public boolean showExecutionHighlight = true;
    public float   defaultZoom            = 1.0f;
    public int     snapDistance           = 44;
    public int     paletteWidth           = 180;
    public int     undoHistorySize        = 50;
    public boolean varPanelDefault        = false;
    public boolean paletteSearchFocus     = false;
    public String  canvasBgStyle          = "dots";
    public String  highlightColor         = "yellow";
    public boolean showGridCoords         = false;
    public int     blockRounding          = 2;

    // ── Runtime ──────────────────────────────────────────────────────────
    public int     maxExecutions          = 16;
    public int     maxStepsPerTick        = 1000;
    public int     httpTimeout            = 15;
    public boolean showExecLog            = false;
    public int     execLogSize            = 64;
    public boolean clearLogOnStop         = true;

    // ── UI / Appearance ──────────────────────────────────────────────────
    public String  theme                  = "github-dark";
    /**
     * The eight custom defaults equal the GITHUB_DARK preset value for value, so picking "custom"
     * before editing any color looks the same as the default theme.
     */
    public int     customBg               = -15920873;
    public int     customPanel            = -15328478;
    public int     customTopbar           = -14933720;
    public int     customBorder           = -13617603;
    public int     customText             = -3286555;
    public int     customDim              = -9537919;
    public int     customGrid             = -15196634;
    public int     customAccent           = -13071363;

    public boolean advancedMode           = false;

    /**
     * Each preset lists eight packed colors in a fixed slot order: background, panel, topbar,
     * border, text, dim, grid, accent. themeBg through themeAccent read by this order,
     * getCustomColor and setCustomColor switch on it, and CUSTOM_COLOR_LABELS names it.
     */
    private static final int[] GITHUB_DARK   = { -15920873, -15328478, -14933720, -13617603, -3286555, -9537919, -15196634, -13071363 };
    private static final int[] MIDNIGHT      = { -16447472, -15920608, -15656920, -14931904, -5192484, -11902848, -16249832, -11890471 };
    private static final int[] DRACULA       = { -14144970, -14802896, -14605780, -12302502, -460558, -10325340, -15132124, -4353031 };
    private static final int[] MONOKAI       = { -14211038, -14868967, -13882073, -11974594, -460558, -9080482, -15263729, -157921 };
    private static final int[] SOLARIZED     = { -16766154, -16768981, -16699073, -10981771, -8153962, -11901582, -16770012, -13983336 };
    private static final int[] SERIKA_DARK   = { -13487049, -13881807, -14210772, -12960446, -3026747, -10197399, -14539738, -1919212 };
    private static final int[] NORD          = { -13749184, -12893614, -12366754, -11774358, -2564375, -10391928, -14407118, -7814960 };
    private static final int[] ROSE_PINE     = { -15132892, -14738130, -14277830, -12567214, -2040076, -9540986, -15461856, -1347694 };
    private static final int[] CATPPUCCIN    = { -14803410, -15198171, -13553084, -12236966, -3287308, -9670522, -15461344, -3430665 };
    private static final int[] GRUVBOX       = { -14145496, -14868447, -12830666, -11515579, -1320014, -7175308, -15000805, -2647775 };
    private static final int[] TOKYO_NIGHT   = { -15066330, -15329762, -14737362, -14013635, -4142347, -11116663, -15658729, -8740105 };
    private static final int[] CYBER         = { -16119286, -15790321, -15461356, -15062502, -3342388, -12948678, -16448251, -16711871 };
    private static final int[] ONE_DARK      = { -14144460, -14605013, -13881030, -12894136, -5524801, -10722448, -14999769, -10375185 };
    private static final int[] AURORA        = { -16052710, -15789280, -15460312, -14800326, -5191448, -11902848, -16250092, -8627009 };
    private static final int[] COFFEE        = { -14805744, -14279658, -13754086, -12702428, -2834784, -7638187, -15397110, -4689101 };

    /**
     * THEME_IDS and THEME_LABELS are parallel arrays of 16 entries each, so the label for an id
     * sits at the same index; a new theme needs an entry in both, a preset array and a case in
     * themeColorsArray.
     */
    public static final String[] THEME_IDS = {
        "github-dark", "midnight", "dracula", "monokai", "solarized",
        "serika-dark", "nord", "rose-pine", "catppuccin", "gruvbox",
        "tokyo-night", "cyber", "one-dark", "aurora", "coffee", "custom"
    };
    public static final String[] THEME_LABELS = {
        "GitHub Dark", "Midnight", "Dracula", "Monokai", "Solarized",
        "Serika Dark", "Nord", "Rose Pine", "Catppuccin", "Gruvbox",
        "Tokyo Night", "Cyber", "One Dark", "Aurora", "Coffee", "Custom"
    };

    /**
     * "github-dark" has no case of its own and, like any unknown id, takes the default branch to
     * GITHUB_DARK. For "custom" a fresh array is built from the fields on every call, so color
     * edits show at once with no cache to reset; preset ids return the static arrays themselves.
     */
    public int[] themeColorsArray() {
        return switch (theme) {
            case "midnight"     -> MIDNIGHT;
            case "dracula"      -> DRACULA;
            case "monokai"      -> MONOKAI;
            case "solarized"    -> SOLARIZED;
            case "serika-dark"  -> SERIKA_DARK;
            case "nord"         -> NORD;
            case "rose-pine"    -> ROSE_PINE;
            case "catppuccin"   -> CATPPUCCIN;
            case "gruvbox"      -> GRUVBOX;
            case "tokyo-night"  -> TOKYO_NIGHT;
            case "cyber"        -> CYBER;
            case "one-dark"     -> ONE_DARK;
            case "aurora"       -> AURORA;
            case "coffee"       -> COFFEE;
            case "custom"       -> new int[]{ customBg, customPanel, customTopbar, customBorder, customText, customDim, customGrid, customAccent };
            default             -> GITHUB_DARK;
        };
    }

    public int themeBg()     { return themeColorsArray()[0]; }
    public int themePanel()  { return themeColorsArray()[1]; }
    public int themeTopbar() { return themeColorsArray()[2]; }
    public int themeBorder() { return themeColorsArray()[3]; }
    public int themeText()   { return themeColorsArray()[4]; }
    public int themeDim()    { return themeColorsArray()[5]; }
    public int themeGrid()   { return themeColorsArray()[6]; }
    public int themeAccent() { return themeColorsArray()[7]; }

    /**
     * Any index other than 0 to 6, whether 7, negative or larger, reaches the accent field through
     * the default branch; setCustomColor maps indices the same way, so a get and a set with the
     * same index always touch the same field.
     */
    public int getCustomColor(int idx) {
        return switch (idx) { case 0 -> customBg; case 1 -> customPanel; case 2 -> customTopbar; case 3 -> customBorder; case 4 -> customText; case 5 -> customDim; case 6 -> customGrid; default -> customAccent; };
    }
    public void setCustomColor(int idx, int color) {
        switch (idx) { case 0 -> customBg=color; case 1 -> customPanel=color; case 2 -> customTopbar=color; case 3 -> customBorder=color; case 4 -> customText=color; case 5 -> customDim=color; case 6 -> customGrid=color; default -> customAccent=color; }
    }
    public static final String[] CUSTOM_COLOR_LABELS = { "BG", "Panel", "Topbar", "Border", "Text", "Dim", "Grid", "Accent" };

    private static final String FILE_NAME = "scripture_settings.json";

    /**
     * Maps the highlight name to an opaque ARGB int; "yellow", the field's default, has no case of
     * its own and, like any unknown name, takes the default branch.
     */
    public int highlightColorInt() {
        return switch (highlightColor) {
            case "orange" -> 0xFFFF8C00;
            case "cyan"   -> 0xFF00FFFF;
            case "white"  -> 0xFFFFFFFF;
            case "purple" -> 0xFFBD93F9;
            default       -> 0xFFFFFF00;
        };
    }

    /**
     * Each field is read with its own current value as the fallback, so a key that is absent or
     * fails to parse leaves that field as it is, and a file without newer keys still loads. Keys
     * are found by separate searches, so their order in the file does not matter. A missing file
     * returns before anything is touched, and a failed read is swallowed with all fields
     * unchanged.
     */
    public static void load(Minecraft mc) {
        try {
            Path path = mc.gameDirectory.toPath().resolve("config/" + FILE_NAME);
            if (!Files.exists(path)) return;
            String json = Files.readString(path);
            ScriptureSettings s = INSTANCE;
            s.confirmOnClear         = parseBool(json,  "confirmOnClear",         s.confirmOnClear);
            s.confirmDeleteScript    = parseBool(json,  "confirmDeleteScript",    s.confirmDeleteScript);
            s.showTooltips           = parseBool(json,  "showTooltips",           s.showTooltips);
            s.autoRunOnJoin          = parseBool(json,  "autoRunOnJoin",          s.autoRunOnJoin);
            s.autoSaveOnClose        = parseBool(json,  "autoSaveOnClose",        s.autoSaveOnClose);
            s.scrollSensitivity      = parseFloat(json, "scrollSensitivity",      s.scrollSensitivity);
            s.zoomSensitivity        = parseFloat(json, "zoomSensitivity",        s.zoomSensitivity);
            s.showGridDots           = parseBool(json,  "showGridDots",           s.showGridDots);
            s.showStatusBar          = parseBool(json,  "showStatusBar",          s.showStatusBar);
            s.showLockIcons          = parseBool(json,  "showLockIcons",          s.showLockIcons);
            s.showBlockBadges        = parseBool(json,  "showBlockBadges",        s.showBlockBadges);
            s.showExecutionHighlight = parseBool(json,  "showExecutionHighlight", s.showExecutionHighlight);
            s.defaultZoom            = parseFloat(json, "defaultZoom",            s.defaultZoom);
            s.snapDistance           = parseInt(json,   "snapDistance",           s.snapDistance);
            s.paletteWidth           = parseInt(json,   "paletteWidth",           s.paletteWidth);
            s.undoHistorySize        = parseInt(json,   "undoHistorySize",        s.undoHistorySize);
            s.varPanelDefault        = parseBool(json,  "varPanelDefault",        s.varPanelDefault);
            s.paletteSearchFocus     = parseBool(json,  "paletteSearchFocus",     s.paletteSearchFocus);
            // parseString needs at least one character between the quotes, so an empty string in
            // the file keeps the current value.
            s.canvasBgStyle          = parseString(json,"canvasBgStyle",          s.canvasBgStyle);
            s.highlightColor         = parseString(json,"highlightColor",         s.highlightColor);
            s.showGridCoords         = parseBool(json,  "showGridCoords",         s.showGridCoords);
            s.blockRounding          = parseInt(json,   "blockRounding",          s.blockRounding);
            s.maxExecutions          = parseInt(json,   "maxExecutions",          s.maxExecutions);
            s.maxStepsPerTick        = parseInt(json,   "maxStepsPerTick",        s.maxStepsPerTick);
            s.httpTimeout            = parseInt(json,   "httpTimeout",            s.httpTimeout);
            s.showExecLog            = parseBool(json,  "showExecLog",            s.showExecLog);
            s.execLogSize            = parseInt(json,   "execLogSize",            s.execLogSize);
            s.clearLogOnStop         = parseBool(json,  "clearLogOnStop",         s.clearLogOnStop);
            s.theme                  = parseString(json,"theme",                  s.theme);
            // Custom colors are stored as hex text, so they go through parseHexColor, which
            // restores the opaque alpha byte that hexStr drops on save.
            s.customBg               = parseHexColor(json, "customBg",     s.customBg);
            s.customPanel            = parseHexColor(json, "customPanel",  s.customPanel);
            s.customTopbar           = parseHexColor(json, "customTopbar", s.customTopbar);
            s.customBorder           = parseHexColor(json, "customBorder", s.customBorder);
            s.customText             = parseHexColor(json, "customText",   s.customText);
            s.customDim              = parseHexColor(json, "customDim",    s.customDim);
            s.customGrid             = parseHexColor(json, "customGrid",   s.customGrid);
            s.customAccent           = parseHexColor(json, "customAccent", s.customAccent);
            s.advancedMode           = parseBool(json,  "advancedMode",           s.advancedMode);
        } catch (Exception ignored) {}
    }

    /**
     * Writes every field under the same key names that load searches for and replaces the whole
     * file; a failure while creating the folder or writing is swallowed, leaving the in-memory
     * settings as they are.
     */
    public static void save(Minecraft mc) {
        try {
            ScriptureSettings s = INSTANCE;
            // Numbers and booleans use Java's default string conversion (1.0 for a float, 44 for
            // an int, true or false), which is the form parseFloat, parseInt and parseBool match.
            // String and hex values are wrapped in quotes, and the last entry has no trailing
            // comma so the text stays valid JSON.
            String json = "{\n" +
                "  \"confirmOnClear\": "         + s.confirmOnClear         + ",\n" +
                "  \"confirmDeleteScript\": "    + s.confirmDeleteScript    + ",\n" +
                "  \"showTooltips\": "           + s.showTooltips           + ",\n" +
                "  \"autoRunOnJoin\": "          + s.autoRunOnJoin          + ",\n" +
                "  \"autoSaveOnClose\": "        + s.autoSaveOnClose        + ",\n" +
                "  \"scrollSensitivity\": "      + s.scrollSensitivity      + ",\n" +
                "  \"zoomSensitivity\": "        + s.zoomSensitivity        + ",\n" +
                "  \"showGridDots\": "           + s.showGridDots           + ",\n" +
                "  \"showStatusBar\": "          + s.showStatusBar          + ",\n" +
                "  \"showLockIcons\": "          + s.showLockIcons          + ",\n" +
                "  \"showBlockBadges\": "        + s.showBlockBadges        + ",\n" +
                "  \"showExecutionHighlight\": " + s.showExecutionHighlight + ",\n" +
                "  \"defaultZoom\": "            + s.defaultZoom            + ",\n" +
                "  \"snapDistance\": "           + s.snapDistance           + ",\n" +
                "  \"paletteWidth\": "           + s.paletteWidth           + ",\n" +
                "  \"undoHistorySize\": "        + s.undoHistorySize        + ",\n" +
                "  \"varPanelDefault\": "        + s.varPanelDefault        + ",\n" +
                "  \"paletteSearchFocus\": "     + s.paletteSearchFocus     + ",\n" +
                "  \"canvasBgStyle\": \""        + s.canvasBgStyle          + "\",\n" +
                "  \"highlightColor\": \""       + s.highlightColor         + "\",\n" +
                "  \"showGridCoords\": "         + s.showGridCoords         + ",\n" +
                "  \"blockRounding\": "          + s.blockRounding          + ",\n" +
                "  \"maxExecutions\": "          + s.maxExecutions          + ",\n" +
                "  \"maxStepsPerTick\": "        + s.maxStepsPerTick        + ",\n" +
                "  \"httpTimeout\": "            + s.httpTimeout            + ",\n" +
                "  \"showExecLog\": "            + s.showExecLog            + ",\n" +
                "  \"execLogSize\": "            + s.execLogSize            + ",\n" +
                "  \"clearLogOnStop\": "         + s.clearLogOnStop         + ",\n" +
                "  \"theme\": \""               + s.theme                   + "\",\n" +
                "  \"customBg\": \""            + hexStr(s.customBg)         + "\",\n" +
                "  \"customPanel\": \""         + hexStr(s.customPanel)      + "\",\n" +
                "  \"customTopbar\": \""        + hexStr(s.customTopbar)     + "\",\n" +
                "  \"customBorder\": \""        + hexStr(s.customBorder)     + "\",\n" +
                "  \"customText\": \""          + hexStr(s.customText)       + "\",\n" +
                "  \"customDim\": \""           + hexStr(s.customDim)        + "\",\n" +
                "  \"customGrid\": \""          + hexStr(s.customGrid)       + "\",\n" +
                "  \"customAccent\": \""        + hexStr(s.customAccent)     + "\",\n" +
                "  \"advancedMode\": "           + s.advancedMode           + "\n" +
                "}";
            Path path = mc.gameDirectory.toPath().resolve("config/" + FILE_NAME);
            // The config folder may not exist at the first save; createDirectories makes it and
            // does nothing if it already exists.
            Files.createDirectories(path.getParent());
            // writeString with no options creates the file or truncates the old one, so keys no
            // longer written are dropped.
            Files.writeString(path, json);
        } catch (Exception ignored) {}
    }

    /**
     * Finds the first occurrence of the key followed by a bare true or false; any other value,
     * such as a quoted "true", does not match and def is returned.
     */
    private static boolean parseBool(String json, String key, boolean def) {
        try {
            // The key goes into the pattern unescaped, which works because every key passed in is
            // made only of letters.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(true|false)").matcher(json);
            return m.find() ? Boolean.parseBoolean(m.group(1)) : def;
        } catch (Exception e) { return def; }
    }

    private static float parseFloat(String json, String key, float def) {
        try {
            // The class accepts digits, dots and minus signs, so "1.5" and "-0.25" both match; a
            // captured run that Float.parseFloat rejects, such as "1.2.3", throws and falls back
            // to def.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*([\\d.\\-]+)").matcher(json);
            return m.find() ? Float.parseFloat(m.group(1)) : def;
        } catch (Exception e) { return def; }
    }

    private static int parseInt(String json, String key, int def) {
        try {
            // Only a run of digits is captured, so "44" reads as 44; a run beyond the int range
            // makes Integer.parseInt throw, and the catch returns def.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        } catch (Exception e) { return def; }
    }

    private static String parseString(String json, String key, String def) {
        try {
            // Captures the text between the quotes after the key, at least one character long:
            // "canvasBgStyle": "dots" yields dots, while "" finds no match and returns def.
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            return m.find() ? m.group(1) : def;
        } catch (Exception e) { return def; }
    }

    /**
     * The empty default serves as a not-found marker, so a missing or empty entry returns def
     * before any hex parsing.
     */
    private static int parseHexColor(String json, String key, int def) {
        String raw = parseString(json, key, "");
        if (raw.isEmpty()) return def;
        // Parses as a long so six hex digits cannot overflow, then forces the top byte to FF:
        // "1A2B3C" becomes 0x1A2B3C, OR with 0xFF000000 gives 0xFF1A2B3C, and the int cast keeps
        // those 32 bits as a negative int. Text that is not hex makes parseLong throw, and def is
        // returned.
        try { return (int)(0xFF000000L | Long.parseLong(raw, 16)); } catch (Exception e) { return def; }
    }

    private static String hexStr(int color) {
        // Keeps only the low 24 RGB bits and pads to six uppercase digits, so 0x801A2B3C is
        // written as "1A2B3C" and 0xFF00000F as "00000F"; alpha is not saved, and parseHexColor
        // reads it back as FF.
        return String.format("%06X", color & 0xFFFFFF);
    }
}
