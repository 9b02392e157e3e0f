// Stand-in for the Bukkit API, not the real thing: one block of the flat World.
package org.bukkit.block;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class Block {
    private final Map<List<Integer>, Material> blocks;
    private final List<Integer> position;

    public Block(Map<List<Integer>, Material> blocks, List<Integer> position) {
        this.blocks = blocks;
        this.position = position;
    }

    public Material getType() {
        return blocks.getOrDefault(position, position.get(1) < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(Material type) {
        blocks.put(position, type);
    }
}
