package cb.mega.gunnery;

/**
 * Raised by MegaBot once a tick.
 */
final class TickEvent
{
    /**
     * The game time, in ticks, of this tick
     */
    long time;
    
    TickEvent(long tim)
    {
        time = tim;
    }
}
