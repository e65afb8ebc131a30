// Stand-in for NeoForge's net.neoforged.fml.ModContainer: the container the host hands a mod.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
