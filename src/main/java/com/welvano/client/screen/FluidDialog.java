/*
 * Edits a list of exact fluid amounts inside a modal panel drawn over the screen, with one entry
 * selected at a time and bound to a single quantity field. Before the selection, the unit or the
 * list changes, commit writes the field back into the selected entry, and show loads the newly
 * selected entry into the field. The pattern factory edits a whole group and adds fluids through a
 * nested NodePicker. The order factory edits a single target and sends it either as a preview or
 * as an order. While the picker is open it receives all input and is drawn on top, and the owner
 * closes the dialog by watching the closed flag.
 */
package com.welvano.client.screen;

import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Terminal modal entirely inside bounded GUI panels; Escape and Cancel do not apply to the source. */
final class FluidDialog {
    /**
     * w and h are the panel size. x and y centre the panel on the screen, and width and height
     * keep the full screen size for the dimming fill and for the picker.
     */
    private final Font font; private final int w = 350, h = 228, x, y, width, height;
    private final String title; private final List<FluidAmount> entries; private final List<FluidKey> choices;
    private final List<Button> buttons = new ArrayList<>(); private final EditBox amount;
    /**
     * selected is -1 when there is no entry. offset is the index of the first of the four visible
     * rows. droplets picks the unit of the quantity field: droplets when true, mB when false.
     */
    private final Supplier<String> status; private NodePicker picker; private int selected = -1, offset; private boolean droplets;
    /**
     * The owner reads closed. A non-empty error replaces the status text until a successful commit
     * clears it.
     */
    boolean closed; private String error = "";
    private FluidDialog(Font f, int sw, int sh, String t, List<FluidAmount> e, List<FluidKey> c, Supplier<String> s) {
        // The entry list is copied, so adding and removing entries works on the dialog's own list.
        font = f; width = sw; height = sh; title = t; entries = new ArrayList<>(e); choices = c; status = s; x = (sw - w) / 2; y = (sh - h) / 2;
        amount = new EditBox(font, x + 83, y + 144, 142, 18, Component.literal("Fluid quantity")); amount.setMaxLength(16);
        // The unit toggle is the first button added, which lets rendering relabel it with
        // buttons.getFirst(). The field is committed in the old unit before the flag flips. For
        // example, "2" in mB is stored as 162 droplets and then shown as "162".
        button("mB", 235, 144, 102, b -> { try { commit(); droplets = !droplets; show(); } catch (IllegalArgumentException ex) { error = ex.getMessage(); } });
        if (!e.isEmpty()) { selected = 0; show(); }
    }
    static FluidDialog pattern(Font f,int sw,int sh,String t,List<FluidAmount> e,List<FluidKey> c,Consumer<List<FluidAmount>> apply) {
        FluidDialog d = new FluidDialog(f,sw,sh,t,e,c,() -> "Exact fluids; 1 bucket = 1,000 mB = 81,000 droplets.");
        // After a removal the selection moves to the last remaining index if needed, so removing
        // index 2 of three entries selects index 1.
        d.button("Add fluid", 12, 119, 158, b -> d.pick()); d.button("Remove selected", 178, 119, 160, b -> { if (d.selected >= 0) { d.entries.remove(d.selected); d.selected = d.entries.isEmpty()?-1:Math.min(d.selected,d.entries.size()-1); d.show(); } });
        // Apply commits the edited field first, and a failure keeps the dialog open with the error
        // shown.
        d.button("Apply", 12, 202, 158, b -> { try { d.commit(); apply.accept(List.copyOf(d.entries)); d.closed = true; } catch (IllegalArgumentException ex) { d.error = "Enter a positive whole quantity within the limit"; } });
        d.button("Cancel", 178, 202, 160, b -> d.closed = true);
        return d;
    }
    static FluidDialog order(Font f,int sw,int sh,FluidAmount target,Supplier<String> s,java.util.function.BiConsumer<FluidAmount,Boolean> send) {
        FluidDialog d = new FluidDialog(f,sw,sh,"Request fluid product",List.of(target),List.of(),s);
        d.button("Preview", 12, 119, 158, b -> d.send(send,false)); d.button("Order", 178, 119, 160, b -> d.send(send,true));
        d.button("Close", 12, 202, 326, b -> d.closed = true); return d;
    }
    /**
     * The boolean passed on is true for Order and false for Preview, and it always goes with the
     * first and only entry.
     */
    private void send(java.util.function.BiConsumer<FluidAmount,Boolean> send, boolean order) { try { commit(); send.accept(entries.getFirst(), order); } catch (IllegalArgumentException ex) { error = "Enter a positive whole quantity within the limit"; } }
    private void button(String label,int bx,int by,int bw,Button.OnPress action){buttons.add(Button.builder(Component.literal(label),action).bounds(x+bx,y+by,bw,18).build());}
    /**
     * Returns droplets, multiplying mB by 81. parseLong throws NumberFormatException, which is an
     * IllegalArgumentException, so callers catch it. multiplyExact throws ArithmeticException on
     * overflow, which commit rethrows as IllegalArgumentException.
     */
    private long quantity(){long q=Long.parseLong(amount.getValue());return droplets?q:Math.multiplyExact(q,81);}
    /**
     * Does nothing with no selection. Otherwise it keeps the fluid key and replaces the amount,
     * which must fall between 1 and MAX_RECIPE_AMOUNT droplets.
     */
    private void commit(){if(selected<0)return;long q;try{q=quantity();}catch(ArithmeticException ex){throw new IllegalArgumentException("Quantity too large");}if(q<1||q>FluidAmount.MAX_RECIPE_AMOUNT)throw new IllegalArgumentException("Quantity out of bounds");entries.set(selected,new FluidAmount(entries.get(selected).key(),q));error="";}
    /**
     * An amount that is not a whole number of mB switches the field to droplets for good. For
     * example, 81,000 shows as "1000" in mB, while 100 forces droplets and shows "100".
     */
    private void show(){if(selected<0){amount.setValue("");return;}var e=entries.get(selected);if(e.amount()%81!=0)droplets=true;amount.setValue(Long.toString(droplets?e.amount():e.amount()/81));}
    /**
     * Groups are capped at nine fluids. Repeated names become "name (variant 2)", "(variant 3)"
     * and so on, in choice order. A new fluid starts at 81,000 droplets, one bucket. The edited
     * quantity is committed first, and an invalid one keeps the picker closed.
     */
    private void pick(){if(entries.size()>=FluidAmount.MAX_ENTRIES){error="Maximum nine fluids per group";return;}try{commit();}catch(IllegalArgumentException ex){error="Enter a valid quantity first";return;}var names=new LinkedHashMap<String,FluidKey>();for(var c:choices){var n=c.name();int r=1;while(names.containsKey(n))n=c.name()+" (variant "+(++r)+")";names.put(n,c);}picker=new NodePicker(font,width,height,"Choose an exact fluid",List.copyOf(names.keySet()),n->{entries.add(new FluidAmount(names.get(n),FluidAmount.BUCKET));selected=entries.size()-1;show();});}
    /**
     * Drops a picker that has closed, so input and drawing go back to this dialog.
     */
    private boolean picking(){if(picker!=null&&picker.closed)picker=null;return picker!=null;}
    /**
     * offset is clamped again in case entries were removed. Up to four rows are drawn 21 pixels
     * apart. The icon falls back to a plain bucket when the fluid has no bucket item or it is air.
     * Names are cut to fit, and the full name appears as a tooltip on hover.
     */
    void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float d){buttons.getFirst().setMessage(Component.literal(droplets?"Droplets":"mB"));g.nextStratum();var pose=g.pose();pose.pushMatrix();pose.translate(0,0);g.fill(0,0,width,height,0x99000000);TerminalStyle.panel(g,x,y,w,h);g.text(font,title,x+12,y+10,0xFF303030,false);offset=Math.min(offset,Math.max(0,entries.size()-4));for(int i=0;i<4&&offset+i<entries.size();i++){int yy=y+30+i*21;var e=entries.get(offset+i);g.fill(x+10,yy,x+w-10,yy+20,offset+i==selected?0xff879eae:0xffb5b5b5);var b=e.key().fluid().map(fl->fl.getBucket()).orElse(net.minecraft.world.item.Items.BUCKET);if(b==net.minecraft.world.item.Items.AIR)b=net.minecraft.world.item.Items.BUCKET;g.item(new net.minecraft.world.item.ItemStack(b),x+13,yy+2);g.text(font,font.plainSubstrByWidth(e.display(),w-49),x+34,yy+6,0xFF202020,false);if(mx>=x+10&&mx<x+w-10&&my>=yy&&my<yy+20)g.setTooltipForNextFrame(font,Component.literal(e.display()),mx,my);}if(entries.isEmpty())g.text(font,"No fluid entries in this group",x+14,y+39,0xFF555555,false);g.text(font,"Quantity",x+12,y+149,0xFF404040,false);amount.extractRenderState(g,mx,my,d);buttons.forEach(b->b.extractRenderState(g,mx,my,d));String m=error.isEmpty()?status.get():error;int yy=y+169;for(var l:font.split(Component.literal(m),w-24)){if(yy>y+193)break;g.text(font,l,x+12,yy,error.isEmpty()?0xFF444444:0xffaa0000,false);yy+=10;}g.nextStratum();pose.popMatrix();if(picking())picker.extractRenderState(g,mx,my,d,width,height);}
    /**
     * Clicks are tried on the picker, then the field, then the buttons, then the rows. Switching
     * rows commits first, and an invalid quantity blocks the switch.
     */
    void click(double mx,double my,int button){if(picking()){picker.click(mx,my,button);return;}if(amount.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mx,my,new net.minecraft.client.input.MouseButtonInfo(button,0)),false)){amount.setFocused(true);return;}amount.setFocused(false);for(var b:buttons)if(b.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mx,my,new net.minecraft.client.input.MouseButtonInfo(button,0)),false))return;for(int i=0;i<4&&offset+i<entries.size();i++)if(mx>=x+10&&mx<x+w-10&&my>=y+30+i*21&&my<y+50+i*21){try{commit();selected=offset+i;show();}catch(IllegalArgumentException e){error="Enter a valid quantity first";}return;}}
    /**
     * Each scroll event moves by one row, clamped between 0 and entries.size() - 4.
     */
    void scroll(double delta){if(picking())picker.scroll(delta);else offset=Math.max(0,Math.min(Math.max(0,entries.size()-4),offset-(int)Math.signum(delta)));}
    /**
     * Escape (256) closes the dialog without committing the field.
     */
    void key(int key,int scan,int mods){if(picking())picker.key(key,scan,mods);else if(key==256)closed=true;else amount.keyPressed(new net.minecraft.client.input.KeyEvent(key,scan,mods));}
    /**
     * While the picker is open it gets the typed characters, and otherwise they go to the quantity
     * field.
     */
    void type(int c,int mods){if(picking())picker.type(c,mods);else amount.charTyped(new net.minecraft.client.input.CharacterEvent(c));}
}
