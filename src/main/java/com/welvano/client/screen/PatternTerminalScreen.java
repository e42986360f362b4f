/*
 * Drives the client screen for a pattern terminal, where the player builds crafting or machine
 * patterns on the left and browses, searches and pages saved patterns on the right. Plain actions
 * go to the server as numbered container button clicks, and richer edits (fluids, output rules,
 * match rules, node choices, fluid orders) go as CompoundTag packets through NetworkHandler. At
 * most one modal dialog is used at a time: a fluid dialog, an output dialog or a list picker.
 * Whichever is open takes every input event, in that priority order. Each frame, widget
 * visibility, labels and enabled states are rebuilt from the menu's client-side state before
 * drawing.
 */
package com.welvano.client.screen;

import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Also receives server data through IDataReceiver; only catalog tags are acted on, and they are
 * forwarded into the menu.
 */
public class PatternTerminalScreen extends AbstractContainerScreen<PatternTerminalMenu> implements IDataReceiver {
    /**
     * Null when no fluid dialog is shown; a closed dialog is dropped lazily by editingFluid rather
     * than when it closes.
     */
    private FluidDialog fluidDialog;
    /**
     * Clears the reference once the dialog flags itself closed, so every input handler and the
     * renderer see a closed dialog as absent.
     */
    private boolean editingFluid(){if(fluidDialog!=null&&fluidDialog.closed)fluidDialog=null;return fluidDialog!=null;}
    /**
     * The group index is captured when the dialog opens, so the packet targets that group even if
     * the selection changes later. The LinkedHashSet keeps the menu's own fluid choices first,
     * then every registered source fluid except EMPTY, then any fluid already in the entries, with
     * duplicates dropped.
     */
    private void editFluids(boolean input){int group=input?menu.inputGroup():menu.outputGroup();LinkedHashSet<FluidKey> choices=new LinkedHashSet<>(menu.fluidChoices());BuiltInRegistries.FLUID.forEach(f->{if(f!=Fluids.EMPTY&&f.defaultFluidState().isSource())choices.add(FluidKey.of(f));});List<FluidAmount>entries=input?menu.inputFluids():menu.outputFluids();entries.forEach(f->choices.add(f.key()));
        fluidDialog=FluidDialog.pattern(font,width,height,input?"Input fluids":"Output fluids (guaranteed)",entries,List.copyOf(choices),fluids->{
        CompoundTag p=new CompoundTag();p.putInt("Menu",menu.containerId);p.putBoolean("FluidInput",input);p.putInt("FluidGroup",group);p.put("FluidEntries",FluidAmount.saveAll(fluids));NetworkHandler.sendDataToServer(p);});}
    /**
     * Returns quietly if the selected index is past the client list or the recipe has no fluid
     * outputs. Products are keyed by display text, so two products with identical text collapse
     * into one entry holding the later fluid. Picking a label opens an order dialog that polls
     * menu::fluidOrderStatus, and each callback sends the recipe id, fluid, amount and the
     * dialog's submit flag.
     */
    private void requestFluid(){if(menu.getSelectedRecipeIndex()>=menu.getClientRecipes().size())return;EncodedRecipe recipe=menu.getClientRecipes().get(menu.getSelectedRecipeIndex());List<FluidAmount>products=recipe.getFluidOutputs();if(products.isEmpty())return;LinkedHashMap<String,FluidAmount>labels=new LinkedHashMap<>();for(FluidAmount fluid:products)labels.put(fluid.display(),fluid);picker=new NodePicker(font,width,height,"Choose a fluid product",List.copyOf(labels.keySet()),label->fluidDialog=FluidDialog.order(font,width,height,labels.get(label),menu::fluidOrderStatus,(target,submit)->{
        CompoundTag p=new CompoundTag();p.putInt("Menu",menu.containerId);p.putBoolean("FluidOrder",true);p.store("Recipe",UUIDUtil.CODEC,recipe.getId());p.put("Fluid",target.key().save());p.putLong("Amount",target.amount());p.putBoolean("Submit",submit);NetworkHandler.sendDataToServer(p);}));}
    /**
     * recipeButtons holds the six list rows created in init; nodeButtons holds the input and
     * output node selectors that are shown only in machine mode.
     */
    private final List<Button>recipeButtons=new ArrayList<>(),nodeButtons=new ArrayList<>();
    private Button mode,inputFluids,outputFluids,requestFluid,recoverFluids,previous,next,edit,save,delete,matching,activation;
    private EditBox search;
    /**
     * Zero-based page of the filtered pattern list, six rows per page; it is reset by the search
     * box and clamped every frame.
     */
    private int page;
    private NodePicker picker;
    private MachineOutputDialog outputDialog;
    private Button outputSettings;
    /**
     * Output slots are menu slots 9 to 11, so slot 0 here reads menu slot 9. Empty slots open
     * nothing. The copied stack and the current output group are captured up front and sent back
     * as the sample with the chosen rule and count.
     */
    private void editOutput(int slot){ItemStack item=menu.getSlot(9+slot).getItem().copy();if(item.isEmpty())return;int group=menu.outputGroup();outputDialog=MachineOutputDialog.product(font,width,height,item.getHoverName().getString(),menu.getOutputRule(slot),item.getCount(),result->{
        CompoundTag p=new CompoundTag();p.putInt("outputSlot",slot);p.putInt("outputGroup",group);p.put("sample",VersionNbt.save(item,minecraft.level.registryAccess()));p.put("outputRule",result.rule().save());p.putInt("outputCount",result.count());NetworkHandler.sendDataToServer(p);});}
    /**
     * Same lazy cleanup as editingFluid, for the output dialog.
     */
    private boolean editingOutput(){if(outputDialog!=null&&outputDialog.closed)outputDialog=null;return outputDialog!=null;}
    /**
     * Order is fixed by init: indices 0 to 3 are input previous, next, add and remove, and 4 to 7
     * are the same for output. The tooltip loop and the per-frame enable checks index into it
     * directly.
     */
    private final List<Button>groupButtons=new ArrayList<>();
    private Button inputNode,outputNode,prevResult,nextResult;

    /**
     * The packet carries only the chosen name and the side flag, with no group index.
     */
    private void pickNode(boolean input){
        picker=new NodePicker(font,width,height,input?"Select input node":"Select output node",
                input?menu.getInputNames():menu.getOutputNames(),name->{
            CompoundTag p=new CompoundTag();p.putString("node",name);p.putBoolean("input",input);NetworkHandler.sendDataToServer(p);});
    }

    /**
     * Lists only occupied ingredient slots 0 to 8, labelled with a one-based prefix. The callback
     * turns the label back into a slot by parsing the text before the first colon: "3: Oak Planks"
     * gives 3 - 1 = 2.
     */
    private void selectMatchingInput(){
        ArrayList<String>choices=new ArrayList<>();
        for(int i=0;i<9;i++)if(menu.getSlot(i).hasItem())choices.add((i+1)+": "+menu.getSlot(i).getItem().getHoverName().getString());
        picker=new NodePicker(font,width,height,"Choose an ingredient",choices,name->pickMatching(Integer.parseInt(name.substring(0,name.indexOf(':')))-1));
    }

    /**
     * The first choice is always exact matching. Machine mode adds the item's tags sorted as
     * "#namespace:path", and crafting mode adds a single recipe-wide option instead. The group is
     * captured before the picker opens.
     */
    private void pickMatching(int slot){
        ItemStack sample=menu.getSlot(slot).getItem().copy();if(sample.isEmpty())return;
        int group=menu.inputGroup();ArrayList<String>choices=new ArrayList<>();choices.add("This exact item");
        if(menu.isMachineMode())sample.typeHolder().tags().map(t->"#"+t.location()).sorted().forEach(choices::add);else choices.add("Any ingredient accepted by this recipe");
        picker=new NodePicker(font,width,height,"Match: "+font.plainSubstrByWidth(sample.getHoverName().getString(),200),choices,choice->{
            CompoundTag p=new CompoundTag();p.putInt("matchSlot",slot);p.putInt("matchGroup",group);
            // Maps the choice to the rule string: exact gives an empty string, a tag gives its id
            // without the leading '#', and anything else gives "recipe".
            p.putString("matchRule",choice.equals("This exact item")?"":choice.startsWith("#")?choice.substring(1):"recipe");
            p.put("sample",VersionNbt.save(sample,minecraft.level.registryAccess()));NetworkHandler.sendDataToServer(p);});
    }
    /**
     * Same lazy cleanup as editingFluid, for the picker.
     */
    private boolean picking(){if(picker!=null&&picker.closed)picker=null;return picker!=null;}

    /**
     * An open dialog swallows the click, so nothing underneath reacts. Alt-click hit-tests a 16x16
     * box per slot in screen coordinates. In machine mode the output slots are checked before the
     * ingredient slots, and in crafting mode only ingredients respond.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){
        double mouseX=event.x();double mouseY=event.y();int button=event.button();
        if(editingFluid()){fluidDialog.click(mouseX,mouseY,button);return true;}
        if(editingOutput()){outputDialog.click(mouseX,mouseY,button);return true;}
        if(picking()){picker.click(mouseX,mouseY,button);return true;}
        if(menu.isMachineMode()&&event.hasAltDown())for(int i=0;i<3;i++){Slot slot=menu.getSlot(9+i);if(mouseX>=leftPos+slot.x&&mouseX<leftPos+slot.x+16&&mouseY>=topPos+slot.y&&mouseY<topPos+slot.y+16){editOutput(i);return true;}}
        if(event.hasAltDown())for(int i=0;i<9;i++){Slot slot=menu.getSlot(i);if(mouseX>=leftPos+slot.x&&mouseX<leftPos+slot.x+16&&mouseY>=topPos+slot.y&&mouseY<topPos+slot.y+16){pickMatching(i);return true;}}return super.mouseClicked(event, doubleClick);}
    /**
     * While any dialog is open, release events are consumed and not forwarded, so widgets behind
     * the dialog never see them.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){return editingFluid()||editingOutput()||picking()||super.mouseReleased(event);}
    /**
     * Drags are swallowed the same way while a dialog is open.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event,double deltaX,double deltaY){return editingFluid()||editingOutput()||picking()||super.mouseDragged(event,deltaX,deltaY);}
    /**
     * The output dialog has no scroll handling, but still consumes the wheel so the screen behind
     * it does not scroll.
     */
    @Override public boolean mouseScrolled(double x,double y,double deltaX,double deltaY){if(editingFluid()){fluidDialog.scroll(deltaY);return true;}if(editingOutput())return true;if(picking()){picker.scroll(deltaY);return true;}return super.mouseScrolled(x,y,deltaX,deltaY);}
    /**
     * While the search box is focused, every key except Escape (256) goes to it. Escape falls through
     * to the default handling.
     */
    @Override public boolean keyPressed(KeyEvent event){int keyCode=event.key();int scanCode=event.keycode();int modifiers=event.modifiers();if(editingFluid()){fluidDialog.key(keyCode,scanCode,modifiers);return true;}if(editingOutput()){outputDialog.key(keyCode,scanCode,modifiers);return true;}if(picking()){picker.key(keyCode,scanCode,modifiers);return true;}if(search.isFocused()&&keyCode!=256){search.keyPressed(event);return true;}return super.keyPressed(event);}
    /**
     * Dialogs always receive modifiers as 0, since the event's modifiers are not read. With no
     * dialog open, typing falls back to the default handling.
     */
    @Override public boolean charTyped(CharacterEvent event){int codePoint=event.codepoint();int modifiers=0;if(editingFluid()){fluidDialog.type(codePoint,modifiers);return true;}if(editingOutput()){outputDialog.type(codePoint,modifiers);return true;}if(picking()){picker.type(codePoint,modifiers);return true;}return super.charTyped(event);}

    /**
     * Sets a 390 by 260 panel and moves the player inventory label to sit above the inventory grid
     * drawn at y 174.
     */
    public PatternTerminalScreen(PatternTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 390, 260);
        inventoryLabelX = 29;
        inventoryLabelY = 164;
    }

    /**
     * Case-insensitive substring match on names using Locale.ROOT. It returns indices into the
     * client recipe list, not copies, so rows can send the real index. An empty query, or a search
     * box not yet created, matches every recipe.
     */
    private List<Integer> filtered(){
        String query=search==null?"":search.getValue().toLowerCase(Locale.ROOT);
        List<Integer>ids=new ArrayList<>();List<EncodedRecipe>recipes=menu.getClientRecipes();
        for(int i=0;i<recipes.size();i++)if(recipes.get(i).getName().toLowerCase(Locale.ROOT).contains(query))ids.add(i);
        return ids;
    }

    /**
     * Registry access is needed to decode the catalog, so the data is ignored while no level is
     * loaded.
     */
    public void receive(CompoundTag data){
        if(data.contains("fabricate_catalog")&&minecraft!=null&&minecraft.level!=null)
            menu.receiveCatalog(data,minecraft.level.registryAccess());
    }

    /**
     * Silently does nothing when there is no game mode, for example before the client is in a
     * world.
     */
    private void send(int id){if(minecraft!=null&&minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id);} 
    /**
     * Coordinates are relative to the panel origin at init time; every button is 16 high and
     * registered for rendering and input.
     */
    private Button button(String text,int x,int y,int width,Button.OnPress action){return addRenderableWidget(Button.builder(Component.literal(text),action).bounds(leftPos+x,topPos+y,width,16).build());}

    /**
     * The lists are cleared because init can run again, for example on resize, and stale buttons
     * from the previous layout must not remain referenced.
     */
    @Override protected void init(){
        super.init();recipeButtons.clear();nodeButtons.clear();groupButtons.clear();
        // Its position and width are overwritten each frame in extractRenderState depending on
        // mode.
        mode=button("Crafting",116,22,94,b->send(PatternTerminalMenu.BTN_TOGGLE_MODE));
        // Shares its position with the matching button; in crafting mode the node buttons are
        // hidden, and in machine mode matching moves up to y 39.
        inputNode=button("Choose input",15,54,94,b->pickNode(true));
        outputNode=button("Choose output",120,54,94,b->pickNode(false));
        nodeButtons.add(inputNode);nodeButtons.add(outputNode);
        prevResult=button("<",116,94,18,b->send(PatternTerminalMenu.BTN_PREV_RESULT));
        nextResult=button(">",192,94,18,b->send(PatternTerminalMenu.BTN_NEXT_RESULT));
        // The settings dialog is built from the menu's current settings, and its result is sent as
        // a single outputSettings tag.
        outputSettings=button("Output settings",120,22,94,b->outputDialog=MachineOutputDialog.settings(font,width,height,menu.getOutputSettings(),settings->{
            CompoundTag packet=new CompoundTag();packet.put("outputSettings",settings.save());NetworkHandler.sendDataToServer(packet);}));
        outputSettings.setTooltip(Tooltip.create(Component.literal("Set completion, retry limits and empty outcomes. Alt-click a product to edit its chance and alternative group.")));
        groupButtons.add(button("<",74,112,16,b->send(PatternTerminalMenu.INPUT_PREV)));
        groupButtons.add(button(">",93,112,16,b->send(PatternTerminalMenu.INPUT_NEXT)));
        // Sends the add request first, then opens the node picker at once.
        groupButtons.add(button("Add",74,74,35,b->{send(PatternTerminalMenu.INPUT_ADD);pickNode(true);}));
        groupButtons.add(button("Del",74,93,35,b->send(PatternTerminalMenu.INPUT_REMOVE)));
        groupButtons.add(button("<",120,112,16,b->send(PatternTerminalMenu.OUTPUT_PREV)));
        groupButtons.add(button(">",198,112,16,b->send(PatternTerminalMenu.OUTPUT_NEXT)));
        // Mirrors the input Add button for output groups.
        groupButtons.add(button("+ node",120,93,45,b->{send(PatternTerminalMenu.OUTPUT_ADD);pickNode(false);}));
        groupButtons.add(button("Remove",169,93,45,b->send(PatternTerminalMenu.OUTPUT_REMOVE)));
        // Builds each tooltip from the index: i below 4 is the input side, and i % 4 picks the
        // verb. For example, i = 6 gives "Add another output group".
        for(int i=0;i<groupButtons.size();i++){String side=i<4?"input":"output";String action=switch(i%4){case 0->"Previous ";case 1->"Next ";case 2->"Add another ";default->"Remove this ";};groupButtons.get(i).setTooltip(Tooltip.create(Component.literal(action+side+" group")));}
        inputFluids=button("Input fluids",15,134,94,b->editFluids(true));
        outputFluids=button("Output fluids",120,134,94,b->editFluids(false));
        requestFluid=button("Request fluid...",230,234,148,b->requestFluid());
        // Visible only while the menu reports recovery lines; it sends a bare flag with no menu
        // id.
        recoverFluids=button("Recover fluids",230,204,148,b->{CompoundTag p=new CompoundTag();p.putBoolean("RecoverFluids",true);NetworkHandler.sendDataToServer(p);});recoverFluids.setHeight(12);
        // Clear is not kept in a field because nothing updates it after creation.
        edit=button("Edit",15,156,42,b->send(PatternTerminalMenu.BTN_EDIT_RECIPE));save=button("Save",61,156,48,b->send(PatternTerminalMenu.BTN_ENCODE));button("Clear",113,156,44,b->send(PatternTerminalMenu.BTN_CLEAR));delete=button("Delete",161,156,53,b->send(PatternTerminalMenu.BTN_DELETE_RECIPE));
        edit.setTooltip(Tooltip.create(Component.literal("Edit the selected saved pattern. Then press Update.")));
        matching=button("Match inputs...",15,54,94,b->selectMatchingInput());matching.setHeight(14);matching.setTooltip(Tooltip.create(Component.literal("Choose an ingredient, then select exact matching or alternatives. You can also Alt-click an ingredient.")));
        // Any edit to the query resets to the first page so the new results are not hidden on a
        // later page.
        search=new EditBox(font,leftPos+230,topPos+33,148,16,Component.literal("Search patterns"));search.setHint(Component.literal("Search patterns"));search.setResponder(value->page=0);addRenderableWidget(search);
        // The click recomputes the filter so it matches what is shown. For example, page 1 and row
        // 2 give position 8; if the filtered id there is 15, button id 1015 is sent.
        for(int i=0;i<6;i++){int index=i;recipeButtons.add(button("",230,55+i*18,148,b->{List<Integer>ids=filtered();int at=page*6+index;if(at<ids.size())send(1000+ids.get(at));}));}
        activation=button("Pause",230,165,148,b->send(PatternTerminalMenu.BTN_TOGGLE_ACTIVE));
        button("Copy library",230,184,72,b->send(PatternTerminalMenu.BTN_EXPORT_LIBRARY));
        button("Import copy",306,184,72,b->send(PatternTerminalMenu.BTN_IMPORT_LIBRARY));
        // Paging back stops at page 0.
        previous=button("<",230,218,22,b->page=Math.max(0,page-1));
        // Paging forward is capped at the last page, (count - 1) / 6. For example, 13 matches give
        // page 2, and no matches give page 0.
        next=button(">",356,218,22,b->page=Math.min(Math.max(0,(filtered().size()-1)/6),page+1));
    }

    /**
     * Draws without a shadow, offset by the panel origin; centered below halves the text width
     * around a panel-relative x.
     */
    private void text(GuiGraphicsExtractor g,String text,int x,int y,int color){g.text(font,text,leftPos+x,topPos+y,color,false);} 
    private void centered(GuiGraphicsExtractor g,String text,int centerX,int y,int color){text(g,text,centerX-font.width(text)/2,y,color);} 

    /**
     * Coordinates here are used without leftPos or topPos, unlike the text helper.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g,int mouseX,int mouseY){
        g.text(font,title,10,9,0xFF404040,false);
        g.text(font,menu.isEditing()?"Editing pattern":"New pattern",125,9,0xFF555555,false);
    }

    private void slot(GuiGraphicsExtractor g,int x,int y){TerminalStyle.slot(g,leftPos+x,topPos+y);}

    /**
     * Draws the panel, a one-pixel divider at x 220, shaded boxes for the two machine columns, the
     * 3x3 ingredient grid, one or three output slot frames, and the 27 inventory plus 9 hotbar
     * frames.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick){
        TerminalStyle.panel(g,leftPos,topPos,imageWidth,imageHeight);
        g.fill(leftPos+220,topPos+8,leftPos+221,topPos+252,0xFF8B8B8B);
        if(menu.isMachineMode()){
            g.fill(leftPos+11,topPos+39,leftPos+112,topPos+130,0xFFB5B5B5);
            g.fill(leftPos+116,topPos+39,leftPos+217,topPos+130,0xFFB5B5B5);
        }
        for(int r=0;r<3;r++)for(int c=0;c<3;c++)slot(g,15+c*18,74+r*18);
        if(!menu.isMachineMode()){text(g,">",100,79,0xFF404040);}
        for(int i=0;i<(menu.isMachineMode()?3:1);i++)slot(g,126+i*18,74);
        for(int r=0;r<3;r++)for(int c=0;c<9;c++)slot(g,28+c*18,174+r*18);for(int c=0;c<9;c++)slot(g,28+c*18,232);
        g.nextStratum();
    }

    /**
     * Widget state is rebuilt from the menu on every frame before super draws the widgets, so
     * buttons never show state older than the latest sync.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick){
        boolean machine=menu.isMachineMode();
        inputFluids.visible=outputFluids.visible=machine;
        // Any fluid problem disables both fluid buttons, and the tooltips below show the problem
        // text in place of the edit hint.
        inputFluids.active=outputFluids.active=menu.fluidProblem().isEmpty();
        inputFluids.setMessage(Component.literal("Fluids: "+menu.inputFluids().size()));
        outputFluids.setMessage(Component.literal("Fluids: "+menu.outputFluids().size()));
        inputFluids.setTooltip(Tooltip.create(Component.literal(menu.inputFluids().stream().map(FluidAmount::display).collect(Collectors.joining("\n"))+"\n"+(menu.fluidProblem().isEmpty()?"Edit input fluids for this group":menu.fluidProblem()))));
        outputFluids.setTooltip(Tooltip.create(Component.literal(menu.outputFluids().stream().map(FluidAmount::display).collect(Collectors.joining("\n"))+"\n"+(menu.fluidProblem().isEmpty()?"Edit output fluids for this group":menu.fluidProblem()))));
        // The bounds check must come before get, or a stale selected index would throw.
        requestFluid.active=menu.hasSelectedRecipe()&&menu.getSelectedRecipeIndex()<menu.getClientRecipes().size()&&!menu.getClientRecipes().get(menu.getSelectedRecipeIndex()).getFluidOutputs().isEmpty();
        recoverFluids.visible=!menu.recovery().isEmpty();
        recoverFluids.setTooltip(Tooltip.create(Component.literal(String.join("\n",menu.recovery()))));
        // Moved every frame because it shares the node button's spot in crafting mode.
        matching.setY(topPos+(machine?39:54));
        matching.setMessage(Component.literal(machine?"Match inputs "+(menu.inputGroup()+1)+"/"+menu.inputGroups():"Match inputs..."));
        matching.active=IntStream.range(0,9).anyMatch(i->menu.getSlot(i).hasItem());
        activation.active=menu.hasSelectedRecipe();activation.setMessage(Component.literal(menu.isRecipeActive(menu.getSelectedRecipeIndex())?"Pause selected":"Activate selected"));
        edit.active=menu.hasSelectedRecipe()&&!menu.isEditing();delete.active=menu.hasSelectedRecipe();save.setMessage(Component.literal(menu.isEditing()?"Update":"Save"));
        // Resets the mode button to its crafting position, then moves it left when machine mode is
        // on.
        mode.setMessage(Component.literal(machine?"Machine pattern":"Crafting pattern"));mode.setX(leftPos+116);mode.setY(topPos+22);mode.setWidth(94);outputSettings.visible=machine;if(machine){mode.setX(leftPos+15);mode.setWidth(94);}
        nodeButtons.forEach(b->b.visible=machine);groupButtons.forEach(b->b.visible=machine);
        // Groups range from 1 to 8. For example, input group 0 of 3 disables previous, enables
        // next and add, and allows remove.
        groupButtons.get(0).active=menu.inputGroup()>0;groupButtons.get(1).active=menu.inputGroup()+1<menu.inputGroups();groupButtons.get(2).active=menu.inputGroups()<8;groupButtons.get(3).active=menu.inputGroups()>1;
        groupButtons.get(4).active=menu.outputGroup()>0;groupButtons.get(5).active=menu.outputGroup()+1<menu.outputGroups();groupButtons.get(6).active=menu.outputGroups()<8;groupButtons.get(7).active=menu.outputGroups()>1;
        inputNode.setMessage(Component.literal(font.plainSubstrByWidth(menu.getCurrentInputNodeName(),84)));outputNode.setMessage(Component.literal(font.plainSubstrByWidth(menu.getCurrentOutputNodeName(),84)));
        prevResult.visible=nextResult.visible=!machine;prevResult.active=nextResult.active=menu.getResultCount()>1;
        // The filter can shrink between frames, so the page is clamped. For example, page 3 with 7
        // matches drops to page 1.
        List<Integer>ids=filtered();page=Math.min(page,Math.max(0,(ids.size()-1)/6));
        // Inactive recipes get a "[Paused] " prefix before truncation to 138 pixels.
        for(int i=0;i<recipeButtons.size();i++){Button b=recipeButtons.get(i);int at=page*6+i;b.visible=at<ids.size();if(b.visible)b.setMessage(Component.literal(font.plainSubstrByWidth((menu.isRecipeActive(ids.get(at))?"":"[Paused] ")+menu.getClientRecipes().get(ids.get(at)).getName(),138)));}
        previous.active=page>0;next.active=(page+1)*6<ids.size();
        super.extractRenderState(g,mouseX,mouseY,partialTick);
        // The page total rounds up with a minimum of 1: 13 matches give 3, and none gives "1 / 1".
        // The result counter shows 0 when there are no results.
        if(!machine)text(g,"Patterns: "+menu.getRecipeCount()+" / "+menu.getTotalCapacity(),15,22,0xFF404040);text(g,"Active "+menu.getActiveCount()+"/"+menu.getTotalCapacity()+"  Saved "+menu.getRecipeCount(),230,17,0xFF404040);centered(g,(page+1)+" / "+Math.max(1,(ids.size()+5)/6),304,222,0xFF404040);if(ids.isEmpty())text(g,"No patterns found",236,61,0xFF555555);if(machine){text(g,"Collect from",120,42,0xFF404040);centered(g,(menu.outputGroup()+1)+" / "+menu.outputGroups(),167,116,0xFF404040);}else{text(g,"Recipe result",120,59,0xFF555555);centered(g,(menu.getResultCount()==0?0:menu.getResultIndex()+1)+" / "+menu.getResultCount(),163,98,0xFF404040);} 
        g.nextStratum();
        // The translate by zero leaves coordinates unchanged; the push is paired with the pop
        // after the output overlays.
        g.pose().pushMatrix();g.pose().translate(0,0);
        // 5x5 star badge with a drop shadow on ingredients that use a custom match rule
        for(int i=0;i<9;i++)if(menu.getSlot(i).hasItem()&&!menu.getInputRule(i).isEmpty()){Slot slot=menu.getSlot(i);int x=leftPos+slot.x+10,y=topPos+slot.y;int[]star={0b00100,0b10101,0b01110,0b10101,0b00100};for(int pass=1;pass>=0;pass--)for(int row=0;row<5;row++)for(int col=0;col<5;col++)if((star[row]&1<<col)!=0)g.fill(x+col+pass,y+row+pass,x+col+pass+1,y+row+pass+1,pass==1?0xFF493719:0xFFFFE39A);}
        // For rules that are not guaranteed, a rounded percentage is drawn at 0.65 scale on the
        // slot's top-left. For example, a chance of 0.125 rounds to "13%". A rule that is not
        // requestable gets a small marker ten pixels lower.
        if(machine)for(int i=0;i<3;i++)if(menu.getSlot(9+i).hasItem()){MachineOutputs.Rule rule=menu.getOutputRule(i);Slot slot=menu.getSlot(9+i);if(rule.roll()!=MachineOutputs.Roll.GUARANTEED){String label=Math.round(rule.chance()*100.0)+"%";g.pose().pushMatrix();g.pose().translate(leftPos+slot.x,topPos+slot.y);g.pose().scale(0.65f,0.65f);g.fill(-1,-1,font.width(label)+1,9,0xE0202020);g.text(font,label,0,0,0xFFFFFFFF,true);g.pose().popMatrix();}if(!rule.requestable()){g.pose().pushMatrix();g.pose().translate(leftPos+slot.x,topPos+slot.y+10);g.pose().scale(0.65f,0.65f);g.fill(-1,-1,7,9,0xE0202020);g.text(font,"J",0,0,0xFFFFFFFF,true);g.pose().popMatrix();}}
        g.nextStratum();g.pose().popMatrix();
        // Only one overlay is drawn. An open dialog comes first, in the same priority as input
        // handling, then node name tooltips, then pattern-slot help (slots 0 to 11 in machine
        // mode, 0 to 8 in crafting mode), then the default tooltip.
        if(editingFluid())fluidDialog.extractRenderState(g,mouseX,mouseY,partialTick);
        else if(editingOutput())outputDialog.extractRenderState(g,mouseX,mouseY,partialTick,width,height);else if(picking())picker.extractRenderState(g,mouseX,mouseY,partialTick,width,height);
        else if(machine&&inputNode.isMouseOver(mouseX,mouseY))g.setTooltipForNextFrame(font,font.split(Component.literal(menu.getCurrentInputNodeName()),200),mouseX,mouseY);
        else if(machine&&outputNode.isMouseOver(mouseX,mouseY))g.setTooltipForNextFrame(font,font.split(Component.literal(menu.getCurrentOutputNodeName()),200),mouseX,mouseY);
        else if(hoveredSlot!=null&&hoveredSlot.isActive()&&hoveredSlot.index<12&&(machine||hoveredSlot.index<9)){var lines=new ArrayList<FormattedCharSequence>();if(hoveredSlot.hasItem())lines.addAll(font.split(hoveredSlot.getItem().getHoverName(),200));if(hoveredSlot.index<9){String rule=menu.getInputRule(hoveredSlot.index);lines.addAll(font.split(Component.literal(rule.isEmpty()?"Match: this exact item":rule.equals("recipe")?"Match: any accepted recipe ingredient":"Match tag: #"+rule),200));lines.addAll(font.split(Component.literal("Alt-click to change matching"),200));}else{MachineOutputs.Rule r=menu.getOutputRule(hoveredSlot.index-9);lines.addAll(font.split(Component.literal("Chance: "+(r.chance()*100.0)+"% \u00b7 "+r.roll().name()+(r.group()>0?" \u00b7 Group "+r.group()+", outcome "+r.outcome():"")+(r.requestable()?"":" \u00b7 Collect only")+"\nAlt-click to edit this output"),200));}lines.addAll(font.split(Component.literal(machine?"Click with an item to set it.\nLeft: +1   Right: -1\nShift-click: clear":"Click with an item to set it.\nRight-click or Shift-click: clear"),200));g.setTooltipForNextFrame(font,lines,mouseX,mouseY);}
        else extractTooltip(g,mouseX,mouseY);
    }

    /**
     * A missing tag becomes an empty one, which has no catalog key and is therefore ignored by
     * receive.
     */
    public void receive(ValueInput input){receive(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new));}
}
