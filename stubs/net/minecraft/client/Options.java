// Stand-in for the host: the client options and key mappings, saved to and read from options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.PlayerModelPart;

public class Options {
    private final File optionsFile;
    private final Map<String, OptionInstance<?>> all = new LinkedHashMap<>();
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);
    private final Set<PlayerModelPart> modelParts = EnumSet.allOf(PlayerModelPart.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping f_92100_ = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping f_92101_ = new KeyMapping("key.socialInteractions", 80, "key.categories.multiplayer");
    public final KeyMapping f_92102_ = new KeyMapping("key.screenshot", 291, "key.categories.misc");
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping f_92104_ = new KeyMapping("key.smoothCamera", -1, "key.categories.misc");
    public final KeyMapping f_92105_ = new KeyMapping("key.fullscreen", 300, "key.categories.misc");
    public final KeyMapping f_92106_ = new KeyMapping("key.spectatorOutlines", -1, "key.categories.misc");
    public final KeyMapping f_92055_ = new KeyMapping("key.advancements", 76, "key.categories.misc");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public final KeyMapping f_92057_ = new KeyMapping("key.saveToolbarActivator", 67, "key.categories.creative");
    public final KeyMapping f_92058_ = new KeyMapping("key.loadToolbarActivator", 88, "key.categories.creative");
    public KeyMapping[] f_92059_;

    public boolean f_92062_;
    public boolean f_92063_;
    public boolean f_92064_;
    public boolean f_92065_;
    public boolean f_92125_;
    public boolean f_92126_ = true;
    public boolean onboardAccessibility = true;
    public String f_92075_ = "en_us";
    public List<String> f_92117_ = new ArrayList<>();
    public List<String> f_92118_ = new ArrayList<>();
    public String f_92123_;

    private final OptionInstance<Boolean> autoJump = option("autoJump", false);
    private final OptionInstance<Boolean> autoSuggestions = option("autoSuggestions", true);
    private final OptionInstance<Boolean> chatColors = option("chatColors", true);
    private final OptionInstance<Boolean> chatLinks = option("chatLinks", true);
    private final OptionInstance<Boolean> chatLinksPrompt = option("chatLinksPrompt", true);
    private final OptionInstance<Boolean> enableVsync = option("enableVsync", true);
    private final OptionInstance<Boolean> entityShadows = option("entityShadows", true);
    private final OptionInstance<Boolean> invertYMouse = option("invertYMouse", false);
    private final OptionInstance<Boolean> discreteMouseScroll = option("discrete_mouse_scroll", false);
    private final OptionInstance<Boolean> showSubtitles = option("showSubtitles", false);
    private final OptionInstance<Boolean> backgroundForChatOnly = option("backgroundForChatOnly", true);
    private final OptionInstance<Boolean> touchscreen = option("touchscreen", false);
    private final OptionInstance<Boolean> fullscreen = option("fullscreen", false);
    private final OptionInstance<Boolean> bobView = option("bobView", true);
    private final OptionInstance<Boolean> toggleCrouch = option("toggleCrouch", false);
    private final OptionInstance<Boolean> toggleSprint = option("toggleSprint", false);
    private final OptionInstance<Boolean> hideMatchedNames = option("hideMatchedNames", true);
    private final OptionInstance<Integer> fov = option("fov", 70);
    private final OptionInstance<Boolean> darkMojangStudiosBackground = option("darkMojangStudiosBackground", false);
    private final OptionInstance<Double> screenEffectScale = option("screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = option("fovEffectScale", 1.0);
    private final OptionInstance<Double> gamma = option("gamma", 0.5);
    private final OptionInstance<Integer> guiScale = option("guiScale", 0);
    private final OptionInstance<ParticleStatus> particles = option("particles", ParticleStatus.ALL);
    private final OptionInstance<NarratorStatus> narrator = option("narrator", NarratorStatus.OFF);
    private final OptionInstance<Boolean> hideLightningFlash = option("hideLightningFlashes", false);
    private final OptionInstance<Double> sensitivity = option("mouseSensitivity", 0.5);
    private final OptionInstance<Integer> renderDistance = option("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = option("simulationDistance", 12);
    private final OptionInstance<Integer> framerateLimit = option("maxFps", 120);
    private final OptionInstance<CloudStatus> cloudStatus = option("renderClouds", CloudStatus.FANCY);
    private final OptionInstance<GraphicsStatus> graphicsMode = option("graphicsMode", GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> ambientOcclusion = option("ao", true);
    private final OptionInstance<ChatVisiblity> chatVisibility = option("chatVisibility", ChatVisiblity.FULL);
    private final OptionInstance<Double> chatOpacity = option("chatOpacity", 1.0);
    private final OptionInstance<Double> chatLineSpacing = option("chatLineSpacing", 0.0);
    private final OptionInstance<Double> textBackgroundOpacity = option("textBackgroundOpacity", 0.5);
    private final OptionInstance<HumanoidArm> mainHand = option("mainHand", HumanoidArm.RIGHT);
    private final OptionInstance<Double> chatScale = option("chatScale", 1.0);
    private final OptionInstance<Double> chatWidth = option("chatWidth", 1.0);
    private final OptionInstance<Double> chatHeightUnfocused = option("chatHeightUnfocused", 0.4436619718309859);
    private final OptionInstance<Double> chatHeightFocused = option("chatHeightFocused", 1.0);
    private final OptionInstance<Double> chatDelay = option("chatDelay", 0.0);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = option("attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Integer> biomeBlendRadius = option("biomeBlendRadius", 2);
    private final OptionInstance<Double> mouseWheelSensitivity = option("mouseWheelSensitivity", 1.0);
    private final OptionInstance<Double> notificationDisplayTime = option("notificationDisplayTime", 1.0);
    private final OptionInstance<Double> glintStrength = option("glintStrength", 0.75);
    private final OptionInstance<Double> glintSpeed = option("glintSpeed", 0.5);
    private final OptionInstance<Double> damageTiltStrength = option("damageTiltStrength", 1.0);

    public Options(Minecraft minecraft, File gameDirectory) {
        for (int i = 0; i < 9; i++) f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        List<KeyMapping> keys = new ArrayList<>(List.of(f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_,
                f_92090_, f_92091_, f_92094_, f_92092_, f_92098_, f_92099_, f_92097_, f_92100_, f_92101_, f_92102_, f_92103_,
                f_92104_, f_92105_, f_92106_, f_92093_, f_92057_, f_92058_, f_92055_));
        keys.addAll(List.of(f_92056_));
        this.f_92059_ = keys.toArray(new KeyMapping[0]);
        for (SoundSource source : SoundSource.values())
            soundVolumes.put(source, option("soundCategory_" + source.m_12676_(), 1.0));
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    private <T> OptionInstance<T> option(String key, T initial) {
        OptionInstance<T> option = new OptionInstance<>(key, initial);
        all.put(key, option);
        return option;
    }

    public OptionInstance<Boolean> m_231812_() { return autoJump; }
    public OptionInstance<Boolean> m_231813_() { return autoSuggestions; }
    public OptionInstance<Boolean> m_231814_() { return chatColors; }
    public OptionInstance<Boolean> m_231815_() { return chatLinks; }
    public OptionInstance<Boolean> m_231816_() { return chatLinksPrompt; }
    public OptionInstance<Boolean> m_231817_() { return enableVsync; }
    public OptionInstance<Boolean> m_231818_() { return entityShadows; }
    public OptionInstance<Boolean> m_231820_() { return invertYMouse; }
    public OptionInstance<Boolean> m_231821_() { return discreteMouseScroll; }
    public OptionInstance<Boolean> m_231825_() { return showSubtitles; }
    public OptionInstance<Boolean> m_231827_() { return backgroundForChatOnly; }
    public OptionInstance<Boolean> m_231828_() { return touchscreen; }
    public OptionInstance<Boolean> m_231829_() { return fullscreen; }
    public OptionInstance<Boolean> m_231830_() { return bobView; }
    public OptionInstance<Boolean> m_231831_() { return toggleCrouch; }
    public OptionInstance<Boolean> m_231832_() { return toggleSprint; }
    public OptionInstance<Boolean> m_231833_() { return hideMatchedNames; }
    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Boolean> m_231838_() { return darkMojangStudiosBackground; }
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<Double> m_231925_() { return fovEffectScale; }
    public OptionInstance<Double> m_231927_() { return gamma; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<NarratorStatus> m_231930_() { return narrator; }
    public OptionInstance<Boolean> m_231935_() { return hideLightningFlash; }
    public OptionInstance<Double> m_231964_() { return sensitivity; }
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }
    public OptionInstance<Integer> m_232035_() { return framerateLimit; }
    public OptionInstance<CloudStatus> m_232050_() { return cloudStatus; }
    public OptionInstance<GraphicsStatus> m_232060_() { return graphicsMode; }
    public OptionInstance<Boolean> m_232070_() { return ambientOcclusion; }
    public OptionInstance<ChatVisiblity> m_232090_() { return chatVisibility; }
    public OptionInstance<Double> m_232098_() { return chatOpacity; }
    public OptionInstance<Double> m_232101_() { return chatLineSpacing; }
    public OptionInstance<Double> m_232104_() { return textBackgroundOpacity; }
    public OptionInstance<HumanoidArm> m_232107_() { return mainHand; }
    public OptionInstance<Double> m_232110_() { return chatScale; }
    public OptionInstance<Double> m_232113_() { return chatWidth; }
    public OptionInstance<Double> m_232116_() { return chatHeightUnfocused; }
    public OptionInstance<Double> m_232117_() { return chatHeightFocused; }
    public OptionInstance<Double> m_232118_() { return chatDelay; }
    public OptionInstance<AttackIndicatorStatus> m_232120_() { return attackIndicator; }
    public OptionInstance<Integer> m_232121_() { return biomeBlendRadius; }
    public OptionInstance<Double> m_232122_() { return mouseWheelSensitivity; }
    public OptionInstance<Double> m_264038_() { return notificationDisplayTime; }
    public OptionInstance<Double> m_267782_() { return glintStrength; }
    public OptionInstance<Double> m_267805_() { return glintSpeed; }
    public OptionInstance<Double> m_269326_() { return damageTiltStrength; }

    public OptionInstance<Double> m_246669_(SoundSource source) { return soundVolumes.get(source); }
    public float m_92147_(SoundSource source) { return m_246669_(source).m_231551_().floatValue(); }

    /**
     * The server's view-distance limit is ignored here; the game returns the smaller of this
     * option and the server's distance when the server sends one.
     */
    public int m_193772_() { return renderDistance.m_231551_(); }
    public float m_92141_(float fallback) { return backgroundForChatOnly.m_231551_() ? fallback : textBackgroundOpacity.m_231551_().floatValue(); }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }

    public boolean m_168416_(PlayerModelPart part) { return modelParts.contains(part); }
    public void m_168418_(PlayerModelPart part, boolean enabled) {
        if (enabled) modelParts.add(part); else modelParts.remove(part);
    }

    public void m_92159_(KeyMapping key, InputConstants.Key input) {
        key.m_90848_(input);
        m_92169_();
    }

    public void m_92145_(PackRepository repository) {
        // The names go to the repository unchecked here; the game first drops packs it cannot
        // find, or that are incompatible and not listed as allowed.
        repository.m_14447_(f_92117_);
    }

    /** Writes options.txt: one `name:value` line per option and key. */
    public void m_92169_() {
        // No version line is written here, and the server is not sent the new settings; the game
        // starts the file with its data version and sends the client information after saving.
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + f_92075_);
        // Pack lists are written comma-separated here, while the game writes them as JSON arrays;
        // split reads a game-written value such as ["vanilla"] back as one name that includes the
        // brackets and quotes.
        lines.add("resourcePacks:" + String.join(",", f_92117_));
        lines.add("incompatibleResourcePacks:" + String.join(",", f_92118_));
        lines.add("perspective:" + cameraType.ordinal());
        lines.add("onboardAccessibility:" + onboardAccessibility);
        if (f_92123_ != null) lines.add("fullscreenResolution:" + f_92123_);
        for (OptionInstance<?> option : all.values()) lines.add(option.key() + ":" + write(option.m_231551_()));
        // Forge key modifiers are neither written nor read here; Forge appends a modifier other
        // than NONE after a second colon and parses it back on load.
        for (KeyMapping key : f_92059_) lines.add("key_" + key.m_90860_() + ":" + key.m_90865_());
        for (PlayerModelPart part : PlayerModelPart.values()) lines.add("modelPart_" + part.name().toLowerCase(java.util.Locale.ROOT) + ":" + modelParts.contains(part));
        try {
            File dir = optionsFile.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }

    /** Reads options.txt when it exists; unknown or unreadable lines are skipped. */
    public void load() {
        if (!optionsFile.isFile()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1));
        }
        if (values.containsKey("lang")) f_92075_ = values.get("lang");
        if (values.containsKey("resourcePacks")) f_92117_ = split(values.get("resourcePacks"));
        if (values.containsKey("incompatibleResourcePacks")) f_92118_ = split(values.get("incompatibleResourcePacks"));
        if (values.containsKey("onboardAccessibility")) onboardAccessibility = Boolean.parseBoolean(values.get("onboardAccessibility"));
        if (values.containsKey("fullscreenResolution")) f_92123_ = values.get("fullscreenResolution");
        try {
            if (values.containsKey("perspective")) cameraType = CameraType.values()[Integer.parseInt(values.get("perspective"))];
        } catch (RuntimeException ignored) {
        }
        for (OptionInstance<?> option : all.values()) {
            String raw = values.get(option.key());
            if (raw != null) read(option, raw);
        }
        for (KeyMapping key : f_92059_) {
            String raw = values.get("key_" + key.m_90860_());
            if (raw != null) key.m_90848_(InputConstants.m_84851_(raw));
        }
        for (PlayerModelPart part : PlayerModelPart.values()) {
            String raw = values.get("modelPart_" + part.name().toLowerCase(java.util.Locale.ROOT));
            if (raw != null) m_168418_(part, Boolean.parseBoolean(raw));
        }
        KeyMapping.m_90854_();
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static String write(Object value) {
        // Enums are stored by constant name here, such as FANCY; the game stores most enum options
        // by numeric id, and clouds as true, fast or false.
        return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void read(OptionInstance option, String raw) {
        Object initial = option.initialValue();
        try {
            // Values go straight into the field here with no range check; the game validates each
            // loaded value.
            if (initial instanceof Boolean) option.value = Boolean.parseBoolean(raw);
            else if (initial instanceof Integer) option.value = Integer.parseInt(raw);
            else if (initial instanceof Double) option.value = Double.parseDouble(raw);
            else if (initial instanceof Enum<?> e) option.value = Enum.valueOf(e.getDeclaringClass(), raw);
        } catch (RuntimeException ignored) {
        }
    }
}
