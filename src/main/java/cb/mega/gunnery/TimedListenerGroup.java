/*
 * Forwards every RobotListener event to each listener added through addListener, in the order
 * added, and adds the wall-clock milliseconds each call took to that listener's running total in
 * callTimes. execute and onPaint also check a per-listener flag, and onPaint also checks the
 * group's own flag; every other event goes to each listed listener. The class also holds static
 * geometry helpers used by DangerGun. They follow Robocode's convention: angle 0 points along +y
 * and angles grow clockwise, so x uses sine and y uses cosine.
 */
package cb.mega.gunnery;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.WinEvent;
import robocode.util.Utils;

/**
 * A container for a collection of robot listeners that keeps track of
 * how long the listeners take to respond to events.
 */
public class TimedListenerGroup implements RobotListener
{
    /**
     * Listeners in call order; addListener keeps this list free of duplicates.
     */
    private ArrayList listeners;
    /**
     * Set only in the constructor and read only by onPaint.
     */
    private boolean enabled;

    /**
     * Records for each listener the time spent responding to events,
     * measured in milliseconds.
     */
    private HashMap callTimes;
    /**
     * Set to TRUE on add and FALSE on removal; entries are never deleted.
     */
    private HashMap listenerEnabled;

    public TimedListenerGroup()
    {
        listeners = new ArrayList();
        callTimes = new HashMap();
        listenerEnabled = new HashMap();
        
        enabled = true;
    }

    /**
     * Each dispatcher follows the same pattern: read the clock, make the call, then add the
     * elapsed milliseconds to the listener's total. currentTimeMillis is coarse, so calls shorter
     * than its resolution can add 0.
     */
    public void onWin(WinEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onWin(event);
            
            // Every listed listener has an entry here, since only addListener adds to the list and
            // it also creates the entry.
            long callTime = ((Long)callTimes.get(l)).longValue();
            // The new total replaces the old boxed Long.
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    /**
     * If a listener throws, the exception propagates: later listeners miss the event and the
     * thrower's time is not added.
     */
    public void onStatus(StatusEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onStatus(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    /**
     * The list is walked with an ArrayList iterator, so a listener that calls addListener or
     * removeListener during dispatch can make the next step throw ConcurrentModificationException.
     */
    public void onCustomEvent(CustomEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onCustomEvent(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onMessageReceived(MessageEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onMessageReceived(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onRobotDeath(RobotDeathEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onRobotDeath(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onBulletMissed(BulletMissedEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onBulletMissed(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onBulletHitBullet(BulletHitBulletEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onBulletHitBullet(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onBulletHit(BulletHitEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onBulletHit(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onHitByBullet(HitByBulletEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onHitByBullet(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onHitWall(HitWallEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onHitWall(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onHitRobot(HitRobotEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onHitRobot(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onScannedRobot(ScannedRobotEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onScannedRobot(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    /**
     * Paint calls need both the group flag and the listener's own flag to be TRUE.
     */
    public void onPaint(Graphics2D g)
    {
        if(enabled)
        {
            Iterator it = listeners.iterator();

            while(it.hasNext())
            {
                RobotListener l = (RobotListener)it.next();
                boolean en = ((Boolean)listenerEnabled.get(l)).booleanValue();
                
                if(en)
                {
                    long currentTime = System.currentTimeMillis();
                    l.onPaint(g);
    
                    long callTime = ((Long)callTimes.get(l)).longValue();
                    callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
                }
            }
        }
    }

    public void onDeath(DeathEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onDeath(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void onBattleEnded(BattleEndedEvent event)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onBattleEnded(event);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    /**
     * Like onTick and onRoundStart, this dispatcher is final, so subclasses cannot change how
     * these events are forwarded.
     */
    public final void onBulletFired(BulletEvent bulletEvent)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onBulletFired(bulletEvent);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public final void onTick(TickEvent tickEvent)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onTick(tickEvent);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    /**
     * The round value is passed through unchanged; DangerGun stores it as its segment key.
     */
    public final void onRoundStart(int roundNumber)
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            long currentTime = System.currentTimeMillis();
            l.onRoundStart(roundNumber);

            long callTime = ((Long)callTimes.get(l)).longValue();
            callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
        }
    }

    public void execute()
    {
        Iterator it = listeners.iterator();

        while(it.hasNext())
        {
            RobotListener l = (RobotListener)it.next();
            // addListener sets TRUE, and removeListener sets FALSE only while dropping the
            // listener from the list, so each listed listener reads TRUE here.
            boolean en = ((Boolean)listenerEnabled.get(l)).booleanValue();

            if(en)
            {
                long currentTime = System.currentTimeMillis();
                l.execute();
    
                long callTime = ((Long)callTimes.get(l)).longValue();
                callTimes.put(l, new Long(callTime + System.currentTimeMillis() - currentTime));
            }
        }
    }

    /**
     * Adds a robot listener to the group. If the handler is already in the
     * group, then this method has no effect.
     * 
     * @param handler a robot listener to add to the group.
     */
    public final void addListener(RobotListener handler)
    {
        // contains uses equals, so adding again keeps the listener's original place in the call
        // order.
        if(!listeners.contains(handler))
            listeners.add(handler);

        // A listener that is removed and added again keeps its earlier total.
        if(!callTimes.containsKey(handler))
            callTimes.put(handler, new Long(0));
        
        // Adding again re-enables a listener even if it is already listed.
        listenerEnabled.put(handler, Boolean.TRUE);
    }

    /**
     * Removes a robot listener from the group and marks it as disabled.
     *
     * @param handler a robot listener to remove from the group.
     */
    public final void removeListener(RobotListener handler)
    {
        // ArrayList.remove(Object) drops the first equal element.
        if(listeners.contains(handler))
            listeners.remove(handler);
        
        // The callTimes entry stays, so the accumulated time is kept.
        listenerEnabled.put(handler, Boolean.FALSE);
    }

    /**
     * True when no listeners remain.
     */
    public final boolean isIdle()
    {
        return listeners.isEmpty();
    }
    
    
    /**
     * Moves length along angle in Robocode's compass frame. Example: from (100,100), angle PI/2
     * and length 10 give (110,100); a negative length moves the opposite way.
     */
    public static Point2D.Double project(Point2D.Double sourceLocation, double angle, double length)
    {
        return new Point2D.Double(sourceLocation.x + Math.sin(angle) * length,
            sourceLocation.y + Math.cos(angle) * length);
    }

    /**
     * Inverse of project: atan2 with x and y swapped gives a compass bearing in -PI..PI. Example:
     * (0,0) to (10,10) gives PI/4.
     */
    public static double angleBetween(Point2D.Double source, Point2D.Double target)
    {
        return Math.atan2(target.x - source.x, target.y - source.y);
    }
    
    
    /**
     * If min exceeds max, min is returned.
     */
    public static double clamp(double min, double val, double max)
    {
        return Math.max(min, Math.min(val, max));
    }
    
    
    /**
     * The widest angle a robot at top speed can move off the line of fire before the bullet
     * arrives. Example: speed 11 (power 3) gives asin(8/11), about 0.814 rad.
     * Bullet speeds run from 11 to 19.7, so the argument stays below 1.
     */
    public static double escapeAngle(double bulletVelocity)
    {
        return Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
    }


    /**
     * Weights val1 by time and val2 by the remainder, so time 1 gives val1 and time 0 gives val2;
     * time 0.25 gives 0.25*val1 + 0.75*val2.
     */
    public static double lerp(double val1, double val2, double time)
    {
        return val1 * time + val2 * (1 - time);
    }
    
    /**
     * Angular span, seen from start, of a 36 px square centred on end. Both extremes start at the
     * centre bearing and are widened corner by corner. Each corner is compared with the running
     * extreme through normalRelativeAngle, so the comparisons hold across PI.
     */
    public static AngleRange angleRange(Point2D.Double start, Point2D.Double end)
    {
        // Corners lie 18 px out on each axis.
        double angleToTopLeft = TimedListenerGroup.angleBetween(start, new Point2D.Double(end.x - 18, end.y - 18));
        double angleToTopRight = TimedListenerGroup.angleBetween(start, new Point2D.Double(end.x + 18, end.y - 18));
        double angleToBottomLeft = TimedListenerGroup.angleBetween(start, new Point2D.Double(end.x - 18, end.y + 18));
        double angleToBottomRight = TimedListenerGroup.angleBetween(start, new Point2D.Double(end.x + 18, end.y + 18));
        
        double angleToCenter = TimedListenerGroup.angleBetween(start, end);
        
        double maxAngle = angleToCenter;
        double minAngle = angleToCenter;
        
        // A positive normalised difference means the corner lies counter-clockwise of the current
        // minimum. Example: start (0,0), end (0,100): corners (-18,82) and (18,82) give about
        // -0.216 and 0.216, the widest pair, so the range is -0.216..0.216.
        if(Utils.normalRelativeAngle(minAngle - angleToTopLeft) > 0)
        {
            minAngle = angleToTopLeft;
        }
        if(Utils.normalRelativeAngle(minAngle - angleToTopRight) > 0)
        {
            minAngle = angleToTopRight;
        }
        if(Utils.normalRelativeAngle(minAngle - angleToBottomLeft) > 0)
        {
            minAngle = angleToBottomLeft;
        }
        if(Utils.normalRelativeAngle(minAngle - angleToBottomRight) > 0)
        {
            minAngle = angleToBottomRight;
        }
        
        // Mirrors the minimum: a negative difference means the corner lies clockwise of the
        // current maximum.
        if(Utils.normalRelativeAngle(maxAngle - angleToTopLeft) < 0)
        {
            maxAngle = angleToTopLeft;
        }
        if(Utils.normalRelativeAngle(maxAngle - angleToTopRight) < 0)
        {
            maxAngle = angleToTopRight;
        }
        if(Utils.normalRelativeAngle(maxAngle - angleToBottomLeft) < 0)
        {
            maxAngle = angleToBottomLeft;
        }
        if(Utils.normalRelativeAngle(maxAngle - angleToBottomRight) < 0)
        {
            maxAngle = angleToBottomRight;
        }
        
        // Raw atan2 values are returned, so a square straight south comes back with min above max:
        // start (0,100), end (0,0) yields about 2.926 and -2.926. DangerGun.execute handles this
        // wrap.
        return new AngleRange(minAngle, maxAngle);
    }
}
