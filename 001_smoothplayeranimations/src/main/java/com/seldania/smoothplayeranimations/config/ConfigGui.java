/*
 * Replaces the default AutoConfig rows of three `SmoothAnimConfig` fields with custom Cloth Config
 * entries, each matched by the field's declaring class and exact name. The providers are added to
 * the shared GUI registry, so `init` has to run before a config screen is built for them to take
 * effect. The cemAnimation provider stores its row in the static `CemToggle.entry`. The
 * ground-movement row reads that row through `CemToggle` and can switch it off when the user
 * confirms a dialog. The item-rules row holds no value; it only opens `ItemRulesScreen` with the
 * current screen as its parent.
 */
package com.seldania.smoothplayeranimations.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.AutoConfigClient;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * 配置界面定制。
 *
 * <p>三件事：
 * <ol>
 *   <li>把 {@code ItemAnims.rules} 按类+字段名截获，换成一个只负责跳编辑器的入口行；</li>
 *   <li>{@code Procedural.cemAnimation} 换成带 tooltip 的布尔行，并留住句柄；</li>
 *   <li>{@code Animations.groundMove} 换成自定义的开关条目。</li>
 * </ol>
 */
public final class ConfigGui {

    private ConfigGui() {}

    /**
     * Each registration pairs a provider with a predicate on the reflected field. The rules
     * provider ignores `config` and `defaults` and always returns one `OpenEditorEntry` titled
     * with the field's translation key.
     */
    public static void init() {
        AutoConfigClient.getGuiRegistry(SmoothAnimConfig.class)
                .registerPredicateProvider(
                        (i18n, field, config, defaults, guiProvider) -> Collections.singletonList(
                                new OpenEditorEntry(net.minecraft.network.chat.Component.translatable(i18n))),
                        field -> field.getDeclaringClass() == SmoothAnimConfig.ItemAnims.class
                                && "rules".equals(field.getName()));

        // cemAnimation：布尔行，悬停提示取键 i18n + ".@Tooltip"。
        // 留住 entry 句柄，供地面运动条目查询它的当前值并在需要时关掉它。
        registerToggle((i18n, field, config, defaults, guiProvider) -> {
                    // The predicate matches only a field declared in `Procedural`, so both objects
                    // can be cast to it. `c` is the live config the setter writes into, and `d`
                    // supplies the reset value.
                    SmoothAnimConfig.Procedural c =
                            (SmoothAnimConfig.Procedural) config;
                    SmoothAnimConfig.Procedural d =
                            (SmoothAnimConfig.Procedural) defaults;
                    // Every build of the screen overwrites the static handle, so `CemToggle`
                    // always refers to the row on the most recently built screen.
                    CemToggle.entry = new BooleanListEntry(
                            net.minecraft.network.chat.Component.translatable(i18n),
                            c.cemAnimation,
                            net.minecraft.network.chat.Component.translatable(
                                    "text.cloth-config.reset_value"),
                            () -> d.cemAnimation,
                            v -> c.cemAnimation = v,
                            () -> Optional.of(new net.minecraft.network.chat.Component[] {
                                    net.minecraft.network.chat.Component
                                            .translatable(i18n + ".@Tooltip") }),
                            false);
                    return Collections.singletonList(CemToggle.entry);
                },
                field -> field.getDeclaringClass() == SmoothAnimConfig.Procedural.class
                        && "cemAnimation".equals(field.getName()));

        // 地面运动：做成一个专属条目，关闭时若 cemAnimation 开着先弹确认。
        registerToggle((i18n, field, config, defaults, guiProvider) -> {
                    // The same casting rule applies here with `Animations`. The setter lambda
                    // below writes `c.groundMove` only when the entry's `save` is called.
                    SmoothAnimConfig.Animations c =
                            (SmoothAnimConfig.Animations) config;
                    SmoothAnimConfig.Animations d =
                            (SmoothAnimConfig.Animations) defaults;
                    return Collections.singletonList(new GroundMoveEntry(
                            net.minecraft.network.chat.Component.translatable(i18n),
                            c.groundMove, () -> d.groundMove, v -> c.groundMove = v,
                            () -> Optional.of(new net.minecraft.network.chat.Component[] {
                                    net.minecraft.network.chat.Component
                                            .translatable(i18n + ".@Tooltip") })));
                },
                field -> field.getDeclaringClass() == SmoothAnimConfig.Animations.class
                        && "groundMove".equals(field.getName()));
    }

    /**
     * Forwards to the same registry call used for the rules row, taking the provider as a raw
     * `GuiProvider`.
     */
    @SuppressWarnings("unchecked")
    private static void registerToggle(
            me.shedaniel.autoconfig.gui.registry.api.GuiProvider provider,
            java.util.function.Predicate<java.lang.reflect.Field> predicate) {
        AutoConfigClient.getGuiRegistry(SmoothAnimConfig.class)
                .registerPredicateProvider(provider, predicate);
    }

    /**
     * 地面运动开关：一颗切换按钮加一颗行内的"重置值"按钮（回到默认值）。
     *
     * <p>从开切到关且 {@code cemAnimation} 开着时，{@link #request} 先弹确认框，
     * 确认后一并关掉 {@code cemAnimation}。
     */
    static final class GroundMoveEntry extends TooltipListEntry<Boolean> {

        /**
         * `original` is the value at construction and is compared only in `isEdited`. `value` is
         * the working value, and besides its initial assignment it is changed only inside
         * `request` and its confirm callback.
         */
        private final boolean original;
        private final Supplier<Boolean> defaultValue;
        private final Consumer<Boolean> save;

        /**
         * Both buttons are built once with placeholder bounds; `place` resizes and moves them on
         * every render.
         */
        private final Button toggle;
        private final Button reset;

        private boolean value;

        GroundMoveEntry(net.minecraft.network.chat.Component fieldName, boolean initial,
                        Supplier<Boolean> defaultValue, Consumer<Boolean> save,
                        Supplier<Optional<net.minecraft.network.chat.Component[]>> tooltip) {
            super(fieldName, tooltip);
            this.original = initial;
            this.value = initial;
            this.defaultValue = defaultValue;
            this.save = save;

            // The toggle requests the opposite of the current value, so every change goes through
            // `request`.
            this.toggle = Button.builder(net.minecraft.network.chat.Component.empty(),
                    button -> request(!value))
                    .bounds(0, 0, 150, 20).build();
            // The reset button requests whatever the default supplier returns at click time, which
            // can also trigger the confirm dialog.
            this.reset = Button.builder(
                    net.minecraft.network.chat.Component.translatable("text.cloth-config.reset_value"),
                    button -> request(defaultValue.get()))
                    .bounds(0, 0, 40, 20).build();
        }

        /**
         * 唯一的写入口：开无条件；关时若 cemAnimation 开着就先问一句，
         * 确认后顺带把 cemAnimation 也关掉。
         */
        private void request(boolean next) {
            // The dialog appears only for an on-to-off change while the cem row reports on. For
            // example, value true and next false with cem on asks first. Enabling, or requesting
            // false when already false, skips it.
            if (value && !next && CemToggle.isOn()) {
                net.minecraft.client.Minecraft mc =
                        net.minecraft.client.Minecraft.getInstance();
                // The parent is captured before the screen is replaced, so the callback can return
                // to this config screen.
                net.minecraft.client.gui.screens.Screen parent =
                        com.seldania.smoothplayeranimations.ClientGui.screen(mc);
                com.seldania.smoothplayeranimations.ClientGui.setScreen(mc,
                        new net.minecraft.client.gui.screens.ConfirmScreen(ok -> {
                            // On cancel, `value` stays true and cemAnimation is untouched. In both
                            // cases the parent screen is restored.
                            if (ok) {
                                value = false;
                                CemToggle.turnOff();
                            }
                            com.seldania.smoothplayeranimations.ClientGui.setScreen(mc, parent);
                        }, net.minecraft.network.chat.Component
                                .translatable("smoothplayeranimations.config.ground_move_off.title"),
                                net.minecraft.network.chat.Component
                                        .translatable("smoothplayeranimations.config.ground_move_off.message")));
                // Returning here leaves `value` unchanged until the user answers the dialog.
                return;
            }
            // Reached when enabling, when disabling with cem off, or when the value does not
            // change.
            value = next;
        }

        @Override
        public Boolean getValue() {
            return value;
        }

        @Override
        public Optional<Boolean> getDefaultValue() {
            // Wraps the supplier's current default on each call rather than a copy taken at
            // construction.
            return Optional.ofNullable(defaultValue.get());
        }

        @Override
        public boolean isEdited() {
            // Because the comparison is against the initial value, toggling twice back to the
            // start no longer counts as edited.
            return value != original;
        }

        @Override
        public void save() {
            // Hands the working value to the setter lambda from the provider, which stores it in
            // the config object.
            save.accept(value);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth,
                                       int entryHeight, int mouseX, int mouseY, boolean isHovered, float delta) {
            // Layout is recomputed every frame, so the buttons follow scrolling and changes in row
            // width.
            super.extractRenderState(graphics, index, y, x, entryWidth, entryHeight, mouseX, mouseY, isHovered, delta);
            place(x, y, entryWidth);

            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            graphics.text(mc.font, getFieldName(), x, y + 6, getPreferredTextColor());
            reset.extractRenderState(graphics, mouseX, mouseY, delta);
            toggle.extractRenderState(graphics, mouseX, mouseY, delta);
        }

        private void place(int x, int y, int entryWidth) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The label is rebuilt from `value` each frame, so a change made in the confirm
            // callback shows up on the next render.
            toggle.setMessage(net.minecraft.network.chat.Component
                    .translatable("text.cloth-config.boolean.value." + value));

            // For example, a 34 px label gives reset width 40 and toggle width max(20, 150 - 40 -
            // 2) = 108. The toggle then spans `x+W-150` to `x+W-42`, leaving a 2 px gap before
            // reset at `x+W-40`.
            int resetWidth = mc.font.width(reset.getMessage()) + 6;
            reset.setWidth(resetWidth);
            reset.setHeight(20);
            // 开关占去 150 宽里重置按钮剩下的部分，最少 20。
            toggle.setWidth(Math.max(20, 150 - resetWidth - 2));
            toggle.setHeight(20);

            reset.setX(x + entryWidth - resetWidth);
            reset.setY(y);
            toggle.setX(x + entryWidth - 150);
            toggle.setY(y);

            // Reset is greyed out whenever the current value already equals the default.
            reset.active = !defaultValue.get().equals(value);
        }

        @Override
        public java.util.List<? extends GuiEventListener> children() {
            // Listing both buttons lets the parent list forward clicks and focus to them.
            return Arrays.asList(reset, toggle);
        }

        @Override
        public java.util.List<? extends NarratableEntry> narratables() {
            return Arrays.asList(reset, toggle);
        }
    }

    /**
     * 跟踪 cemAnimation 开关当前是否开着。
     * 读值走 Cloth 的 {@code getValue()}；关它要通过反射改内部的 {@code AtomicBoolean}
     * 字段 {@code bool}，反射失败时只改配置。
     */
    static final class CemToggle {

        /**
         * Set by the cemAnimation provider. It is null until that row has been built, and both
         * methods below handle null.
         */
        static BooleanListEntry entry;

        static boolean isOn() {
            // `Boolean.TRUE.equals` also treats a null value as off.
            return entry != null && Boolean.TRUE.equals(entry.getValue());
        }

        static void turnOff() {
            // With a row, only the row is turned off, so the config changes when the screen saves.
            // Without one, or when the reflection below fails, the config is written directly.
            if (entry == null) {
                SmoothAnimConfig.get().procedural.cemAnimation = false;
                return;
            }
            try {
                // `getDeclaredField` looks only at fields declared on `BooleanListEntry` itself.
                // Changing the row's state instead of the config means the new value only lands in
                // the config when the screen saves.
                java.lang.reflect.Field f =
                        BooleanListEntry.class
                                .getDeclaredField("bool");
                // Required so that a non-public field can be read.
                f.setAccessible(true);
                ((java.util.concurrent.atomic.AtomicBoolean) f.get(entry)).set(false);
            } catch (ReflectiveOperationException e) {
                // 反射失败：只改配置，界面上的开关保持原样。
                SmoothAnimConfig.get().procedural.cemAnimation = false;
            }
        }
    }

    /**
     * 占位的下拉行：标题描述 + 一颗跳到 {@link ItemRulesScreen} 的按钮。
     */
    static final class OpenEditorEntry extends TooltipListEntry<Object> {

        /**
         * A single button sized like the ground-movement toggle column and right-aligned in
         * `extractRenderState`.
         */
        private final Button button;

        OpenEditorEntry(net.minecraft.network.chat.Component fieldName) {
            super(fieldName, () -> Optional.of(new net.minecraft.network.chat.Component[] {
                    net.minecraft.network.chat.Component.translatable("smoothplayeranimations.rules.tooltip.0"),
                    net.minecraft.network.chat.Component.translatable("smoothplayeranimations.rules.tooltip.1"),
                    net.minecraft.network.chat.Component.translatable("smoothplayeranimations.rules.tooltip.2") }));
            // The parent passed to `ItemRulesScreen` is read at click time, so it is the screen
            // showing this row.
            this.button = Button.builder(
                    net.minecraft.network.chat.Component.translatable("smoothplayeranimations.rules.open"),
                    b -> com.seldania.smoothplayeranimations.ClientGui.setScreen(
                            net.minecraft.client.Minecraft.getInstance(),
                            new ItemRulesScreen(com.seldania.smoothplayeranimations.ClientGui
                                    .screen(net.minecraft.client.Minecraft.getInstance()))))
                    .bounds(0, 0, 150, 20).build();
        }

        @Override
        public Object getValue() {
            // 本条目没有自己的值，返回自身作占位。
            return this;
        }

        @Override
        public Optional<Object> getDefaultValue() {
            // Having no default means there is no reset value for this row.
            return Optional.empty();
        }

        @Override
        public boolean isEdited() {
            // Always false, so this row never marks the config screen as having unsaved changes.
            return false;
        }

        @Override
        public void save() {
            // 本条目只是入口，没有要保存的东西。
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth,
                                       int entryHeight, int mouseX, int mouseY, boolean isHovered, float delta) {
            super.extractRenderState(graphics, index, y, x, entryWidth, entryHeight, mouseX, mouseY, isHovered, delta);
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            graphics.text(mc.font, getFieldName(), x, y + 6, getPreferredTextColor());
            // Right-aligned to the same 150 px column as the other custom rows' controls.
            button.setX(x + entryWidth - 150);
            button.setY(y);
            button.extractRenderState(graphics, mouseX, mouseY, delta);
        }

        @Override
        public java.util.List<? extends GuiEventListener> children() {
            // The button is the only interactive child, so clicks on the row reach it alone.
            return Collections.singletonList(button);
        }

        @Override
        public java.util.List<? extends NarratableEntry> narratables() {
            return Collections.singletonList(button);
        }
    }
}
