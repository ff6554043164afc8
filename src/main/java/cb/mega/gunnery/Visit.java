package cb.mega.gunnery;

/**
 * Tree payload that locates a recorded tick by round segment and time within it.
 */
final class Visit
{
    int segment;
    
    /**
     * The game time, in ticks, at which this visit was recorded
     */
    long time;
    
    Visit(int seg, long tim)
    {
        segment = seg;
        time = tim;
    }
}
