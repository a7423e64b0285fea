/* Stand-in for Minecraft's BlockBehaviour: the properties a block is made with. */
package net.minecraft.world.level.block.state;

/**
 * Properties hold only the collision flag here, unlike Minecraft's.
 */
public abstract class BlockBehaviour {
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        hasCollision = properties.hasCollision;
    }

    public static final class Properties {
        private boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }
    }
}
