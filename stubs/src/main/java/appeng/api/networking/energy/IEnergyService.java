// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: the grid's energy.
package appeng.api.networking.energy;

public interface IEnergyService extends IEnergySource {
}
