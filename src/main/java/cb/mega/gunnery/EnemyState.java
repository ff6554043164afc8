package cb.mega.gunnery;

import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Tracking for one enemy, kept for the whole battle. onRoundStart resets only motion fields, so
 * samples, tree and shotCount build up across rounds. lastScanTime is 0, not -1, until the first
 * onRoundStart. position stays null until the first scan.
 */
final class EnemyState
{
    /**
     * True if the enemy is alive, false if the enemy is dead.
     */
    boolean alive;

    /**
     * The absolute position of the enemy, measured in pixels
     */
    Point2D.Double position;

    /**
     * The absolute heading of the enemy, measured in radians clockwise from
     * north
     */
    double heading;
    
    /**
     * The signed velocity of an enemy, taken from the most recent scan
     * telemetry
     */
    double velocity;
    
    /**
     * The acceleration of an enemy, averaged over the time since the
     * previous scan
     */
    double acceleration;

    /**
     * The number of ticks since this enemy last decelerated.
     */
    int ticksSinceVelocityChange;
    
    
    /**
     * The approximate distance the enemy could travel along its heading, in
     * its current direction of travel, before leaving the battlefield.
     */
    double escapeDistanceForward;
    
    /**
     * The approximate distance the enemy could travel along its heading,
     * against its current direction of travel, before leaving the battlefield.
     */
    double escapeDistanceReverse;

    /**
     * The turn rate of the enemy, measured in radians per tick.
     */
    double turnRate;

    /**
     * The time at which this target was last scanned. A value of -1 indicates
     * that this target has not been scanned since the round started. */
    long lastScanTime;
    
    /**
     * The number of bullets fired while this target was the closest and only
     * remaining enemy.
     */
    int shotCount;

    /**
     * The direction in which the bot is traveling. Either +1 or -1,
     * representing forward motion or backward motion. */
    int direction = 1;
    
    /**
     * Historic velocity samples, gathered on a per-round basis.
     */
    HashMap velocitySamples;
    
    /**
     * Historic turn rate samples, gathered on a per-round basis.
     */
    HashMap turnRateSamples;
    
    /**
     * A KdTree of past movement features, used to find similar past situations
     */
    KdTree pointTree;

    
    EnemyState()
    {
        // Keyed by round number. Each list holds one Double per elapsed tick of that round.
        velocitySamples = new HashMap();
        turnRateSamples = new HashMap();
        // The 6 matches the length of the feature arrays DangerGun stores.
        pointTree = new KdTree(6, 10000);
    }
}
