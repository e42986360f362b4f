/*
 * Draws and drives a modal for ordering crafts of one item from a storage terminal screen. Opening
 * the modal, and every change of amount, recipe or attempt limit, sends a preview request through
 * the terminal menu; the server's reply comes back through receive, which refills the recipe
 * choices, readiness and plan lines. CraftOrderSession numbers the requests so that stale replies
 * are dropped. Start Craft marks the session pending and sends an order, and a reply flagged
 * accepted closes the modal. While the modal is visible, the input handlers consume events, and
 * their hit boxes must match the layout drawn in extractRenderState.
 */
package com.welvano.client.screen;

import com.welvano.engine.VersionNbt;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.tom.storagemod.screen.AbstractStorageTerminalScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class CraftOrderModal {
    private final AbstractStorageTerminalScreen<?> parentScreen;
    private final StorageTerminalMenu menu;

    /**
     * Always a single-item copy of the ordered stack; while it is empty, recalculatePlan sends
     * nothing.
     */
    private ItemStack targetItem = ItemStack.EMPTY;
    private int amount = 1;
    private final CraftOrderSession session = new CraftOrderSession();

    /**
     * Panel origin, recomputed each frame in extractRenderState and read by mouseClicked, so hit
     * tests follow the last drawn layout.
     */
    private int x, y;
    private final int width = 196;
    private final int height = 212;

    // Server Sync State
    private record RecipeChoice(UUID id, String label, String details) {}

    private final List<RecipeChoice> recipes = new ArrayList<>();
    /**
     * Null means no recipe is chosen, and requests then carry no recipe key.
     */
    private UUID selectedRecipe;
    private boolean ready;
    private boolean materials;
    private int steps;
    /**
     * When non-empty, it replaces the material status text and hides the operation count.
     */
    private String problem = "";
    private final List<String> lines = new ArrayList<>();
    private boolean stochastic;
    /**
     * attemptLimit is the value the server last reported; limitOverride is sent with each request
     * and stays 0 until a -/+ press.
     */
    private int attemptLimit;
    private int limitOverride;
    private int lineOffset;

    /**
     * Applies a server reply. Only replies for the current request number pass, and while an order
     * is pending only those flagged submitted pass, so a late preview reply cannot unlock the
     * buttons.
     */
    public void receive(CompoundTag tag) {
        if (!session.accepts(tag.getIntOr("request", 0),
                tag.getBooleanOr("submitted", false))) return;
        // An accepted order ends the session; close bumps the request number and notifies the
        // server.
        if (tag.getBooleanOr("accepted", false)) {
            close();
            return;
        }
        // Clears the pending flag, so a refused order lets the player edit the order and retry.
        session.received();
        recipes.clear();
        ListTag options = tag.getListOrEmpty("recipes");
        for (int i = 0; i < options.size(); i++) {
            CompoundTag option = options.getCompoundOrEmpty(i);
            // Entries without a readable id are skipped, so recipe indices count only valid
            // choices.
            if (option.read("id", UUIDUtil.CODEC).isPresent()) {
                recipes.add(new RecipeChoice(
                        option.read("id", UUIDUtil.CODEC).orElseThrow(), option.getStringOr("label", ""), option.getStringOr("details", "")));
            }
        }
        selectedRecipe = tag.read("selectedRecipe", UUIDUtil.CODEC).isPresent()
                ? tag.read("selectedRecipe", UUIDUtil.CODEC).orElseThrow()
                : null;
        ready = tag.getBooleanOr("ready", false);
        materials = tag.getBooleanOr("materials", false);
        steps = tag.getIntOr("steps", 0);
        problem = tag.getStringOr("problem", "");
        stochastic = tag.getBooleanOr("stochastic", false);
        attemptLimit = tag.getIntOr("attemptLimit", 0);
        lines.clear();
        ListTag list = tag.getListOrEmpty("lines");
        for (int i = 0; i < list.size(); i++) {
            lines.add(list.getStringOr(i, ""));
        }
    }

    public CraftOrderModal(AbstractStorageTerminalScreen<?> parentScreen, StorageTerminalMenu menu) {
        this.parentScreen = parentScreen;
        this.menu = menu;
    }

    public boolean isVisible() {
        return session.visible();
    }

    public void open(ItemStack target) {
        this.targetItem = target.copyWithCount(1);
        this.amount = 1;
        this.selectedRecipe = null;
        this.recipes.clear();
        this.stochastic = false;
        this.lineOffset = 0;
        this.limitOverride = 0;
        this.attemptLimit = 0;
        // This must run before recalculatePlan, which does nothing while the modal is hidden; it
        // also bumps the request number so that replies for an earlier target are ignored.
        session.open();
        this.ready = false;
        this.materials = false;
        this.steps = 0;
        recalculatePlan();
    }

    /**
     * Hides the modal, makes in-flight replies fail accepts through the request bump, and tells
     * the server with a close message. Recipes stay until the next open clears them.
     */
    public void close() {
        session.close();
        this.ready = false;
        this.materials = false;
        this.steps = 0;
        lines.clear();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("fabricate_close", true);
        menu.sendMessage(tag);
    }

    public void setAmount(int newAmount) {
        // Clamps to 1..9999; for example, 9995 plus 10 gives 9999, and 5 minus 10 gives 1.
        this.amount = Math.max(1, Math.min(9999, newAmount));
        recalculatePlan();
    }

    public void adjustAmount(int delta) {
        setAmount(amount + delta);
    }

    /**
     * Shows a checking placeholder and empties the plan lines until the reply arrives;
     * session.preview drops any pending flag and starts a new request number.
     */
    private void recalculatePlan() {
        if (!session.visible() || targetItem.isEmpty()) return;
        ready = false;
        problem = "Checking network...";
        lines.clear();
        session.preview();
        sendRequest(false);
    }

    private void sendRequest(boolean submit) {
        CompoundTag tag = new CompoundTag();
        // Previews and orders share one payload and differ only in the flag key. An order reuses
        // the current request number, which is why its reply must carry the submitted flag to pass
        // accepts.
        tag.putBoolean(submit ? "fabricate_order" : "fabricate_preview", true);
        if (selectedRecipe != null) tag.store("recipe", UUIDUtil.CODEC, selectedRecipe);
        tag.putInt("amount", amount);
        tag.putInt("request", session.request());
        // Carries the player's override, not the limit the server reported.
        tag.putInt("attemptLimit", limitOverride);
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level, nothing is sent.
        if (level == null) return;
        tag.put("target", VersionNbt.save(targetItem, level.registryAccess()));
        menu.sendMessage(tag);
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!session.visible()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        x = (parentScreen.width - width) / 2;
        y = (parentScreen.height - height) / 2;

        guiGraphics.nextStratum();
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(0, 0);

        guiGraphics.fill(0, 0, parentScreen.width, parentScreen.height, 0x99000000);
        TerminalStyle.panel(guiGraphics, x, y, width, height);
        guiGraphics.item(targetItem, x + 6, y + 3);
        guiGraphics.text(font, font.plainSubstrByWidth("Order: " + targetItem.getHoverName().getString(), 162),
                x + 26, y + 7, 0xFF404040, false);

        // Stays -1 when no recipe is selected or the selection is absent from the list; the prompt
        // then shows and the name row is hidden.
        int currentRecipe = -1;
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).id().equals(selectedRecipe)) currentRecipe = i;
        }
        renderActionButton(guiGraphics, font, "<", x + 10, y + 25, 18, 18, 0, recipes.size() > 1, mouseX, mouseY);
        renderActionButton(guiGraphics, font, ">", x + 168, y + 25, 18, 18, 0, recipes.size() > 1, mouseX, mouseY);
        String recipeLabel = currentRecipe < 0 ? "Select a recipe" : "Recipe " + (currentRecipe + 1) + " of " + recipes.size();
        drawPlainCentered(guiGraphics, font, recipeLabel, x + width / 2, y + 30);
        if (currentRecipe >= 0) {
            String recipeName = recipes.get(currentRecipe).label();
            int recipeNameLimit = width - 20;
            // Names wider than the panel minus 20 px are cut short enough to leave room for the
            // ellipsis.
            if (font.width(recipeName) > recipeNameLimit) {
                recipeName = font.plainSubstrByWidth(recipeName, recipeNameLimit - font.width("...")) + "...";
            }
            drawPlainCentered(guiGraphics, font, recipeName, x + width / 2, y + 46);
        }

        guiGraphics.text(font, "Amount: " + amount, x + 10, y + 60, 0xFF404040, false);
        renderButton(guiGraphics, font, "-10", x + 10, y + 73, 26, 14, mouseX, mouseY);
        renderButton(guiGraphics, font, "-1", x + 38, y + 73, 22, 14, mouseX, mouseY);
        renderButton(guiGraphics, font, "+1", x + 62, y + 73, 22, 14, mouseX, mouseY);
        renderButton(guiGraphics, font, "+10", x + 86, y + 73, 26, 14, mouseX, mouseY);
        renderButton(guiGraphics, font, "+64", x + 114, y + 73, 26, 14, mouseX, mouseY);
        renderButton(guiGraphics, font, "Reset", x + 142, y + 73, 44, 14, mouseX, mouseY);
        if (stochastic) {
            guiGraphics.text(font, "Attempt limit: " + attemptLimit, x + 10, y + 94, 0xFF404040, false);
            renderButton(guiGraphics, font, "-", x + 142, y + 91, 20, 14, mouseX, mouseY);
            renderButton(guiGraphics, font, "+", x + 166, y + 91, 20, 14, mouseX, mouseY);
        }

        int boxY = y + 112;
        guiGraphics.fill(x + 8, boxY, x + width - 8, boxY + 54, 0xFFB0B0B0);
        guiGraphics.outline(x + 8, boxY, width - 16, 54, 0xFF8B8B8B);

        // A problem message takes precedence; otherwise the text reflects material availability.
        // The text is green only when the plan is ready.
        String statusText = !problem.isEmpty() ? problem : (materials ? "Resources available" : "Missing materials");
        int textY = boxY + 4;
        for (FormattedCharSequence line : font.split(Component.literal(statusText), width - 24)) {
            // Text starts at boxY+4 and steps by 10, so at most three status lines fit (at offsets
            // 4, 14 and 24).
            if (textY > boxY + 26) break;
            guiGraphics.text(font, line, x + 12, textY, ready ? 0xFF006600 : 0xFFAA0000, false);
            textY += 10;
        }

        textY += 2;
        if (materials && problem.isEmpty()) {
            guiGraphics.text(font, "Operations: " + steps, x + 12, textY, 0xFF404040, false);
            textY += 11;
        }

        // Plan lines start at the scroll offset, and the min guards against the list shrinking
        // after a reply.
        int skipLines = Math.min(lineOffset, lines.size());
        for (String line : lines.subList(skipLines, lines.size())) {
            if (textY > boxY + 43) break;
            guiGraphics.text(font, font.plainSubstrByWidth(line, width - 28), x + 14, textY, 0xFF404040, false);
            textY += 11;
        }

        boolean canCraft = ready && !session.pending();
        int craftColor = canCraft ? 0xFF00AA44 : 0xFF555555;

        renderActionButton(guiGraphics, font, "Start Craft", x + 12, y + 186, 82, 18, craftColor, canCraft, mouseX, mouseY);
        renderActionButton(guiGraphics, font, "Cancel", x + 102, y + 186, 82, 18, 0xFF882222, true, mouseX, mouseY);

        // Hovering the box shows every plan line at once, whatever the scroll offset.
        if (checkClick(x + 8, boxY, width - 16, 54, mouseX, mouseY)) {
            var plain = Component.literal(String.join("\n", lines) + "\nScroll to view more");
            guiGraphics.setTooltipForNextFrame(font, font.split(plain, 280), mouseX, mouseY);
        }
        // This hit area covers the recipe name row drawn at y+46.
        if (currentRecipe >= 0 && checkClick(x + 10, y + 44, width - 20, 12, mouseX, mouseY)) {
            guiGraphics.setTooltipForNextFrame(font, font.split(Component.literal(recipes.get(currentRecipe).details()), 220), mouseX, mouseY);
        }

        guiGraphics.nextStratum();
        guiGraphics.pose().popMatrix();
    }

    private void drawPlainCentered(GuiGraphicsExtractor g, Font font, String text, int centerX, int top) {
        g.text(font, text, centerX - font.width(text) / 2, top, 0xFF303030, false);
    }

    private void renderButton(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int bw, int bh, int mouseX, int mouseY) {
        boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        TerminalStyle.button(g, bx, by, bw, bh, true, hovered);
        g.centeredText(font, label, bx + bw / 2, by + 3, 0xFFFFFFFF);
    }

    private void renderActionButton(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int bw, int bh,
                                    int btnColor, boolean enabled, int mouseX, int mouseY) {

        boolean hovered = enabled && mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        TerminalStyle.button(g, bx, by, bw, bh, enabled, hovered);
        g.centeredText(font, label, bx + bw / 2, by + 5, enabled ? (hovered ? 0xFFFFFFFF : 0xFFEEEEEE) : 0xFF888888);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!session.visible()) return false;

        // While an order is pending, every click is swallowed. Clicks with any button other than
        // the left one (0) are swallowed too.
        if (session.pending() || button != 0) return true;
        // A click outside the panel closes the modal.
        if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) { close(); return true; }

        if (stochastic && (checkClick(x + 142, y + 91, 20, 14, mouseX, mouseY) || checkClick(x + 166, y + 91, 20, 14, mouseX, mouseY))) {
            // The two buttons split at x+164: '-' spans x+142 to x+162 and '+' spans x+166 to
            // x+186. The new value steps from the server's limit and clamps to 1..20000, so a
            // limit of 1 with '-' stays at 1.
            limitOverride = Math.max(1, Math.min(20000, attemptLimit + (mouseX < x + 164 ? -1 : 1)));
            recalculatePlan();
            playClickSound(); return true;
        }
        if (recipes.size() > 1 && (checkClick(x + 10, y + 25, 18, 18, mouseX, mouseY) || checkClick(x + 168, y + 25, 18, 18, mouseX, mouseY))) {
            int current = 0;
            // With no match, current stays 0, so '>' selects the second recipe and '<' wraps to
            // the last one (with three recipes, floorMod(-1, 3) = 2).
            for (int i = 0; i < recipes.size(); i++) if (recipes.get(i).id().equals(selectedRecipe)) current = i;
            selectedRecipe = recipes.get(Math.floorMod(current + (mouseX < x + 30 ? -1 : 1), recipes.size())).id();
            recalculatePlan(); playClickSound(); return true;
        }
        if (checkClick(x + 10, y + 73, 26, 14, mouseX, mouseY)) { adjustAmount(-10); playClickSound(); return true; }
        if (checkClick(x + 38, y + 73, 22, 14, mouseX, mouseY)) { adjustAmount(-1); playClickSound(); return true; }
        if (checkClick(x + 62, y + 73, 22, 14, mouseX, mouseY)) { adjustAmount(1); playClickSound(); return true; }
        if (checkClick(x + 86, y + 73, 26, 14, mouseX, mouseY)) { adjustAmount(10); playClickSound(); return true; }
        if (checkClick(x + 114, y + 73, 26, 14, mouseX, mouseY)) { adjustAmount(64); playClickSound(); return true; }
        if (checkClick(x + 142, y + 73, 44, 14, mouseX, mouseY)) { setAmount(1); playClickSound(); return true; }

        // Cancel button, matching the one drawn at x+102, y+186.
        if (checkClick(x + width - 94, y + height - 26, 82, 18, mouseX, mouseY)) {
            playClickSound();
            close();
            return true;
        }
        if (checkClick(x + 12, y + height - 26, 82, 18, mouseX, mouseY)) {
            boolean canCraft = ready && !session.pending();
            if (canCraft) {
                playClickSound();
                // Setting pending before sending makes every click be swallowed until the reply
                // arrives.
                session.submit();
                sendRequest(true);
            }
            return true;
        }

        // Clicks on empty panel space are consumed as well.
        return true;
    }

    private boolean checkClick(int bx, int by, int bw, int bh, double mx, double my) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    public boolean mouseScrolled(double mx, double my, double dy) {
        if (!session.visible()) return false;
        // A positive dy moves toward the first line, and the offset is clamped to 0..lines-1; for
        // example, 5 lines allow offsets 0 to 4.
        lineOffset = Math.max(0, Math.min(Math.max(0, lines.size() - 1), lineOffset - (int) Math.signum(dy)));
        return true;
    }

    private void playClickSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!session.visible()) return false;
        // One key code closes the modal; every other key is consumed while the modal is visible,
        // so the parent screen does not act on it.
        if (keyCode == 256) { close(); return true; }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return session.visible();
    }
}
