// Stand-in for AE2's appeng.api.networking.IGrid.
package appeng.api.networking;

import appeng.api.networking.energy.IEnergyService;

public interface IGrid {
    IEnergyService getEnergyService();
}
