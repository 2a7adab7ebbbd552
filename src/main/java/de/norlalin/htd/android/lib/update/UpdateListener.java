package de.norlalin.htd.android.lib.update;

/**
 * Called after every download step of a tariff update has completed, with the update's trigger.
 */
public interface UpdateListener
{

   /**
    * called if there is an update
    */
   public void onUpdate(TariffUpdateManager.UpdateTrigger trigger);
}
