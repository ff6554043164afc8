package cb.mega.gunnery;

import java.awt.Graphics2D;

import robocode.BattleEndedEvent;
import robocode.Bullet;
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
import robocode.TeamRobot;
import robocode.WinEvent;

/**
 * The robot that Robocode starts. It hands every event to a group of listeners, the
 * DangerGun among them, and keeps its radar spinning so that every enemy is scanned.
 */
public class MegaBot extends TeamRobot
{
    /**
     * Kept for the whole battle, since Robocode makes a new robot object every round. The first
     * round's run adds the DangerGun, which keeps driving that round's robot object. The first
     * StatusEvent arrives before run.
     */
    private static TimedListenerGroup group = new TimedListenerGroup();
    
    /**
     * This robot's energy from the latest StatusEvent
     */
    private static double energy;
    
    public void run()
    {
        if(group.isIdle())
        {
            group.addListener(new DangerGun(this));
        }
        group.onRoundStart(getRoundNum());
        
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        
        while(true)
        {
            group.onTick(new TickEvent(getTime()));
            group.execute();
            execute();
        }
    }
    
    /**
     * A tenth of the energy, at most Rules.MAX_BULLET_POWER, and 0 without energy.
     */
    public static double chooseFirePower()
    {
        return Math.min(energy / 10, Rules.MAX_BULLET_POWER);
    }
    
    /**
     * Hands an onBulletFired to the group when the bullet really leaves the gun.
     */
    public void setFire(double power)
    {
        Bullet bullet = setFireBullet(power);
        if(bullet != null)
        {
            group.onBulletFired(new BulletEvent(bullet));
        }
    }
    
    public void onStatus(StatusEvent event)
    {
        energy = event.getStatus().getEnergy();
        group.onStatus(event);
    }
    
    public void onScannedRobot(ScannedRobotEvent event)
    {
        group.onScannedRobot(event);
    }
    
    public void onRobotDeath(RobotDeathEvent event)
    {
        group.onRobotDeath(event);
    }
    
    public void onBulletHit(BulletHitEvent event)
    {
        group.onBulletHit(event);
    }
    
    public void onBulletMissed(BulletMissedEvent event)
    {
        group.onBulletMissed(event);
    }
    
    public void onBulletHitBullet(BulletHitBulletEvent event)
    {
        group.onBulletHitBullet(event);
    }
    
    public void onHitByBullet(HitByBulletEvent event)
    {
        group.onHitByBullet(event);
    }
    
    public void onHitWall(HitWallEvent event)
    {
        group.onHitWall(event);
    }
    
    public void onHitRobot(HitRobotEvent event)
    {
        group.onHitRobot(event);
    }
    
    public void onWin(WinEvent event)
    {
        group.onWin(event);
    }
    
    public void onDeath(DeathEvent event)
    {
        group.onDeath(event);
    }
    
    public void onBattleEnded(BattleEndedEvent event)
    {
        group.onBattleEnded(event);
    }
    
    public void onCustomEvent(CustomEvent event)
    {
        group.onCustomEvent(event);
    }
    
    public void onMessageReceived(MessageEvent event)
    {
        group.onMessageReceived(event);
    }
    
    public void onPaint(Graphics2D g)
    {
        group.onPaint(g);
    }
}
