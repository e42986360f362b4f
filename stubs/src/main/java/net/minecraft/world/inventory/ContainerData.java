// Stand-in for Minecraft's ContainerData: a menu's indexed int values that are synced to the client.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
