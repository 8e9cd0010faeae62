// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Location {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    private record ChunkAt(int getX, int getZ) implements Chunk {}

    public Chunk getChunk() { return new ChunkAt(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16)); }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "org.bukkit.Location"); map.put("world", world.getName());
        map.put("x", x); map.put("y", y); map.put("z", z); map.put("yaw", (double) yaw); map.put("pitch", (double) pitch);
        return map;
    }

    public static Location deserialize(Map<?, ?> map) {
        return new Location(Bukkit.getWorld((String) map.get("world")), number(map, "x"), number(map, "y"), number(map, "z"),
                (float) number(map, "yaw"), (float) number(map, "pitch"));
    }

    private static double number(Map<?, ?> map, String key) { return ((Number) map.get(key)).doubleValue(); }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
