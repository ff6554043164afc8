/*
 * Aims and fires the robot's gun by matching each enemy's present movement against its recorded
 * past and replaying what followed. onStatus stores the robot's own position, heading and game
 * time. onScannedRobot uses them to derive each enemy's velocity, turn rate, deceleration timer
 * and wall distances, append per-tick samples to lists keyed by segment, and add one six-value
 * feature point per elapsed tick to the enemy's KdTree. When a living target exists and gun heat
 * is below 0.2, execute has searchPoints replay the nearest matches into intercept points, scores
 * 400 angle bins and turns toward the best one. onRoundStart must run before a round's first scan.
 */
package cb.mega.gunnery;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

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
import robocode.RobotStatus;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.WinEvent;
import robocode.util.Utils;

/**
 * A gun that records the movement of every enemy and stores its movement
 * features in a KdTree. When aiming, it looks up past situations similar to
 * each enemy's current one, replays the recorded movement from there until a
 * bullet could reach the enemy, and turns the gun towards the angle covered
 * by the most of these predicted intercept points.
 */
public final class DangerGun implements RobotListener
{
    /**
     * The robot whose gun is turned and fired; also queried for teammates, gun heat, gun heading
     * and how many others remain.
     */
    private MegaBot robot;
    /**
     * Maps enemy name to EnemyState. Entries are created on first scan or death and never removed;
     * teammates never get one because both handlers return early for them.
     */
    private HashMap enemies;
    
    /**
     * A single instance that onStatus updates in place; scans read it to place enemies, so a
     * tick's status must arrive before its scans.
     */
    private Point2D.Double myPosition;
    private double myHeading;
    private Rectangle2D.Double battlefield;
    /**
     * Key for the current round's sample lists, stored in every Visit; it stays 0 until
     * onRoundStart first sets it.
     */
    private int segment;
    /**
     * Game time from the latest status; scans use it to measure the gap since the last scan and to
     * tag new Visits.
     */
    private long time;
    
    /**
     * Robocode's top turn rate is reached at velocity 0 (10 degrees, about 0.1745 rad per tick),
     * so multiplying by this maps turn rates to roughly -1..1 for the tree.
     */
    static final double inverseTurnRate = 1.0 / Rules.getTurnRateRadians(0);
    
    
    
    /**
     * The predicted enemy positions found during the last aiming pass
     */
    private ArrayList interceptPoints;
    

    /**
     * Creates a new gun that controls the turret of the given robot and
     * tracks all of its enemies.
     */
    public DangerGun(MegaBot robot)
    {
        this.robot = robot;
        enemies = new HashMap();
        myPosition = new Point2D.Double();

        // Inset 5 px from each wall; escape-distance probing and path replay treat leaving this
        // rectangle as reaching the wall.
        battlefield = new Rectangle2D.Double(5, 5, robot.getBattleFieldWidth() - 10, robot.getBattleFieldHeight() - 10);
        interceptPoints = new ArrayList();
    }

    /**
     * Scans take their own position, heading and time from the values stored here, so this must
     * run first in each tick.
     */
    public final void onStatus(StatusEvent event)
    {
        RobotStatus status = event.getStatus();
        myPosition.setLocation(status.getX(), status.getY());
        myHeading = status.getHeadingRadians();
        time = status.getTime();
    }

    public final void onScannedRobot(ScannedRobotEvent event)
    {
        if (robot.isTeammate(event.getName())) return;

        if(!enemies.containsKey(event.getName()))
        {
            enemies.put(event.getName(), new EnemyState());
        }

        
        
        EnemyState enemy = (EnemyState)enemies.get(event.getName());
        // Ticks since this enemy's last scan; the averages below and the number of samples and
        // tree points added all depend on it.
        long scanTimeDifference = time - enemy.lastScanTime;
        
        // -1 marks the first scan of a round, so the gap becomes the full game time and the sample
        // lists are padded from tick 0.
        if(enemy.lastScanTime == -1)
        {
            scanTimeDifference = time;
        }
        
        enemy.lastScanTime = time;
        enemy.alive = true;
        // Absolute bearing is own heading plus the relative bearing, projected out by the scanned
        // distance.
        enemy.position = TimedListenerGroup.project(myPosition, myHeading + event.getBearingRadians(), event.getDistance());
        // Averaged over the gap; the old velocity is the previous scan's, or 0 after a round
        // reset.
        enemy.acceleration = (event.getVelocity() - enemy.velocity) / scanTimeDifference;
        enemy.velocity = event.getVelocity();
        
        // The timer restarts when acceleration opposes the velocity's sign, and also when starting
        // from a stop, because signum(0) is 0. Example: 8 to 6 gives -2 against +1, so it resets;
        // 6 to 8 gives +2 with +1, so the gap is added.
        if(Math.abs(enemy.acceleration) > 0 && Math.signum(enemy.acceleration) != Math.signum(enemy.velocity))
        {
            enemy.ticksSinceVelocityChange = 0;
        }
        else
        {
            enemy.ticksSinceVelocityChange += scanTimeDifference;
        }
        
        // When stopped, the last moving direction (1 at first) is kept, so the escape probes still
        // have a direction.
        if(Math.abs(enemy.velocity) > 0)
        {
            enemy.direction = (int)Math.signum(enemy.velocity);
        }

        // The heading change is normalised to -PI..PI before averaging, so crossing north is not
        // read as a near full turn.
        enemy.turnRate = Utils.normalRelativeAngle(event.getHeadingRadians() - enemy.heading) / scanTimeDifference;
        enemy.heading = event.getHeadingRadians();
        
        // Probes along the heading in the direction of travel, growing 10% each step until the
        // point leaves the inset field. Example: a wall 100 px ahead stops at 30 x 1.1^13, about
        // 103.6, so results can overshoot by up to 10% and are never below 30.
        double forwardEscapeDistance = 30 * enemy.direction;
        
        while(battlefield.contains(TimedListenerGroup.project(enemy.position, enemy.heading, forwardEscapeDistance)))
        {
            forwardEscapeDistance *= 1.1;
        }
        
        // The probe carries the direction's sign; only its length is kept.
        enemy.escapeDistanceForward = Math.abs(forwardEscapeDistance);
        
        double reverseEscapeDistance = -30 * enemy.direction;
        
        while(battlefield.contains(TimedListenerGroup.project(enemy.position, enemy.heading, reverseEscapeDistance)))
        {
            reverseEscapeDistance *= 1.1;
        }
        
        enemy.escapeDistanceReverse = Math.abs(reverseEscapeDistance);

        // Lists are made lazily per segment, so each round fills its own lists while older rounds
        // stay available for replay.
        if(!enemy.velocitySamples.containsKey(segment))
        {
            enemy.velocitySamples.put(segment, new ArrayList());
        }
        if(!enemy.turnRateSamples.containsKey(segment))
        {
            enemy.turnRateSamples.put(segment, new ArrayList());
        }
        
        // The latest values are repeated once per elapsed tick, so each round's list length
        // follows game time. This is why a Visit's time, less one, can serve as an index into it.
        for(long i = 0; i < scanTimeDifference; i ++)
        {
            ((ArrayList)enemy.velocitySamples.get(segment)).add(enemy.velocity);
            ((ArrayList)enemy.turnRateSamples.get(segment)).add(enemy.turnRate);
        }
        
        // Tags run back from the current tick over the gap.
        for(long offset = 0; offset < scanTimeDifference; offset ++)
        {
            // Features for the tick offset steps back. Velocity over 16 lies in -0.5..0.5 at top
            // speed 8. The deceleration term subtracts offset to recover the timer at that tick:
            // timer 10, offset 3 gives 1/(1+2.1), about 0.32. Escape terms give 0.5 at 120 px. The
            // shot term falls from 5 with no shots to 2.5 at 300.
            double v0 = enemy.velocity * (1.0/16.0);
            double v1 = enemy.turnRate * inverseTurnRate;
            double v2 = 1.0 / (1.0 + 0.3 * Math.max(enemy.ticksSinceVelocityChange - offset, 0));
            double v3 = 1.0 / (1.0 + 1/120.0 * enemy.escapeDistanceForward);
            double v4 = 1.0 / (1.0 + 1/120.0 * enemy.escapeDistanceReverse);
            double v5 = 5.0 / (1.0 + 1/300.0 * enemy.shotCount);
            
            // Each elapsed tick gets its own point tagged time - offset, so the tags cover
            // lastScanTime+1 through time; a scan's points differ only in the deceleration term.
            enemy.pointTree.addPoint(new double[]{v0, v1, v2, v3, v4, v5}, new Visit(segment, time - offset));
        }
    }

    /**
     * Creates a state for an unseen enemy so its death is recorded; its position stays null, which
     * findClosestEnemy skips because the entry is dead.
     */
    public final void onRobotDeath(RobotDeathEvent event)
    {
        if (robot.isTeammate(event.getName())) return;
        
        if(!enemies.containsKey(event.getName()))
        {
            enemies.put(event.getName(), new EnemyState());
        }
        
        ((EnemyState)enemies.get(event.getName())).alive = false;
    }

    public final void onRoundStart(int newSegment)
    {
        // Only motion fields are reset. Position, heading, turn rate, escape distances, shotCount,
        // tree and samples carry over into the new round.
        for(Iterator it = enemies.keySet().iterator(); it.hasNext();)
        {
            EnemyState enemy = (EnemyState)enemies.get(it.next());
            // Every enemy counts as dead until rescanned, so execute ignores enemies from the
            // previous round.
            enemy.alive = false;
            enemy.lastScanTime = -1;
            enemy.velocity = 0;
            enemy.acceleration = 0;
            enemy.ticksSinceVelocityChange = 0;
        }
        
        // Later scans write new sample lists and Visits under this key.
        segment = newSegment;
        interceptPoints.clear();
    }

    public final void execute()
    {
        // Closest living enemy, or null; it decides whether to aim and, in a one-on-one, sets the
        // fire tolerance.
        EnemyState target = findClosestEnemy();
        // Aiming runs only when the gun is nearly cool; otherwise the else branch just tracks a
        // last remaining enemy. A chosen power of 0 or less does nothing this call.
        if(target != null && robot.getGunHeat() < .2)
        {
            double power = MegaBot.chooseFirePower();
            if(power > 0)
            {
                calculateDangerZones(power);
                // 400 bins cover the full circle, each 2*PI/400, about 0.0157 rad wide.
                double[] priorities = new double[400];
                
                // With no replayed intercept, the target's present position is used, so there is
                // always at least one point to aim at.
                if(interceptPoints.isEmpty() && findClosestEnemy() != null)
                {
                    interceptPoints.add(findClosestEnemy().position);
                }
                
                for(Iterator it = interceptPoints.iterator(); it.hasNext();)
                {
                    Point2D.Double point = (Point2D.Double)it.next();
                    AngleRange range = TimedListenerGroup.angleRange(myPosition, point);
                    double startAngle = range.start();
                    double endAngle = range.end();
                    
                    // atan2 angles lie in -PI..PI, so indices run from about -200 to 200 and are
                    // wrapped by the modulo below. Example: a span of -0.1..0.1 rad gives -6.37
                    // and 6.37, which become bins -6..6, stored at 394..399 and 0..6.
                    int startSample = (int)Math.ceil((startAngle / (2 * Math.PI)) * priorities.length);
                    int endSample = (int)Math.floor((endAngle / (2 * Math.PI)) * priorities.length);
                    
                    int deviationLength = endSample - startSample;
                    // The range crosses the +/- PI boundary
                    if(deviationLength < -priorities.length / 2)
                    {
                        deviationLength += priorities.length;
                    }
                    
                    // Nearer points weigh more, so a close enemy's intercepts outweigh a distant
                    // one's.
                    double intensity = 1.0 / myPosition.distance(point);
                    for(int i = 0; i <= deviationLength; i ++)
                    {
                        // Weight peaks at the middle of the span and tapers off: for a 12-bin span
                        // the centre gets intensity/2 and the ends intensity/8.
                        priorities[(i + startSample + priorities.length) % priorities.length] += intensity / (2 + 1.0 * Math.abs(i - deviationLength / 2.0));
                    }
                }
                
                // Because of >=, ties go to the higher index, and if every bin is 0 the last bin,
                // 399, is chosen.
                int bestIndex = 0;
                double bestPriority = 0;
                
                for(int i = 0; i < priorities.length; i ++)
                {
                    if(priorities[i] >= bestPriority)
                    {
                        bestPriority = priorities[i];
                        bestIndex = i;
                    }
                }
    
                // Converts the bin back to an angle in 0..2*PI; normalRelativeAngle below makes
                // bins from negative angles equivalent.
                double absBearing = ((double)bestIndex / priorities.length) * Math.PI * 2;
                double direction = Utils.normalRelativeAngle(absBearing - robot.getGunHeadingRadians());
                robot.setTurnGunRightRadians(direction);
                // Fire tolerance in radians; in a one-on-one it becomes half the width of the
                // target's angleRange, so it changes with distance.
                double fireAngle = 0.025;
                if(target != null && robot.getOthers() == 1) fireAngle = TimedListenerGroup.angleRange(myPosition, target.position).width() / 2;
                // The turn is ordered either way; the shot is ordered only when the remaining turn
                // is within tolerance.
                if(Math.abs(direction) < fireAngle)
                {
                    robot.setFire(power);
                }
            }
        }
        else if(target != null)
        {
            // Keep the gun on the last remaining enemy while it cools down
            if(robot.getOthers() == 1)
            {
                // Absolute bearing to the target minus gun heading, normalised so the gun turns
                // the short way.
                double angle = Utils.normalRelativeAngle(TimedListenerGroup.angleBetween(myPosition, target.position) - robot.getGunHeadingRadians());
                robot.setTurnGunRightRadians(angle);
            }
        }
    }
    
    
    /**
     * Calculates danger zones for all living enemies.
     */
    private void calculateDangerZones(double power)
    {
        // Rebuilt on each aiming pass; onPaint draws whatever the last pass left.
        interceptPoints.clear();
        
        for(Iterator it = enemies.keySet().iterator(); it.hasNext();)
        {
            EnemyState enemy = (EnemyState)enemies.get(it.next());
            // Dead enemies add no points, including those not yet rescanned this round.
            if(!enemy.alive) continue;
            
            
            interceptPoints.addAll(searchPoints(enemy, power));
        }
    }
    
    private List searchPoints(EnemyState enemy, double bulletPower)
    {
        ArrayList returned = new ArrayList();
        
        // Uses the same formulas as the offset-0 point stored in onScannedRobot; both must change
        // together, or lookups compare mismatched features.
        double v0 = enemy.velocity * (1.0/16.0);
        double v1 = enemy.turnRate * inverseTurnRate;
        double v2 = 1.0 / (1.0 + 0.3 * Math.max(enemy.ticksSinceVelocityChange - 0, 0));
        double v3 = 1.0 / (1.0 + 1/120.0 * enemy.escapeDistanceForward);
        double v4 = 1.0 / (1.0 + 1/120.0 * enemy.escapeDistanceReverse);
        double v5 = 5.0 / (1.0 + 1/300.0 * enemy.shotCount);
        
        // Up to 50 stored situations nearest to the present one.
        List nearest = enemy.pointTree.nearestNeighbor(new double[]{v0, v1, v2, v3, v4, v5}, 50, false);
        
        // Robocode bullet speed is 20 - 3 * power, so power 2 gives 14 px per tick.
        double bulletSpeed = Rules.getBulletSpeed(bulletPower);
        
        for(Iterator it = nearest.iterator(); it.hasNext();)
        {
            NeighborResult result = (NeighborResult)it.next();
            
            // Replay starts at the enemy's present position and heading and applies the recorded
            // turn rates and velocities, so only the shape of the past path is reused.
            Point2D.Double lastPoint = new Point2D.Double();
            lastPoint.setLocation(enemy.position);
            double heading = enemy.heading;
            
            // Matches may come from earlier rounds; the segment selects that round's lists.
            int segment = ((Visit)result.value).segment;
            // A visit at tick T has its sample at index T-1, so the first step reads tick T+1.
            int index = (int)((Visit)result.value).time - 1;
            
            int time = 0;
            
            // Stops one short of the list end, so index + time + 1 exists for the next step.
            while(index + time < ((ArrayList)enemy.velocitySamples.get(segment)).size() - 1)
            {
                if(!battlefield.contains(lastPoint)) break;
                
                // Stops at the first tick by which a bullet fired now could cover the distance.
                // Example: at speed 14, a still enemy 300 px away stops at time 21, since 14 x 22
                // = 308.
                if(myPosition.distance(lastPoint) <= bulletSpeed * (time+1)) break;
                
                // Move forward a tick
                time ++;
                // The heading turns first, then the point moves along the new heading by that
                // tick's velocity; a negative velocity moves it backwards.
                heading += ((Double)((ArrayList)enemy.turnRateSamples.get(segment)).get(index + time)).doubleValue();
                lastPoint = TimedListenerGroup.project(lastPoint, heading, ((Double)((ArrayList)enemy.velocitySamples.get(segment)).get(index + time)).doubleValue());
            }
            
            // Keeps the point only if the loop ended because a bullet could reach it; running out
            // of samples or leaving the field discards it. A visit from a segment's latest tick
            // has no later samples and is always dropped.
            if(index + time < ((ArrayList)enemy.velocitySamples.get(segment)).size() - 1 && battlefield.contains(lastPoint))
            {
                returned.add(lastPoint);
            }
        }
        
        return returned;
    }
    
    private EnemyState findClosestEnemy()
    {
        // Returns null when no enemy is alive; on equal distances the first enemy in the map's
        // iteration order wins.
        EnemyState closestEnemy = null;
        double bestEnemyDistance = Double.POSITIVE_INFINITY;
        for(Iterator it = enemies.keySet().iterator(); it.hasNext();)
        {
            EnemyState enemy = (EnemyState)enemies.get(it.next());
            if(!enemy.alive) continue;
            
            double distance = myPosition.distance(enemy.position);
            if (distance < bestEnemyDistance)
            {
                bestEnemyDistance = distance;
                closestEnemy = enemy;
            }
        }
        
        return closestEnemy;
    }
    
    
    
    /**
     * Each box is 36 px square, the same size angleRange assumes for a robot.
     */
    public final void onPaint(Graphics2D g)
    {
        // Draw each enemy's danger zones
        g.setColor(Color.BLUE);
        for(Iterator it = interceptPoints.iterator(); it.hasNext();)
        {
            Point2D.Double p = (Point2D.Double)it.next();
            g.drawRect((int)p.x - 18, (int)p.y - 18, 36, 36);
        }
    }

    /**
     * This gun does not use bullet results.
     */
    public final void onBulletHit(BulletHitEvent event)
    {
    }
    
    public final void onBulletMissed(BulletMissedEvent event)
    {
    }
    
    public final void onBulletHitBullet(BulletHitBulletEvent event)
    {
    }
    
    public final void onHitByBullet(HitByBulletEvent event)
    {
        
    }

    /**
     * The shot counts against whichever enemy is closest when the event arrives.
     */
    public final void onBulletFired(BulletEvent bulletEvent)
    {
        EnemyState enemy = findClosestEnemy();
        
        // Counts shots in a one-on-one. The count feeds the sixth feature.
        if(enemy != null && robot.getOthers() == 1)
        {
            enemy.shotCount ++;
        }
    }

    /**
     * Nothing is done per tick; aiming happens in execute.
     */
    public final void onTick(TickEvent tickEvent)
    {
        
    }

    public final void onMessageReceived(MessageEvent event)
    {
        
    }

    public final void onBattleEnded(BattleEndedEvent event)
    {
        
    }

    public final void onWin(WinEvent event)
    {
        
    }

    public final void onCustomEvent(CustomEvent event)
    {
        
    }

    public final void onHitWall(HitWallEvent event)
    {
        
    }

    public final void onHitRobot(HitRobotEvent event)
    {
        
    }

    /**
     * Own death needs no handling here; onRoundStart resets enemy motion state for the next round.
     */
    public final void onDeath(DeathEvent event)
    {
        
    }
}
