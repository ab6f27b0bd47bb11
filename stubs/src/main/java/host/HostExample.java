// The host example: plays Minecraft's part for the mod on the stand-ins (not Minecraft). It loads the
// mods through fabric.mod.json, runs a resource reload, fires the render-layer callback for the
// player renderer, then runs a session of commands, one a line ('#' starts a comment).
package host;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import com.terraformersmc.modmenu.api.ModMenuApi;

import ewewukek.musketmod.MusketMod;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Drives the mod from a command script. main applies every 'mod' line first, then the --pack
 * folders, calls start, runs the remaining lines in order, and finally fires the client-stopping
 * event. start must come before any player command, because it creates the level that addPlayer
 * puts players into; the first player added becomes the local player. Each tick moves the players,
 * ticks their animation managers, fires the end-tick event, then prints a layer only when its
 * change count differs from the count kept in seenChanges. A frame prints each bone's pose and
 * each layer's vertex count, and screen commands find widgets by label with an optional #N suffix.
 */
public final class HostExample {
    /** The bones printed on a frame. */
    public static final List<String> BONES = List.of("head", "body", "torso", "right_arm", "left_arm",
            "right_leg", "left_leg", "right_item", "left_item");

    private final Minecraft mc = Minecraft.getInstance();
    private final PrintStream out;
    private final Map<String, AbstractClientPlayer> players = new LinkedHashMap<>();
    private final Map<String, Long> seenChanges = new HashMap<>();
    private LivingEntityRenderer<?, ?, ?> playerRenderer;
    private int tick;
    /** What the render layers submitted for the last player of the last frame. */
    public SubmitNodeCollector lastSubmitted;

    public HostExample(Path gameDir, PrintStream out) {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        List<String> packs = new ArrayList<>();
        Path session = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--pack" -> packs.add(args[++i]);
                default -> session = Path.of(args[i]);
            }
        }
        HostExample host = new HostExample(gameDir, System.out);
        List<String> lines = session == null ? List.of() : Files.readAllLines(session);
        // 'mod' lines name mods that are present from the start, so they apply before loading.
        for (String line : lines) {
            if (line.strip().startsWith("mod ")) host.run(line);
        }
        for (String pack : packs) host.run("pack " + pack);
        host.start();
        for (String line : lines) {
            if (!line.strip().startsWith("mod ")) host.run(line);
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(host.mc);
    }

    /** Loads the mods, reloads resources and registers the player renderer's layers. */
    public void start() {
        Items.AIR.getClass();
        Blocks.bootstrap();
        PlayerAnimResources.init();
        FabricLoader.getInstance().loadMods();
        reload();
        LivingEntityRenderer<?, ?, ?> renderer =
                new LivingEntityRenderer<>(new EntityRendererProvider.Context(), new PlayerModel());
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(
                EntityTypes.PLAYER, renderer, layer -> addLayer(renderer, layer),
                new EntityRendererProvider.Context());
        playerRenderer = renderer;
        mc.level = new ClientLevel();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayer(LivingEntityRenderer renderer, RenderLayer layer) {
        renderer.addLayer(layer);
    }

    public void reload() {
        mc.reloadResourcePacks().join();
        out.println("reload: packs " + mc.getResourcePackRepository().getSelectedPacks().stream()
                .map(p -> p.getId()).toList());
    }

    public AbstractClientPlayer player(String name) {
        AbstractClientPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** Runs one session line. */
    public void run(String line) {
        // '#' starts a comment at the line's start or after a space ("press Item#2" names a widget).
        String text = line.split("(^|\\s)#", 2)[0].trim();
        String[] w = text.split("\\s+");
        if (w[0].isEmpty()) return;
        switch (w[0]) {
            case "mod" -> {
                for (int i = 1; i < w.length; i++) {
                    FabricLoader.getInstance().addLoadedMod(w[i]);
                    if (w[i].equals("musketmod")) MusketMod.init(); // the stand-in mod's item
                }
            }
            case "pack" -> mc.getResourcePackRepository().addFolderPack(Path.of(w[1]));
            case "reload" -> reload();
            case "player" -> addPlayer(w);
            case "set" -> { for (int i = 2; i < w.length; i++) set(player(w[1]), w[i]); }
            case "hold" -> player(w[1]).setItemInHand(hand(w[2]), stack(w[3]));
            case "charge" -> player(w[1]).getItemInHand(hand(w[2])).set(DataComponents.CHARGED_PROJECTILES,
                    new ChargedProjectiles(List.of(new ItemStack(Items.ARROW))));
            case "use" -> player(w[1]).startUsingItem(hand(w[2]));
            case "stopuse" -> player(w[1]).stopUsingItem();
            case "swing" -> player(w[1]).swing(hand(w[2]));
            case "ride" -> ride(player(w[1]), w[2]);
            case "paddle" -> ((AbstractBoat) player(w[1]).getVehicle())
                    .setPaddleState(Boolean.parseBoolean(w[2]), Boolean.parseBoolean(w[3]));
            case "block" -> mc.level.setBlock(BlockPos.containing(Double.parseDouble(w[1]),
                    Double.parseDouble(w[2]), Double.parseDouble(w[3])), BuiltInRegistries.BLOCK.get(id(w[4])));
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "frame" -> frame();
            case "screen" -> openConfigScreen();
            case "press" -> press(text.substring(w[0].length()).trim());
            case "type" -> type(text.substring(w[0].length()).trim());
            case "close" -> { mc.screen.onClose(); printScreen(); }
            default -> throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    private void addPlayer(String[] w) {
        AbstractClientPlayer p = players.isEmpty() ? new LocalPlayer(mc.level, w[1])
                : new AbstractClientPlayer(mc.level, w[1]);
        if (w.length >= 5) p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        addPlayer(w[1], p);
    }

    /** Adds a player made by the caller, e.g. of a kind another mod's mixin makes (Emotecraft, ParCool …). */
    public void addPlayer(String name, AbstractClientPlayer p) {
        p.onGround = true;
        if (p instanceof LocalPlayer local) mc.player = local;
        mc.level.addPlayer(p);
        players.put(name, p);
    }

    private static Identifier id(String s) {
        return Identifier.tryParse(s.contains(":") ? s : "minecraft:" + s);
    }

    private static InteractionHand hand(String s) {
        return s.equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static ItemStack stack(String item) {
        if (item.equals("air")) return ItemStack.EMPTY;
        var it = BuiltInRegistries.ITEM.get(id(item));
        if (it == null) throw new IllegalArgumentException("unknown item " + item);
        return new ItemStack(it);
    }

    private void ride(AbstractClientPlayer p, String kind) {
        Entity vehicle = switch (kind) {
            case "horse" -> new AbstractHorse(mc.level);
            case "boat" -> new AbstractBoat(mc.level);
            case "minecart" -> new AbstractMinecart(mc.level);
            default -> null;
        };
        p.ride(vehicle);
    }

    /** One {@code field=value} of a player's stand-in state. */
    private static void set(AbstractClientPlayer p, String kv) {
        String k = kv.substring(0, kv.indexOf('='));
        String v = kv.substring(kv.indexOf('=') + 1);
        boolean b = Boolean.parseBoolean(v);
        switch (k) {
            case "ground" -> p.onGround = b;
            case "sprinting" -> p.sprinting = b;
            case "crouching" -> { p.crouching = b; p.shiftKeyDown = b; }
            case "swimming" -> p.swimming = b;
            case "crawling" -> p.crawling = b;
            case "water" -> p.inWater = b;
            case "underwater" -> p.underWater = b;
            case "lava" -> p.inLava = b;
            case "climbing" -> p.climbing = b;
            case "sleeping" -> p.sleeping = b;
            case "fallflying" -> p.fallFlying = b;
            case "flying" -> p.getAbilities().flying = b;
            case "slowfalling" -> { if (b) p.effects.add(MobEffects.SLOW_FALLING); else p.effects.remove(MobEffects.SLOW_FALLING); }
            case "velocity" -> {
                String[] c = v.split(",");
                p.setDeltaMovement(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]));
            }
            case "yaw" -> { p.setYRot(Float.parseFloat(v)); p.yBodyRot = p.getYRot(); p.yHeadRot = p.getYRot(); }
            case "pitch" -> p.setXRot(Float.parseFloat(v));
            case "falldistance" -> p.fallDistance = Double.parseDouble(v);
            case "hurt" -> p.hurtTime = Integer.parseInt(v);
            case "move" -> {
                String[] c = v.split(",");
                ((LocalPlayer) p).input.moveVector = new Vec2(Float.parseFloat(c[0]), Float.parseFloat(c[1]));
            }
            case "jump" -> ((LocalPlayer) p).input.keyPresses = new Input(b);
            default -> throw new IllegalArgumentException("unknown field " + k);
        }
    }

    /** One client tick: entities move, animation stacks tick, then the end-of-tick event. */
    public void tick() {
        tick++;
        AnimationData data = new AnimationData(0f, 1f, false);
        for (AbstractClientPlayer p : players.values()) p.tick();
        for (AbstractClientPlayer p : players.values()) PlayerAnimationAccess.getPlayerAnimManager(p).tick(data);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        for (var e : players.entrySet()) printLayerChanges(e.getKey(), e.getValue());
    }

    private void printLayerChanges(String name, AbstractClientPlayer p) {
        for (var l : PlayerAnimationAccess.getPlayerAnimManager(p).layersById().entrySet()) {
            if (!(l.getValue() instanceof ModifierLayer<?> layer)) continue;
            String key = name + " " + l.getKey();
            Long seen = seenChanges.put(key, layer.changeCount());
            if (seen != null && seen == layer.changeCount() || seen == null && layer.changeCount() == 0) continue;
            out.printf("tick %d: %s %s -> %s (fade %d)%n", tick, name, l.getKey().getPath(),
                    layer.lastChangeLabel(), layer.lastChangeFade());
        }
    }

    /** One render frame: each player's bone pose, then what the render layers submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void frame() {
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (var e : players.entrySet()) {
            AbstractClientPlayer p = e.getValue();
            AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(p);
            manager.setupAnim(new AnimationData(p.walkAnimation.speed(partial), partial, false));
            out.println("frame " + e.getKey() + ":");
            for (String bone : BONES) out.println("  " + describe(manager.pose(bone)));
            AvatarRenderState state = new AvatarRenderState();
            state.x = p.getX();
            state.y = p.getY();
            state.z = p.getZ();
            // The model's head follows the look, as the renderer poses the model before its layers.
            PlayerModel model = (PlayerModel) playerRenderer.getModel();
            model.head.xRot = (float) Math.toRadians(p.getXRot());
            model.head.yRot = (float) Math.toRadians(p.yHeadRot - p.yBodyRot);
            SubmitNodeCollector collector = new SubmitNodeCollector();
            lastSubmitted = collector;
            for (RenderLayer layer : playerRenderer.getLayers()) {
                layer.submit(new PoseStack(), collector, 0xF000F0, state, p.getYRot(), p.getXRot());
                out.printf("  layer %s: %d vertices%n", layer.getClass().getSimpleName(),
                        collector.submissions().stream().mapToInt(s -> s.vertices().size()).sum());
            }
        }
    }

    private static String describe(PlayerAnimBone b) {
        return String.format(Locale.ROOT, "%s pos(%.2f %.2f %.2f) rot(%.1f %.1f %.1f) scale(%.2f %.2f %.2f) bend %.1f",
                b.getName(), b.position.x, b.position.y, b.position.z, Math.toDegrees(b.rotation.x),
                Math.toDegrees(b.rotation.y), Math.toDegrees(b.rotation.z), b.scale.x, b.scale.y, b.scale.z,
                Math.toDegrees(b.bend));
    }

    private void openConfigScreen() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            mc.setScreen(api.getModConfigScreenFactory().create(mc.screen));
        }
        printScreen();
    }

    /** Presses the widget or config row named {@code label} (see {@link #widget}). */
    private void press(String label) {
        AbstractWidget w = widget(label);
        if (w == null) throw new IllegalArgumentException("no widget " + label + " on " + mc.screen.getTitle().getString());
        if (!w.active) throw new IllegalArgumentException(label + " is inactive");
        if (w instanceof CycleButton<?> c) c.onPress();
        else if (w instanceof Button b) b.onPress();
        else throw new IllegalArgumentException("cannot press " + label);
        printScreen();
    }

    /** {@code LABEL TEXT}: types TEXT into the text box LABEL (the longest leading words that name one). */
    private void type(String args) {
        String[] w = args.split(" ");
        for (int k = w.length; k > 0; k--) {
            if (widget(String.join(" ", Arrays.copyOf(w, k))) instanceof EditBox box) {
                box.setValue(String.join(" ", Arrays.copyOfRange(w, k, w.length)));
                printScreen();
                return;
            }
        }
        throw new IllegalArgumentException("no text box in: " + args);
    }

    /**
     * The widget named {@code label} on the open screen, or null: a config row by its name (its last
     * widget), or a widget by its bracketed label. {@code LABEL#N} picks the Nth of that name in print
     * order (negative N counts from the end).
     */
    private AbstractWidget widget(String label) {
        if (mc.screen == null) throw new IllegalStateException("no screen open");
        int n = 1;
        int hash = label.lastIndexOf('#');
        if (hash > 0 && label.substring(hash + 1).matches("-?\\d+")) {
            n = Integer.parseInt(label.substring(hash + 1));
            label = label.substring(0, hash);
        }
        List<AbstractWidget> found = new ArrayList<>();
        if (mc.screen instanceof ClothConfigScreen s) {
            for (AbstractConfigListEntry<?> row : s.entries()) {
                String name = row.getFieldName().getString();
                List<AbstractWidget> ws = widgets(row);
                if (name.equals(label) && !ws.isEmpty()) found.add(ws.get(ws.size() - 1));
                for (AbstractWidget w : ws) if (!name.equals(label(w)) && label(w).equals(label)) found.add(w);
            }
        }
        for (AbstractWidget w : mc.screen.renderables()) if (w.visible && label(w).equals(label)) found.add(w);
        int i = n < 0 ? found.size() + n : n - 1;
        return i >= 0 && i < found.size() ? found.get(i) : null;
    }

    private static List<AbstractWidget> widgets(AbstractConfigListEntry<?> row) {
        return row.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** A widget's name: a cycle button's name, else its message. */
    private static String label(AbstractWidget w) {
        return (w instanceof CycleButton<?> c ? c.name() : w.getMessage()).getString();
    }

    /** {@code [label] value}: a text box's text, a cycle button's value. */
    private static String show(AbstractWidget w) {
        String value = w instanceof EditBox box ? " \"" + box.getValue() + "\""
                : w instanceof CycleButton<?> ? " " + w.getMessage().getString() : "";
        return "[" + label(w) + "]" + value + (w.active ? "" : " (inactive)");
    }

    /**
     * Prints the open screen after one frame of it (rows place and label their widgets): its title, a
     * confirm screen's question, a config screen's rows ({@code name = value}, then the row's widgets
     * unless one widget just shows the value), then its widgets, one line per row of widgets.
     */
    public void printScreen() {
        Screen s = mc.screen;
        if (s == null) {
            out.println("screen: none");
            return;
        }
        s.extractRenderState(new GuiGraphicsExtractor(), -1, -1, 0f);
        out.println("screen: " + s.getTitle().getString());
        if (s instanceof ConfirmScreen c) out.println("  " + c.getMessage().getString());
        if (s instanceof ClothConfigScreen c) {
            for (AbstractConfigListEntry<?> row : c.entries()) {
                boolean valued = row.getValue() != row;
                List<AbstractWidget> ws = widgets(row);
                StringBuilder b = new StringBuilder("  " + row.getFieldName().getString() + (valued ? " = " + row.getValue() : ":"));
                if (!valued || ws.size() > 1) for (AbstractWidget w : ws) b.append("  ").append(show(w));
                out.println(b);
            }
        }
        StringBuilder line = new StringBuilder();
        int y = 0;
        for (AbstractWidget w : s.renderables()) {
            if (!w.visible) continue;
            if (line.length() > 0 && w.getY() != y) {
                out.println(line);
                line.setLength(0);
            }
            line.append("  ").append(show(w));
            y = w.getY();
        }
        if (line.length() > 0) out.println(line);
    }
}
