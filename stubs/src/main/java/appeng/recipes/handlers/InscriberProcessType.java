// Stand-in for AE2's appeng.recipes.handlers.InscriberProcessType.
package appeng.recipes.handlers;

public enum InscriberProcessType {
    INSCRIBE, PRESS
}
