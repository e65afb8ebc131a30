// Stand-in for AE2's appeng.api.networking.IGridNode.
package appeng.api.networking;

public interface IGridNode {
}
