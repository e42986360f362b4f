/*
 * A modal list picker centred on the screen that filters a list of names by a case-insensitive
 * substring typed into its search box and shows five matches at a time. The owning screen forwards
 * extractRenderState, click, scroll, key and type calls and polls the public closed flag. The
 * scroll position in offset is shared by rendering, clicking and scrolling. Each of these clamps
 * it or hit-tests against the same filtered list, and any change to the search text resets it to
 * zero. Picking a row passes the name to the select callback and then closes the picker.
 */
package com.welvano.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

public final class NodePicker {
    private final Font font;
    private final int x;
    private final int y;
    /**
     * Fixed panel size in pixels; the row, search and footer positions below are all laid out
     * inside these bounds.
     */
    private final int w = 276;
    private final int h = 170;
    private final List<String> names;
    private final EditBox search;
    private final Consumer<String> select;
    /**
     * Index in the filtered list of the first visible row.
     */
    private int offset;
    /**
     * Set by close and never cleared here, so a closed picker stays closed and the owner is
     * expected to drop it.
     */
    public boolean closed;

    private final String title;

    public NodePicker(final Font font, final int width, final int height, final String title, final List<String> names, final Consumer<String> select) {
        this.font = font;
        this.title = title;
        this.names = names;
        this.select = select;
        // Centres the panel; for a 480 by 300 screen this gives x = (480 - 276) / 2 = 102 and y =
        // (300 - 170) / 2 = 65.
        this.x = (width - this.w) / 2;
        this.y = (height - this.h) / 2;
        this.search = new ModalEditBox(font, this.x + 10, this.y + 26, 256, 18, Component.literal("Search..."));
        this.search.setHint(Component.literal("Search..."));
        this.search.setFocused(true);
        // Any edit to the query jumps back to the top, so a shorter filtered list never starts
        // past its end.
        this.search.setResponder((value) -> this.offset = 0);
    }

    /**
     * Recomputed on every call, with no caching, so rendering and clicking see the current query;
     * an empty query matches every name because every string contains the empty string.
     */
    private List<String> filtered() {
        final String query = this.search.getValue().toLowerCase(Locale.ROOT);
        return this.names.stream().filter((name) -> name.toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick, final int width, final int height) {
        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().translate(0.0F, 0.0F);
        g.fill(0, 0, width, height, -2013265920);
        TerminalStyle.panel(g, this.x, this.y, this.w, this.h);
        g.text(this.font, this.title, this.x + 10, this.y + 11, -12566464, false);
        this.search.extractRenderState(g, mouseX, mouseY, partialTick);
        final List<String> list = filtered();
        // Clamps offset so the last page is full when possible; with 12 matches the largest offset
        // is 7, showing matches 7 to 11.
        this.offset = Math.min(this.offset, Math.max(0, list.size() - 5));

        for (int i = 0; i < 5 && this.offset + i < list.size(); ++i) {
            // Rows are 18 pixels tall on a 19-pixel stride starting 50 below the panel top; click
            // uses the same geometry.
            final int ry = this.y + 50 + i * 19;
            final boolean hover = mouseX >= this.x + 10 && mouseX < this.x + this.w - 10 && mouseY >= ry && mouseY < ry + 18;
            final String name = list.get(this.offset + i);
            TerminalStyle.button(g, this.x + 10, ry, 256, 18, true, hover);
            g.text(this.font, this.font.plainSubstrByWidth(name, 248), this.x + 14, ry + 5, -1, true);
            // The tooltip with the full name appears only when the 248-pixel truncation above
            // actually cut the name.
            if (hover && this.font.width(name) > 248) {
                g.setTooltipForNextFrame(this.font, Component.literal(name), mouseX, mouseY);
            }
        }

        if (list.isEmpty()) {
            g.text(this.font, "No matches", this.x + 14, this.y + 56, -12566464, false);
        }

        g.text(this.font, list.size() + " choices - scroll to browse", this.x + 10, this.y + 151, -12566464, false);
        TerminalStyle.button(g, this.x + this.w - 50, this.y + 147, 40, 16, true, mouseX >= this.x + this.w - 50 && mouseY >= this.y + 147);
        g.text(this.font, "Close", this.x + this.w - 45, this.y + 151, -1, true);
        g.nextStratum();
        g.pose().popMatrix();
    }

    public void click(final double mouseX, final double mouseY, final int button) {
        // A click anywhere outside the panel closes it without selecting anything.
        if (mouseX >= this.x && mouseX < this.x + this.w && mouseY >= this.y && mouseY < this.y + this.h) {
            if (button != 0) {
                return;
            }

            // The Close hit area runs from these left and top edges to the panel's right and
            // bottom edges.
            if (mouseX >= this.x + this.w - 50 && mouseY >= this.y + 147) {
                this.close();
                return;
            }

            // The search box gets the click first; rows are hit-tested only when it does not
            // consume it.
            if (!this.search.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) {
                final List<String> list = this.filtered();

                for (int i = 0; i < 5 && this.offset + i < list.size(); ++i) {
                    if (mouseX >= this.x + 10 && mouseX < this.x + this.w - 10 && mouseY >= this.y + 50 + i * 19 && mouseY < this.y + 68 + i * 19) {
                        // The callback runs before close, so it sees the picker still open.
                        this.select.accept(list.get(this.offset + i));
                        this.close();
                        return;
                    }
                }

                // A click on empty panel space keeps keyboard focus in the search box so typing
                // keeps filtering.
                this.search.setFocused(true);
                return;
            }
        } else {
            this.close();
        }
    }

    public void scroll(final double delta) {
        // Moves one row per scroll event: a positive delta decreases offset. The result stays
        // within 0 and size minus 5. With 8 matches, offset 3 and delta -1, the result is min(3,
        // 4) = 3.
        this.offset = Math.max(0, Math.min(Math.max(0, this.filtered().size() - 5), this.offset - (int) Math.signum(delta)));
    }

    public void key(final int key, final int scan, final int mods) {
        // Key code 256 closes the picker; every other key goes to the search box.
        if (key == 256) {
            this.close();
        } else {
            this.search.keyPressed(new KeyEvent(key, scan, mods));
        }
    }

    public void type(final int c, final int mods) {
        // The modifier flags are not passed on; only the character reaches the search box.
        this.search.charTyped(new CharacterEvent(c));
    }

    private void close() {
        this.closed = true;
        this.search.setFocused(false);
    }
}
