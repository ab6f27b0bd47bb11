// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (not the real class): a text
// field that tells its responder of each new value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Sets the text (cut to the maximum length) and tells the responder when it changed. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // This stub returns early and skips the responder when the text is unchanged, while
        // Minecraft's EditBox runs its responder on every accepted setValue.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /**
     * A click does nothing in this stub; Minecraft's EditBox moves its cursor there.
     */
    @Override
    public void onClick(MouseButtonEvent event) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        g.text(font, showHint ? hint : Component.literal(value), getX() + 4, getY() + (getHeight() - 8) / 2,
                showHint ? 0xFF808080 : 0xFFE0E0E0);
    }
}
