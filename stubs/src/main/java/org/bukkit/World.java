// Stand-in for the Bukkit API, not the real thing: a flat world whose unset blocks are STONE below
// y 64 and AIR from 64 up. Its floor is at y -64, as in an overworld.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks, List.of(x, y, z));
    }

    public int getMinHeight() {
        return -64;
    }
}
