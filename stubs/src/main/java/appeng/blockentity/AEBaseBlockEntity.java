// Stand-in for AE2's appeng.blockentity.AEBaseBlockEntity; with no world there is nothing to save
// or send to clients.
package appeng.blockentity;

public abstract class AEBaseBlockEntity {
    public void saveChanges() {
    }

    public void markForUpdate() {
    }
}
