// Stand-in for Minecraft's client: one instance with its level, player, game mode, screen and font, joined to a server player of the same run; a run drives its screen with frame/click/key/type.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

public class Minecraft implements ServerPlayer.ClientHook {
    /** The GUI-scaled window size screens are laid out in. */
    public static final int WIDTH = 640, HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    /** What the last frame showed. */
    public GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();

    public static Minecraft getInstance() { return INSTANCE; }
    public SoundManager getSoundManager() { return soundManager; }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    /** Makes this client the given server player's: a client level of its dimension, a local player and a game mode talking to it. */
    public void join(ServerPlayer serverPlayer) {
        setScreen(null);
        level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().registryAccess());
        player = new LocalPlayer(level, serverPlayer);
        gameMode = new MultiPlayerGameMode(serverPlayer);
        ServerPlayer.clientHook = this;
    }

    /** The server opened a menu: build the client menu and its screen, then let the server menu's changes flow into the client menu. */
    @Override public void menuOpened(ServerPlayer serverPlayer, AbstractContainerMenu serverMenu, Component title) {
        if (gameMode == null || gameMode.serverPlayer != serverPlayer) return;
        MenuScreens.create(serverMenu.getType(), this, serverMenu.containerId, title);
        AbstractContainerMenu client = player.containerMenu;
        if (client.containerId != serverMenu.containerId) return;
        serverMenu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) { client.setItem(slot, stack); }
            @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) { client.setCarried(stack); }
            @Override public void sendDataChange(AbstractContainerMenu menu, int id, int value) { client.setData(id, value); }
        });
    }
    /** The server closed the menu: the client copy and its screen go too. */
    @Override public void menuClosed(ServerPlayer serverPlayer, AbstractContainerMenu serverMenu) {
        if (gameMode == null || gameMode.serverPlayer != serverPlayer || player.containerMenu.containerId != serverMenu.containerId) return;
        player.containerMenu = player.inventoryMenu;
        setScreen(null);
    }

    /** Draws one frame of the open screen with the pointer at (x, y) and keeps what it showed. */
    public GuiGraphicsExtractor frame(int x, int y) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        if (screen != null) screen.extractRenderState(g, x, y, 0);
        return lastFrame = g;
    }
    /** A click as the game delivers it: a frame with the pointer there, then press and release. Button 0 = left, 1 = right; modifiers shift 1, control 2, alt 4. */
    public boolean click(int x, int y, int button, int modifiers) {
        frame(x, y);
        Screen target = screen;
        if (target == null) return false;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
        boolean taken = target.mouseClicked(event, false);
        target.mouseReleased(event);
        return taken;
    }
    public boolean key(int key, int modifiers) { return screen != null && screen.keyPressed(new KeyEvent(key, 0, modifiers)); }
    public void type(String text) { text.codePoints().forEach(c -> { if (screen != null) screen.charTyped(new CharacterEvent(c)); }); }
}
