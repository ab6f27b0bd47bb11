/*
 * Edits the config's per-item animation rules through a scrollable list of widget rows, with a
 * nested clip picker and a small scrollbar used by both screens. Each row's widgets write straight
 * into their ItemRule object. Any change that alters the layout, such as a type or swing-kind
 * change, Fill, add, delete or scrolling, calls rebuildWidgets, which reruns init for the rows
 * currently in view. The constructor snapshots the rules; onClose then either saves the config
 * (Done) or copies the snapshot back into the live list. The picker writes the chosen clip into
 * the same rule object before returning to this screen.
 */
package com.seldania.smoothplayeranimations.config;

import com.seldania.smoothplayeranimations.ClientGui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Per-item animation rules editor. Widgets are bound live to the rule objects and only the
 * visible rows are built.
 *
 * Save/cancel semantics: edits mutate the rules in place, so a deep snapshot is taken on open.
 * {@link #onClose} saves the config when Done was pressed (marked via {@link #saveOnClose}) and
 * otherwise restores the snapshot, so a cancelled session changes no rule.
 */
public final class ItemRulesScreen extends Screen {
    /**
     * Row pitch in pixels: each widget is 20 high, which leaves 4 pixels between rows.
     */
    private static final int ROW_H = 24;

    // Top/bottom margins around the scrollable rule list.
    private static final int TOP = 40;
    private static final int BOTTOM = 36;

    /**
     * Screen shown again when this one closes, on both the save and the cancel path.
     */
    private final Screen parent;
    /**
     * The same list object the config holds, not a copy, so every widget edit lands in the config
     * immediately.
     */
    private final List<SmoothAnimConfig.ItemRule> rules;
    // Deep snapshot of rules taken on open -- restored when the screen is abandoned without
    // Done, reverting every field edit of every rule made in this session.
    private final List<SmoothAnimConfig.ItemRule> originalRules;
    // Set only by the Done button so onClose can tell save-on-Done apart from cancel.
    private boolean saveOnClose;
    /**
     * Index of the first rule shown; every path that changes it clamps it to 0..max(0,
     * rules.size() - visibleRows()).
     */
    private int scroll;
    private final ScrollBar bar = new ScrollBar();

    /** Deep copy of the live rule list (fresh ItemRule objects) for the cancel-revert snapshot. */
    private static List<SmoothAnimConfig.ItemRule> copyRules(List<SmoothAnimConfig.ItemRule> src) {
        List<SmoothAnimConfig.ItemRule> out = new ArrayList<>(src.size());
        for (SmoothAnimConfig.ItemRule r : src) {
            // Null entries are skipped, so a list containing nulls comes back shorter after a
            // cancel-restore.
            if (r == null) continue;
            SmoothAnimConfig.ItemRule c = new SmoothAnimConfig.ItemRule();
            // Field-by-field copy into a new ItemRule, so later edits to the live rule cannot
            // reach the snapshot.
            c.item = r.item;
            c.match = r.match;
            c.type = r.type;
            c.swingKind = r.swingKind;
            c.customClip = r.customClip;
            c.animation = r.animation;
            out.add(c);
        }
        return out;
    }

    public ItemRulesScreen(Screen parent) {
        super(Component.translatable("smoothplayeranimations.rules.title"));
        this.parent = parent;
        this.rules = SmoothAnimConfig.get().itemAnims.rules;
        // Taken once per instance; returning from ClipPickerScreen reuses this instance, so the
        // picker's changes stay inside the same revertable session.
        this.originalRules = copyRules(rules);
    }

    /**
     * E.g. height 240 gives (240 - 40 - 36) / 24 = 164 / 24 = 6 rows; the minimum of 1 keeps
     * scrolling and paging working in very short windows.
     */
    private int visibleRows() { return Math.max(1, (height - TOP - BOTTOM) / ROW_H); }

    private static <T> CycleButton.Builder<T> cycle(Function<T, Component> wrap, T value) {
        return CycleButton.builder(wrap, value);
    }

    @Override
    protected void init() {
        // Panel is at most 620 wide and keeps a 10-pixel margin on each side of narrower windows.
        int panelW = Math.min(620, width - 20);
        int x0 = (width - panelW) / 2;

        // Column widths for a single row: item field | Fill | match | behavior | animation | delete.
        int delW = 20, fillW = 44, gap = 4;
        // Five gaps separate the six columns. E.g. panelW 620 gives colsW 536, then item 160,
        // match 144, type 96, and animation takes the remaining 136, so integer-division losses
        // all end up in the last column.
        int colsW = panelW - delW - fillW - gap * 5;
        int itemW = colsW * 30 / 100, matchW = colsW * 27 / 100, typeW = colsW * 18 / 100;
        int animW = colsW - itemW - matchW - typeW;

        // The bar sits 4 pixels right of the panel; its height drops the trailing 4-pixel gap so
        // it ends at the bottom of the last visible widget.
        bar.x = x0 + panelW + 4;
        bar.top = TOP;
        bar.h = visibleRows() * ROW_H - 4;

        // Re-clamped on every init because a resize can change the visible row count.
        scroll = Math.max(0, Math.min(scroll, rules.size() - visibleRows()));
        // Only rules scroll..end-1 get widgets; rows outside the window are rebuilt when scrolling
        // brings them in.
        int end = Math.min(rules.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            SmoothAnimConfig.ItemRule rule = rules.get(i);
            // Null fields are replaced with defaults before any widget reads them, because
            // setValue and the cycle buttons need a value. The defaults are written into the live
            // rule, so they are saved only if Done is pressed.
            if (rule.item == null) rule.item = "";
            if (rule.match == null) rule.match = SmoothAnimConfig.MatchMode.EXACT;
            if (rule.type == null) rule.type = SmoothAnimConfig.RuleType.HOLD;
            if (rule.animation == null) rule.animation = SmoothAnimConfig.ClipChoice.DEFAULT_PUNCH;
            if (rule.swingKind == null) rule.swingKind = SmoothAnimConfig.SwingKind.SWORD;
            if (rule.customClip == null) rule.customClip = "";
            // Screen y depends on the row's position within the visible window, not on its index
            // in the list.
            int y = TOP + (i - scroll) * ROW_H, bx = x0;

            // Item field, bound live to the rule; the Fill button writes into it too.
            EditBox edit = new EditBox(font, bx, y, itemW, 20, Component.translatable("smoothplayeranimations.rules.item"));
            edit.setMaxLength(200);
            edit.setValue(rule.item);
            edit.setHint(Component.translatable("smoothplayeranimations.rules.item_hint"));
            // The stored id is trimmed, while the box may still show surrounding spaces.
            edit.setResponder(s -> rule.item = s.trim());
            edit.setTooltip(Tooltip.create(Component.translatable("smoothplayeranimations.rules.item.tooltip")));
            addRenderableWidget(edit);
            bx += itemW + gap;

            addRenderableWidget(Button.builder(Component.translatable("smoothplayeranimations.rules.fill"), b -> {
                var mc = Minecraft.getInstance();
                // With no player, or with an empty main hand, Fill does nothing.
                if (mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                    // Prefill with the exact id of the held item.
                    edit.setValue(BuiltInRegistries.ITEM.getKey(mc.player.getMainHandItem().getItem()).toString());
                    // A filled id is a full registry key, so the match mode is forced to EXACT;
                    // the rebuild makes the match button show that.
                    rule.match = SmoothAnimConfig.MatchMode.EXACT;
                    rebuildWidgets();
                }
            }).bounds(bx, y, fillW, 20).tooltip(Tooltip.create(Component.translatable("smoothplayeranimations.rules.fill.tooltip"))).build());
            bx += fillW + gap;

            addRenderableWidget(cycle(SmoothAnimConfig.MatchMode::label, rule.match)
                    .withValues(SmoothAnimConfig.MatchMode.values())
                    .withTooltip(m -> Tooltip.create(m.tooltip())).displayOnlyValue()
                    .create(bx, y, matchW, 20, Component.translatable("smoothplayeranimations.rules.match"), (b, v) -> rule.match = v));
            bx += matchW + gap;

            addRenderableWidget(cycle(SmoothAnimConfig.RuleType::label, rule.type)
                    .withValues(SmoothAnimConfig.RuleType.values())
                    .withTooltip(t -> Tooltip.create(t.tooltip())).displayOnlyValue()
                    .create(bx, y, typeW, 20, Component.translatable("smoothplayeranimations.rules.type"), (b, v) -> {
                        // Rebuild because SWING rows show a swing-kind selector instead of the
                        // animation button.
                        rule.type = v; rebuildWidgets();
                    }));
            bx += typeW + gap;

            if (rule.type == SmoothAnimConfig.RuleType.SWING) {
                boolean custom = rule.swingKind == SmoothAnimConfig.SwingKind.CUSTOM;
                // CUSTOM splits the animation column so the free-text clip id gets the remaining width.
                int kindW = custom ? animW / 2 : animW;
                addRenderableWidget(cycle(SmoothAnimConfig.SwingKind::label, rule.swingKind)
                        .withValues(SmoothAnimConfig.SwingKind.values())
                        .withTooltip(k -> Tooltip.create(k.tooltip())).displayOnlyValue()
                        .create(bx, y, kindW, 20, Component.translatable("smoothplayeranimations.rules.kind"), (b, v) -> {
                            // Rebuild because choosing or leaving CUSTOM adds or removes the clip
                            // text field and resizes the selector.
                            rule.swingKind = v; rebuildWidgets();
                        }));
                if (custom) {
                    // Free-text clip id, bound to the rule like the item field above.
                    EditBox clip = new EditBox(font, bx + kindW + gap, y, animW - kindW - gap, 20,
                            Component.translatable("smoothplayeranimations.rules.clip"));
                    clip.setMaxLength(200);
                    clip.setValue(rule.customClip);
                    clip.setHint(Component.translatable("smoothplayeranimations.rules.clip_hint"));
                    clip.setResponder(s -> rule.customClip = s.trim());
                    clip.setTooltip(Tooltip.create(Component.translatable("smoothplayeranimations.rules.clip.tooltip")));
                    addRenderableWidget(clip);
                }
            } else {
                // Non-SWING rows open the picker bound to this rule; the label shows the rule's
                // current animation.
                addRenderableWidget(Button.builder(rule.animation.label(), b ->
                        ClientGui.setScreen(minecraft, new ClipPickerScreen(this, rule)))
                        .tooltip(Tooltip.create(Component.translatable("smoothplayeranimations.rules.anim.tooltip"))).bounds(bx, y, animW, 20).build());
            }
            bx += animW + gap;

            // Copy of the loop index for the lambda; it stays correct because every deletion
            // rebuilds all rows with fresh indices.
            int idx = i;
            Button del = Button.builder(Component.literal("\u00d7"), b -> {
                rules.remove(idx);
                // Re-clamp after shrinking. E.g. 7 rules, 6 visible, scroll 1: deleting one leaves
                // 6 rules, max scroll 0, so scroll becomes 0.
                scroll = Math.max(0, Math.min(scroll, rules.size() - visibleRows()));
                rebuildWidgets();
            }).bounds(bx, y, delW, 20).build();
            del.setTooltip(Tooltip.create(Component.translatable("smoothplayeranimations.rules.delete.tooltip")));
            addRenderableWidget(del);
        }

        int by = height - BOTTOM + 8;
        addRenderableWidget(Button.builder(Component.translatable("smoothplayeranimations.rules.add"), b -> {
            rules.add(new SmoothAnimConfig.ItemRule());
            // Jumps to the end so the new row is in view. E.g. 12 rules after the add with 6
            // visible gives scroll 6, showing indices 6 to 11.
            scroll = Math.max(0, rules.size() - visibleRows());
            rebuildWidgets();
        }).bounds(width / 2 - 154, by, 150, 20).build());
        // Done is the one path that persists this session's edits (item/mode/behavior/animation
        // + rule adds/removes). Every other exit reverts to originalRules in onClose.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
            // Must be set before onClose runs, since onClose reads it to pick save over revert.
            saveOnClose = true;
            onClose();
        }).bounds(width / 2 + 4, by, 150, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int maxScroll = Math.max(0, rules.size() - visibleRows());
        // Only the sign of the wheel delta is used, so each notch moves exactly one row; a
        // positive delta (wheel up) lowers scroll. The event is always consumed.
        int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(sy)));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        return true;
    }

    /**
     * Scrolls to the ScrollBar position under {@code my}, clamped against the current
     * {@code rules.size()} and {@link #visibleRows()}.
     */
    private void scrollTo(double my) {
        int maxScroll = Math.max(0, rules.size() - visibleRows());
        // dragTo can return values beyond either end when the pointer leaves the track, so the
        // result is clamped here.
        int next = Math.max(0, Math.min(maxScroll, bar.dragTo(my, rules.size(), visibleRows())));
        if (next != scroll) { scroll = next; rebuildWidgets(); }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean doubled) {
        // hit is false whenever all rules fit, so those clicks fall through to the row widgets.
        if (ev.button() == 0 && bar.hit(ev.x(), ev.y(), rules.size(), visibleRows())) {
            bar.dragging = true;
            scrollTo(ev.y());
            return true;
        }
        return super.mouseClicked(ev, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        if (bar.dragging) { scrollTo(ev.y()); return true; }
        return super.mouseDragged(ev, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent ev) {
        // Any button release ends a drag, even one that did not start it.
        bar.dragging = false;
        return super.mouseReleased(ev);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        bar.draw(g, rules.size(), visibleRows(), scroll);
        if (rules.isEmpty()) {
            g.centeredText(font, Component.translatable("smoothplayeranimations.rules.empty"), width / 2, height / 2 - 20, 0xFFA0A0A0);
        } else if (rules.size() > visibleRows()) {
            // E.g. scroll 4 with 6 visible of 12 rules shows "5-10 / 12"; the label appears only
            // when the list overflows.
            g.centeredText(font, Component.literal((scroll + 1) + "-" + Math.min(rules.size(), scroll + visibleRows()) + " / " + rules.size()),
                    width / 2, 28, 0xFF808080);
        }
    }

    @Override
    public void onClose() {
        if (saveOnClose) {
            // No copying is needed on save, since edits already live in the config's own list.
            AutoConfig.getConfigHolder(SmoothAnimConfig.class).save();
        } else {
            // Cancelled (Escape): discard this session's rule edits entirely --
            // rule objects are LIVE-bound to their widgets, so restore the snapshot in place.
            rules.clear();
            // Fresh copies, so the snapshot objects never become live and stay unchanged if the
            // screen is closed again.
            rules.addAll(copyRules(originalRules));
        }
        // Reached on both paths, so saving and reverting both finish before the parent is shown.
        ClientGui.setScreen(minecraft, parent);
    }

    /** Draggable ScrollBar shared by both screens. */
    static final class ScrollBar {
        /**
         * Geometry is written by the owning screen's init on every rebuild; the bar is always 6
         * pixels wide.
         */
        int x, top, h;
        boolean dragging;

        void draw(GuiGraphicsExtractor g, int total, int visible, int scroll) {
            // Nothing is drawn when everything fits; the early return also keeps the divisor total
            // - visible below positive.
            if (total <= visible) return;
            // Dark track, then the thumb with a lighter inner fill so it looks raised.
            g.fill(x, top, x + 6, top + h, 0xFF000000);
            int th = thumbH(total, visible);
            // E.g. h 140, 12 total, 6 visible: the thumb is 70 high, and scroll 3 of max 6 puts it
            // at top + 70 * 3 / 6 = top + 35.
            int ty = top + (h - th) * scroll / (total - visible);
            g.fill(x, ty, x + 6, ty + th, 0xFF808080);
            g.fill(x, ty, x + 5, ty + th - 1, 0xFFC0C0C0);
        }

        int thumbH(int total, int visible) {
            // Thumb length is proportional to the visible share, never below 10 pixels; the max
            // guards against a total of 0.
            return Math.max(10, h * visible / Math.max(1, total));
        }

        boolean hit(double mx, double my, int total, int visible) {
            return total > visible && mx >= x && mx < x + 6 && my >= top && my < top + h;
        }

        /** Scroll position for a pointer at {@code my}, centered on the thumb. */
        int dragTo(double my, int total, int visible) {
            int th = thumbH(total, visible);
            // Subtracting half the thumb centers it on the pointer. E.g. h 140, thumb 70, pointer
            // at top + 70: t = 35 / 70 = 0.5, which rounds to scroll 3 of 6.
            double t = (my - top - th / 2.0) / Math.max(1, h - th);
            return (int) Math.round(t * (total - visible));
        }
    }

    /**
     * Animation picker: a grid of up to three columns, depending on the width, with a
     * ScrollBar once the choices outgrow the screen.
     */
    static final class ClipPickerScreen extends Screen {
        /**
         * AREA_TOP and AREA_BOTTOM_MARGIN bound the button grid; CELL_H is the row pitch for
         * 20-pixel buttons.
         */
        private static final int AREA_TOP = 26, AREA_BOTTOM_MARGIN = 34, CELL_H = 22;
        private final ItemRulesScreen parent;
        /**
         * The rule being edited, shared with the parent's row, so a pick changes it in place.
         */
        private final SmoothAnimConfig.ItemRule rule;
        private int scroll;
        private final ScrollBar bar = new ScrollBar();

        ClipPickerScreen(ItemRulesScreen parent, SmoothAnimConfig.ItemRule rule) {
            super(Component.translatable("smoothplayeranimations.rules.pick"));
            this.parent = parent;
            this.rule = rule;
        }

        /**
         * E.g. width 540 gives 520 / 170 = 3 columns, and width 300 gives 1; never more than 3 or
         * fewer than 1.
         */
        private int cols() { return Math.max(1, Math.min(3, (width - 20) / 170)); }

        private int totalRows() {
            int cols = cols();
            // Ceiling division, so a partly filled last row still counts as a row.
            return (SmoothAnimConfig.ClipChoice.values().length + cols - 1) / cols;
        }

        private int visibleRows() { return Math.max(1, (height - AREA_TOP - AREA_BOTTOM_MARGIN) / CELL_H); }

        @Override
        protected void init() {
            SmoothAnimConfig.ClipChoice[] choices = SmoothAnimConfig.ClipChoice.values();
            int cols = cols();
            // Buttons are at most 166 wide, with 4 pixels between columns.
            int w = Math.min(166, (width - 20) / cols - 4);
            int rows = totalRows(), visRows = visibleRows();
            scroll = Math.max(0, Math.min(scroll, rows - visRows));
            int x0 = (width - cols * (w + 4)) / 2;
            // A grid that fits is centered vertically; one that overflows starts at AREA_TOP and
            // scrolls.
            int y0 = rows <= visRows ? AREA_TOP + (height - AREA_TOP - AREA_BOTTOM_MARGIN - rows * CELL_H) / 2 : AREA_TOP;
            bar.x = x0 + cols * (w + 4) + 2;
            bar.top = AREA_TOP;
            bar.h = visRows * CELL_H - 2;
            for (int i = 0; i < choices.length; i++) {
                int row = i / cols;
                // Choices whose row is outside the scroll window get no button.
                if (row < scroll || row >= scroll + visRows) continue;
                SmoothAnimConfig.ClipChoice c = choices[i];
                int x = x0 + i % cols * (w + 4), y = y0 + (row - scroll) * CELL_H;
                // Picking writes straight into the rule and returns to the parent, which still
                // holds its snapshot, so the pick is reverted there unless Done is pressed.
                Button b = Button.builder(c.label(), btn -> { rule.animation = c; ClientGui.setScreen(minecraft, parent); })
                        .bounds(x, y, w, 20).build();
                // The current choice is disabled so it stands out and cannot be picked again.
                b.active = c != rule.animation;
                addRenderableWidget(b);
            }
            // Cancel returns without touching the rule.
            addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> ClientGui.setScreen(minecraft, parent))
                    .bounds(width / 2 - 75, height - 26, 150, 20).build());
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            int maxScroll = Math.max(0, totalRows() - visibleRows());
            int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(sy)));
            if (next != scroll) { scroll = next; rebuildWidgets(); }
            return true;
        }

        // Mirrors ItemRulesScreen.scrollTo, clamped against the current totalRows().
        private void scrollTo(double my) {
            int maxScroll = Math.max(0, totalRows() - visibleRows());
            int next = Math.max(0, Math.min(maxScroll, bar.dragTo(my, totalRows(), visibleRows())));
            if (next != scroll) { scroll = next; rebuildWidgets(); }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent ev, boolean doubled) {
            if (ev.button() == 0 && bar.hit(ev.x(), ev.y(), totalRows(), visibleRows())) {
                bar.dragging = true;
                scrollTo(ev.y());
                return true;
            }
            return super.mouseClicked(ev, doubled);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
            if (bar.dragging) { scrollTo(ev.y()); return true; }
            return super.mouseDragged(ev, dx, dy);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent ev) {
            bar.dragging = false;
            return super.mouseReleased(ev);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
            bar.draw(g, totalRows(), visibleRows(), scroll);
            if (totalRows() > visibleRows()) {
                g.centeredText(font, Component.literal((scroll + 1) + "-" + Math.min(totalRows(), scroll + visibleRows()) + " / " + totalRows()),
                        width / 2, height - AREA_BOTTOM_MARGIN + 2, 0xFF808080);
            }
        }

        @Override
        public void onClose() {
            // Escape returns to the parent directly, without calling the parent's onClose, so the
            // rule list is neither saved nor reverted here.
            ClientGui.setScreen(minecraft, parent);
        }
    }
}
