// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a machine's node, in a grid or not.
package appeng.api.networking;

import java.util.function.Consumer;

public interface IManagedGridNode {
    boolean ifPresent(Consumer<IGrid> action);
}
