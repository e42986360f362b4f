// Stand-in for Minecraft's Entity: level, position and sneaking.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean shiftKeyDown;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getZ() { return position.z; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
}
