/*
 * Provides a modal form of labelled text fields and full-width buttons laid out in rows 25 pixels
 * apart, with Apply and Cancel at the bottom. The product factory edits one output rule and its
 * stack count. The settings factory edits completion mode, timing, the attempt limit and the
 * chance of each empty-outcome group. Apply runs a save action that parses the fields and either
 * throws IllegalArgumentException, which is shown as the error, or hands the result to the
 * caller's consumer and closes. The owner watches closed.
 */
package com.welvano.client.screen;

import com.welvano.recipe.MachineOutputs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Small complete outcome editor; every button and field is inside its panel. */
final class MachineOutputDialog {
    private final Font font; private final int x, y, w = 310, h = 226; private final String title;
    /**
     * labels and fields are kept in step by index, and rendering pairs them on that basis.
     */
    private final List<EditBox> fields = new ArrayList<>(); private final List<String> labels = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>(); private String error = "", help = "";
    boolean closed; private MachineOutputs.Roll roll; private MachineOutputs.Completion completion; private boolean requestable;

    private MachineOutputDialog(Font font,int sw,int sh,String title){this.font=font;x=(sw-w)/2;y=(sh-h)/2;this.title=title;}
    /**
     * Row n places the field at y + 36 + n*25 in the right-hand column. Its label is drawn on the
     * left.
     */
    private EditBox field(String label,String value,int row){labels.add(label);var f=new ModalEditBox(font,x+178,y+36+row*25,116,18,Component.literal(label));f.setMaxLength(12);f.setValue(value);fields.add(f);return f;}
    private Button button(String label,int row,java.util.function.Consumer<Button> action){var b=Button.builder(Component.literal(label),action::accept).bounds(x+12,y+36+row*25,282,18).build();buttons.add(b);return b;}
    /**
     * A parse failure is a NumberFormatException, which is an IllegalArgumentException, so it is
     * caught here too. The exception's message is shown, or "Enter valid numbers" when it has
     * none.
     */
    private void actions(Runnable save){buttons.add(Button.builder(Component.literal("Apply"),b->{try{save.run();close();}catch(IllegalArgumentException ex){error=ex.getMessage()==null?"Enter valid numbers":ex.getMessage();}}).bounds(x+12,y+h-24,138,18).build());buttons.add(Button.builder(Component.literal("Cancel"),b->close()).bounds(x+158,y+h-24,136,18).build());}

    /**
     * Chance is shown as a percent, so 0.25 becomes "25.0". Group and outcome start at least at 1.
     * The roll button cycles through the four roll kinds by ordinal modulo 4.
     */
    static MachineOutputDialog product(Font f,int sw,int sh,String item,MachineOutputs.Rule r,int count,java.util.function.Consumer<Product> apply){var d=new MachineOutputDialog(f,sw,sh,"Output: "+f.plainSubstrByWidth(item,230));d.roll=r.roll();d.requestable=r.requestable();var c=d.field("Quantity",Integer.toString(count),0);var ch=d.field("Chance (%)",Double.toString(r.chance()*100),1);var g=d.field("Alternative group (1-8)",Integer.toString(Math.max(1,r.group())),2);var o=d.field("Outcome (1-24)",Integer.toString(Math.max(1,r.outcome())),3);d.button(label(d.roll),4,b->{d.roll=MachineOutputs.Roll.values()[(d.roll.ordinal()+1)%4];b.setMessage(Component.literal(label(d.roll)));});d.button(d.requestable?"Requestable product":"Collect only (junk)",5,b->{d.requestable=!d.requestable;b.setMessage(Component.literal(d.requestable?"Requestable product":"Collect only (junk)"));});
        // GUARANTEED forces a chance of 1. Group and outcome are parsed only for ALTERNATIVE and
        // are 0 otherwise, so bad text in those fields matters only for that roll. The count must
        // be 1 to 64, and rule.valid() decides the rest.
        d.actions(()->{int n=Integer.parseInt(c.getValue());double p=Double.parseDouble(ch.getValue())/100;var rule=new MachineOutputs.Rule(d.roll==MachineOutputs.Roll.GUARANTEED?1:p,d.roll,d.roll==MachineOutputs.Roll.ALTERNATIVE?Integer.parseInt(g.getValue()):0,d.roll==MachineOutputs.Roll.ALTERNATIVE?Integer.parseInt(o.getValue()):0,d.requestable);if(n<1||n>64||!rule.valid())throw new IllegalArgumentException("Check quantity, chance and outcome numbers");apply.accept(new Product(n,rule));});return d;}
    record Product(int count, MachineOutputs.Rule rule){}
    private static String label(MachineOutputs.Roll r){return switch(r){case GUARANTEED->"Guaranteed output";case PER_ITEM->"Independent chance per item";case PER_STACK->"Independent chance per stack";case ALTERNATIVE->"Alternative outcome (one per group)";};}

    /**
     * Edits go into the object from current.copy(), and only Apply passes it on. The window is
     * shown in seconds as ticks / 20, so 100 ticks reads "5.0". Typing a group number reloads that
     * group's empty chance. Text that is not a number is ignored. Completion cycles through its
     * three values.
     */
    static MachineOutputDialog settings(Font f,int sw,int sh,MachineOutputs current,java.util.function.Consumer<MachineOutputs> apply){var d=new MachineOutputDialog(f,sw,sh,"Machine completion and retries");var mo=current.copy();d.completion=mo.completion;var t=d.field("Completion window (seconds)",Double.toString(mo.windowTicks/20.0),0);var r=d.field("Attempt limit (0 = automatic)",Integer.toString(mo.attemptLimit),1);var g=d.field("Empty outcome group (1-8)","1",2);var e=d.field("Empty chance (%; 0 clears)",Double.toString(mo.emptyOutcomes.getOrDefault(1,0.0)*100),3);g.setResponder(v->{try{int n=Integer.parseInt(v);e.setValue(Double.toString(mo.emptyOutcomes.getOrDefault(n,0.0)*100));}catch(NumberFormatException ignored){}});d.button(completionLabel(d.completion),4,b->{d.completion=MachineOutputs.Completion.values()[(d.completion.ordinal()+1)%3];b.setMessage(Component.literal(completionLabel(d.completion)));});
        // Everything is checked before any change to mo, so a rejected Apply leaves it untouched.
        // The limits are 0 to 3600 seconds, 0 to 20,000 attempts, group 1 to 8, and chance 0 to 1.
        // Seconds round to ticks, so 2.53 becomes 51. A chance of 0 removes the group's entry, and
        // Apply also marks the settings as reviewed.
        d.help="Window assumes an isolated line and includes transport. Apply confirms you reviewed all inputs and outputs.";d.actions(()->{double sec=Double.parseDouble(t.getValue());int n=Integer.parseInt(r.getValue());int group=Integer.parseInt(g.getValue());double p=Double.parseDouble(e.getValue())/100;if(!Double.isFinite(sec)||sec<0||sec>3600||n<0||n>20_000||group<1||group>8||!Double.isFinite(p)||p<0||p>1)throw new IllegalArgumentException("Check duration, limit and empty chance");mo.windowTicks=(int)Math.round(sec*20);mo.attemptLimit=n;mo.completion=d.completion;mo.reviewed=true;if(p==0)mo.emptyOutcomes.remove(group);else mo.emptyOutcomes.put(group,p);apply.accept(mo);});return d;}
    private static String completionLabel(MachineOutputs.Completion c){return switch(c){case GUARANTEED->"Completion: all guaranteed products";case ALTERNATIVE->"Completion: complete alternative result";case WINDOW->"Completion: configured time window";};}

    /**
     * The message area starts higher when help text is present. Wrapped lines stop before the
     * Apply and Cancel row.
     */
    void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float d,int sw,int sh){g.nextStratum();var pose=g.pose();pose.pushMatrix();pose.translate(0,0);g.fill(0,0,sw,sh,0x99000000);TerminalStyle.panel(g,x,y,w,h);g.text(font,title,x+12,y+10,0xFF303030,false);for(int i=0;i<fields.size();i++){g.text(font,labels.get(i),x+12,y+41+i*25,0xFF404040,false);fields.get(i).extractRenderState(g,mx,my,d);}buttons.forEach(b->b.extractRenderState(g,mx,my,d));String m=!error.isEmpty()?error:help;int yy=y+(help.isEmpty()?184:164);for(var line:font.split(Component.literal(m),w-24)){if(yy>=y+h-28)break;g.text(font,line,x+12,yy,error.isEmpty()?0xFF555555:0xffaa0000,false);yy+=10;}g.nextStratum();pose.popMatrix();}
    /**
     * Each field loses focus as the loop reaches it, and the first field hit takes focus and ends
     * the click.
     */
    void click(double mx,double my,int button){for(var f:fields){f.setFocused(false);if(f.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mx,my,new net.minecraft.client.input.MouseButtonInfo(button,0)),false)){f.setFocused(true);return;}}for(var b:buttons)if(b.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mx,my,new net.minecraft.client.input.MouseButtonInfo(button,0)),false))return;}
    /**
     * Escape (256) closes without applying, and other keys reach only the focused field.
     */
    void key(int key,int scan,int mods){if(key==256)close();else for(var f:fields)if(f.isFocused()){f.keyPressed(new net.minecraft.client.input.KeyEvent(key,scan,mods));return;}}
    /**
     * Characters go only to the first focused field, and nothing happens if no field has focus.
     */
    void type(int c,int mods){for(var f:fields)if(f.isFocused()){f.charTyped(new net.minecraft.client.input.CharacterEvent(c));return;}}
    /**
     * Unfocuses every field so none keeps taking input after the dialog closes.
     */
    private void close(){closed=true;fields.forEach(field->field.setFocused(false));}
}
