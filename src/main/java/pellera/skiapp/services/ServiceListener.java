/*
 * Callback that a bound client registers to learn that the service's state has changed.
 */
package pellera.skiapp.services;

public interface ServiceListener
{
    void onServiceUpdated(SkiAppService service);
}
