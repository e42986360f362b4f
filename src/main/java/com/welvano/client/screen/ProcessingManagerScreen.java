/*
 * A container screen that shows the menu's latest job or node snapshot in pages of three rows. It
 * has tab buttons to switch lists and per-row buttons that send CompoundTag requests to the server
 * through NetworkHandler. Snapshots arrive through receive and are handed to the menu. Each frame,
 * extractRenderState clamps the page and updates button visibility, labels and active state before
 * the widgets draw, so the buttons follow the current snapshot. The player inventory slot frames
 * are drawn beneath.
 */
package com.welvano.client.screen;

import com.welvano.engine.VersionNbt;
import com.welvano.menu.ProcessingManagerMenu;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

public class ProcessingManagerScreen extends AbstractContainerScreen<ProcessingManagerMenu> implements IDataReceiver {
   /**
    * Chooses which menu list is shown: nodes when true, jobs when false.
    */
   private boolean showNodes;
   /**
    * Zero-based page index; page p shows list entries 3p to 3p + 2.
    */
   private int page;
   /**
    * One Cancel button per visible row slot; index i acts on entry page * 3 + i.
    */
   private final List<Button> cancel = new ArrayList<>();
   private Button previous;
   private Button next;
   private Button jobsTab;
   private Button nodesTab;
   /**
    * One button per row slot that reads Resume in the jobs view and Release in the nodes view.
    */
   private final List<Button> resume = new ArrayList<>();

   public ProcessingManagerScreen(ProcessingManagerMenu menu, Inventory playerInventory, Component title) {
      super(menu, playerInventory, title, 320, 238);
   }

   /**
    * Tags without the fabricate_monitor flag are ignored.
    */
   public void receive(final CompoundTag tag) {
      if (tag.getBooleanOr("fabricate_monitor", false)) {
         this.menu.receiveSnapshot(tag);
      }
   }

   /**
    * Positions are relative to the panel origin, and the widget is registered for rendering and
    * input.
    */
   private Button button(final String text, final int x, final int y, final int w, final Button.OnPress action) {
      return this.addRenderableWidget(Button.builder(
         Component.literal(text),
         action
      ).bounds(this.leftPos + x, this.topPos + y, w, 16).build());
   }

   protected void init() {
      super.init();
      // init can run more than once, so the row lists are cleared before the new buttons are
      // added; otherwise get(i) would return buttons from an earlier layout.
      this.cancel.clear();
      this.resume.clear();
      // Switching tabs resets the page because the two lists have different lengths.
      this.jobsTab = this.button("Jobs", 12, 24, 55, b -> {
         this.showNodes = false;
         this.page = 0;
      });
      this.nodesTab = this.button("Nodes", 71, 24, 55, b -> {
         this.showNodes = true;
         this.page = 0;
      });
      this.previous = this.button("<", 263, 24, 20, b -> this.page = Math.max(0, this.page - 1));
      // No upper bound here; extractRenderState clamps page to the last page on the next frame.
      this.next = this.button(">", 287, 24, 20, b -> this.page++);

      for (int i = 0; i < 3; i++) {
         final int row = i;
         this.cancel.add(this.button(
            "Cancel", 264, 47 + i * 28, 44, b -> {
               List<CompoundTag> rows = this.menu.jobs();
               // For example, page 2 and row 1 give entry 7; presses on rows past the end of the
               // list do nothing.
               int at = this.page * 3 + row;
               if (at < rows.size()) {
                  CompoundTag tag = new CompoundTag();
                  // Throws if the job entry has no Id.
                  tag.store("Cancel", UUIDUtil.CODEC, rows.get(at).read("Id", UUIDUtil.CODEC).orElseThrow());
                  NetworkHandler.sendDataToServer(tag);
               }
            }
         ));
      }

      for (int i = 0; i < 3; i++) {
         final int index = i;
         Button b = this.button(
            "Resume", 264, 61 + i * 28, 44, pressed -> {
               // The same button sends a release request in the nodes view and a resume request in
               // the jobs view.
               List<CompoundTag> rows = this.showNodes ? this.menu.nodes() : this.menu.jobs();
               int at = this.page * 3 + index;
               if (at >= rows.size()) {
                  return;
               }

               CompoundTag entry = rows.get(at);
               CompoundTag tag = new CompoundTag();
               if (this.showNodes) {
                  tag.putLong("ReleaseLine", entry.getLongOr("Pos", 0L));
                  tag.putString("Dimension", entry.getStringOr("Dimension", ""));
               } else {
                  tag.store("Resume", UUIDUtil.CODEC, entry.read("Id", UUIDUtil.CODEC).orElseThrow());
                  // The new limit is at least one more than the old one and usually doubles,
                  // capped at 20000: 0 becomes 1, 300 becomes 600 and 15000 becomes 20000.
                  tag.putInt("Limit", Math.min(20000, Math.max(entry.getIntOr("Limit", 0) + 1, entry.getIntOr("Limit", 0) * 2)));
               }

               NetworkHandler.sendDataToServer(tag);
            }
         );
         // Both row buttons are shrunk to 12 pixels so Cancel (at 47 + 28i) and Resume (at 61 +
         // 28i) stack inside one 28-pixel row.
         b.setHeight(12);
         this.resume.add(b);
         this.cancel.get(i).setHeight(12);
      }
   }

   public boolean mouseScrolled(final double x, final double y, final double dx, final double dy) {
      // Scrolling only pages the list when the pointer is over the row area; elsewhere it falls
      // through to the default handling.
      if (x >= this.leftPos + 10 && x < this.leftPos + 310 && y >= this.topPos + 43 && y < this.topPos + 129) {
         int count = (this.showNodes ? this.menu.nodes() : this.menu.jobs()).size();
         // The last page is (count - 1) / 3, so 7 rows allow pages 0 to 2; with no rows, Java
         // integer division gives 0.
         this.page = Math.max(0, Math.min(Math.max(0, (count - 1) / 3), this.page - (int)Math.signum(dy)));
         return true;
      } else {
         return super.mouseScrolled(x, y, dx, dy);
      }
   }

   public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
      TerminalStyle.panel(g, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
      // Row frames are drawn only for entries that exist on the current page; a hovered row gets a
      // lighter fill.
      List<CompoundTag> rows = this.showNodes ? this.menu.nodes() : this.menu.jobs();

      for (int i = 0; i < 3 && this.page * 3 + i < rows.size(); i++) {
         int y = this.topPos + 44 + i * 28;
         g.fill(this.leftPos + 11, y, this.leftPos + 309, y + 27, -7631989);
         g.fill(this.leftPos + 12, y + 1, this.leftPos + 308, y + 26, -1776412);
         boolean hover = mouseX >= this.leftPos + 12 && mouseX < this.leftPos + 308 && mouseY >= y && mouseY < y + 27;
         g.fill(this.leftPos + 13, y + 2, this.leftPos + 307, y + 25, hover ? -986896 : -2894893);
         g.fill(this.leftPos + 15, y + 4, this.leftPos + 35, y + 23, -4737097);
      }

      // Frames for the 3-by-9 inventory grid, then the hotbar row below it.
      for (int r = 0; r < 3; r++) {
         for (int c = 0; c < 9; c++) {
            TerminalStyle.slot(g, this.leftPos + 79 + c * 18, this.topPos + 152 + r * 18);
         }
      }

      for (int c = 0; c < 9; c++) {
         TerminalStyle.slot(g, this.leftPos + 79 + c * 18, this.topPos + 210);
      }
   }

   protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
      // Draws a fixed heading instead of the title passed to the constructor.
      g.text(this.font, "Crafting Monitor", 12, 9, -12566464, false);
   }

   public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
      List<CompoundTag> rows = this.showNodes ? this.menu.nodes() : this.menu.jobs();
      // Pulls the page back if the list shrank since the last snapshot.
      this.page = Math.min(this.page, Math.max(0, (rows.size() - 1) / 3));

      for (int i = 0; i < 3; i++) {
         int at = this.page * 3 + i;
         // Cancel is shown only in the jobs view and only for entries that exist.
         this.cancel.get(i).visible = !this.showNodes && at < rows.size();
         Button b = this.resume.get(i);
         // In the nodes view the button appears only when the row's Reset flag is set; in the jobs
         // view it needs the Resume flag.
         b.visible = at < rows.size() && rows.get(at).getBooleanOr(this.showNodes ? "Reset" : "Resume", false);
         b.setMessage(Component.literal(this.showNodes ? "Release" : "Resume"));
         b.setTooltip(Tooltip.create(Component.literal(this.showNodes ? "After draining the machine line, release this reservation and cancel its outstanding job." : "Resume with double the attempt limit (maximum 20000).")));
      }

      this.jobsTab.active = this.showNodes;
      this.nodesTab.active = !this.showNodes;
      this.previous.active = this.page > 0;
      // Next is enabled only if an entry exists beyond the current page.
      this.next.active = (this.page + 1) * 3 < rows.size();
      // Widgets draw here, after their state was updated above.
      super.extractRenderState(g, mouseX, mouseY, partialTick);
      this.text(g, rows.size() + (this.showNodes ? " connected nodes" : " active jobs"), 137, 28, -12566464);

      for (int i = 0; i < 3 && this.page * 3 + i < rows.size(); i++) {
         CompoundTag row = rows.get(this.page * 3 + i);
         int y = 47 + i * 28;
         // Icons need a loaded level for the registry access used to decode the stack.
         if (this.minecraft != null && this.minecraft.level != null) {
            ItemStack icon = VersionNbt.stack(this.minecraft.level.registryAccess(), row.getCompoundOrEmpty("Icon"));
            g.item(icon, this.leftPos + 17, this.topPos + y + 2);
         }

         this.text(g, this.font.plainSubstrByWidth(row.getStringOr("Title", ""), 218), 40, y, -13619152);
         // Only the first line of Status is shown in the row; the wider limit applies in the nodes
         // view.
         this.text(g, this.font.plainSubstrByWidth(row.getStringOr("Status", "").split("\n", 2)[0], this.showNodes ? 263 : 218), 40, y + 11, -11184811);
         if (this.showNodes) {
            String kind = row.getStringOr("Kind", "");
            // Input nodes get one badge colour; every other kind gets the second one.
            int color = kind.equals("Input") ? -9732786 : -6130878;
            g.fill(this.leftPos + 266, this.topPos + y - 1, this.leftPos + 304, this.topPos + y + 9, color);
            this.text(g, kind, 270, y, -1);
         } else {
            g.fill(this.leftPos + 40, this.topPos + y + 23, this.leftPos + 258, this.topPos + y + 24, -5592406);
            // Progress is clamped to 0 to 100 and scaled onto the 218-pixel bar; 50 fills 218 * 50
            // / 100 = 109 pixels.
            g.fill(this.leftPos + 40, this.topPos + y + 23, this.leftPos + 40 + 218 * Math.max(0, Math.min(100, row.getIntOr("Progress", 0))) / 100, this.topPos + y + 24, -8811179);
         }
      }

      if (rows.isEmpty()) {
         this.text(g, this.showNodes ? "No connected machine nodes" : "No active crafting requests", 12, 51, -12566464);
         this.text(g, "Request items through Tom's terminal.", 12, 66, -11184811);
      }

      this.text(g, "Create and edit recipes in the Pattern Terminal.", 12, 134, -12566464);
      this.extractTooltip(g, mouseX, mouseY);

      for (int i = 0; i < 3 && this.page * 3 + i < rows.size(); i++) {
         // The hover area stops at 258 in the jobs view, short of the row buttons at 264, and
         // covers the full row in the nodes view.
         if (mouseX >= this.leftPos + 12
            && mouseX < this.leftPos + (this.showNodes ? 308 : 258)
            && mouseY >= this.topPos + 46 + i * 28
            && mouseY < this.topPos + 70 + i * 28) {
            CompoundTag row = rows.get(this.page * 3 + i);
            // Shows the title and full multi-line status wrapped at 260 pixels; the break keeps at
            // most one row tooltip.
            g.setTooltipForNextFrame(this.font, this.font.split(Component.literal(row.getStringOr("Title", "") + "\n" + row.getStringOr("Status", "")), 260), mouseX, mouseY);
            break;
         }
      }
   }

   /**
    * Draws unshadowed text at coordinates relative to the panel origin.
    */
   private void text(final GuiGraphicsExtractor g, final String text, final int x, final int y, final int color) {
      g.text(this.font, text, this.leftPos + x, this.topPos + y, color, false);
   }

   public void receive(final ValueInput input) {
      // A missing value becomes an empty tag, which has no fabricate_monitor flag and is therefore
      // ignored.
      this.receive(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new));
   }
}
