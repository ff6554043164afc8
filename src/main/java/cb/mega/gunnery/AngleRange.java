package cb.mega.gunnery;

import robocode.util.Utils;

/**
 * An angular span, from start clockwise to end, in radians.
 */
final class AngleRange
{
    /**
     * The angle at which the span begins
     */
    private double start;
    
    /**
     * The angle at which the span ends. It is numerically below start when the span crosses
     * the -PI/PI line.
     */
    private double end;
    
    AngleRange(double sta, double en)
    {
        start = sta;
        end = en;
    }
    
    double start()
    {
        return start;
    }
    
    double end()
    {
        return end;
    }
    
    /**
     * The angle swept clockwise from start to end, between 0 and 2PI. Example: start 3.1 and
     * end -3.1 give about 0.083.
     */
    double width()
    {
        return Utils.normalAbsoluteAngle(end - start);
    }
}
