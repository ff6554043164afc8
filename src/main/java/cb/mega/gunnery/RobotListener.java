package cb.mega.gunnery;

import java.awt.Graphics2D;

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
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.WinEvent;

/**
 * A part of the robot that MegaBot hands every Robocode event to, through a
 * TimedListenerGroup, and that acts once per tick in execute.
 */
public interface RobotListener
{
    public void onWin(WinEvent event);

    public void onStatus(StatusEvent event);

    public void onCustomEvent(CustomEvent event);

    public void onMessageReceived(MessageEvent event);

    public void onRobotDeath(RobotDeathEvent event);

    public void onBulletMissed(BulletMissedEvent event);

    public void onBulletHitBullet(BulletHitBulletEvent event);

    public void onBulletHit(BulletHitEvent event);

    public void onHitByBullet(HitByBulletEvent event);

    public void onHitWall(HitWallEvent event);

    public void onHitRobot(HitRobotEvent event);

    public void onScannedRobot(ScannedRobotEvent event);

    /**
     * Draws on the battlefield; called only while painting is on for the robot.
     */
    public void onPaint(Graphics2D g);

    public void onDeath(DeathEvent event);

    public void onBattleEnded(BattleEndedEvent event);

    /**
     * Called when a bullet leaves the robot's gun.
     */
    public void onBulletFired(BulletEvent bulletEvent);

    /**
     * Called once a tick, before execute.
     */
    public void onTick(TickEvent tickEvent);

    /**
     * Called at the start of every round, before its first tick, with the round number from 0.
     */
    public void onRoundStart(int roundNumber);

    /**
     * Sets this tick's actions on the robot.
     */
    public void execute();
}
