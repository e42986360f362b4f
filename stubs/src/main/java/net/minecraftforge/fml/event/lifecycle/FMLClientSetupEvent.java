// Stand-in for Forge's FMLClientSetupEvent: client setup; work enqueued here runs after the event, on the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FMLClientSetupEvent {
    private final List<Runnable> work = new ArrayList<>();
    public void enqueueWork(Runnable task) { work.add(task); }
    /** Host side: runs the enqueued work once every listener has seen the event. */
    public void runWork() { work.forEach(Runnable::run); work.clear(); }
}
