// Stand-in for AE2's appeng.recipes.handlers.InscriberRecipe; an ingredient is one item, or none.
package appeng.recipes.handlers;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class InscriberRecipe {
    private final ItemLike middleInput;
    private final ItemStack output;
    private final ItemLike topOptional;
    private final ItemLike bottomOptional;
    private final InscriberProcessType processType;

    public InscriberRecipe(ItemLike middleInput, ItemStack output, ItemLike topOptional, ItemLike bottomOptional,
                           InscriberProcessType processType) {
        this.middleInput = middleInput;
        this.output = output;
        this.topOptional = topOptional;
        this.bottomOptional = bottomOptional;
        this.processType = processType;
    }

    public boolean matches(ItemStack top, ItemStack bottom, ItemStack middle) {
        return middle.is(middleInput.asItem()) && fits(topOptional, top) && fits(bottomOptional, bottom);
    }

    private static boolean fits(ItemLike ingredient, ItemStack stack) {
        return ingredient == null ? stack.isEmpty() : stack.is(ingredient.asItem());
    }

    public ItemStack getResultItem() {
        return output;
    }

    public InscriberProcessType getProcessType() {
        return processType;
    }
}
