// Stand-in for Minecraft 1.21.1's Heightmap types used in world generation.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        /**
         * Only stone counts here; Minecraft counts any block that blocks motion.
         */
        OCEAN_FLOOR_WG(state -> state == BlockState.STONE);

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
