// Stand-in for the Bukkit API, not the real thing: the block types that the plug-in names, and STONE.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), WATER(false), LAVA(false), MAGMA_BLOCK(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
