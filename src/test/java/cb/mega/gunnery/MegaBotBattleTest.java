package cb.mega.gunnery;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.sf.robocode.security.HiddenAccess;
import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

class MegaBotBattleTest
{
    private BattleResults[] results;
    private double gunTurn;

    @Test
    void megaBotHitsSampleRobots()
    {
        // The robots come from ROBOTPATH, target/classes, as in the README's battle (pom.xml)
        File home = new File("target/robocode");
        home.mkdirs();
        RobocodeEngine engine = new RobocodeEngine(home);
        engine.addBattleListener(new BattleAdaptor()
        {
            public void onBattleCompleted(BattleCompletedEvent event)
            {
                results = event.getSortedResults();
            }
        });
        engine.runBattle(new BattleSpecification(2, new BattlefieldSpecification(800, 600),
            engine.getLocalRepository("cb.mega.gunnery.MegaBot*,sample.SpinBot,sample.Walls")), true);
        engine.close();

        assertEquals(3, results.length);
        BattleResults megaBot = null;
        for(BattleResults result : results)
        {
            if(result.getTeamLeaderName().startsWith("cb.mega.gunnery.MegaBot")) megaBot = result;
        }
        assertTrue(megaBot.getBulletDamage() > 0);
    }

    @Test
    void gunAimsWhereARepeatedMovementLeads()
    {
        MegaBot robot = new MegaBot()
        {
            public double getBattleFieldWidth() { return 800; }
            public double getBattleFieldHeight() { return 600; }
            public boolean isTeammate(String name) { return false; }
            public double getGunHeat() { return 0; }
            public int getOthers() { return 1; }
            public double getGunHeadingRadians() { return 0; }
            public void setTurnGunRightRadians(double radians) { gunTurn = radians; }
            public void setFire(double power) { }
        };
        DangerGun gun = new DangerGun(robot);
        gun.onRoundStart(0);
        HiddenAccess.init();

        // The enemy east of the robot goes north 12 ticks, stops 4, goes south 12 and stops 4.
        double[] cycle = new double[32];
        Arrays.fill(cycle, 0, 12, 8);
        Arrays.fill(cycle, 16, 28, -8);
        // Scanned every tick of 55 cycles, more matching past ticks than the gun looks up, and up
        // to its first tick stopped after going north
        int now = 55 * cycle.length + 13;
        Point2D.Double me = new Point2D.Double(400, 300);
        Point2D.Double enemy = new Point2D.Double(500, 200);
        for(int tick = 1; tick <= now; tick ++)
        {
            enemy.y += cycle[(tick - 1) % cycle.length];
            StatusEvent status = new StatusEvent(HiddenAccess.createStatus(100, me.x, me.y, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, tick));
            // The robot keeps the energy that sets the fire power
            robot.onStatus(status);
            gun.onStatus(status);
            gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, TimedListenerGroup.angleBetween(me, enemy),
                me.distance(enemy), 0, cycle[(tick - 1) % cycle.length], false));
        }
        gun.execute();

        // Where the enemy will be when a power 3 bullet fired now can reach it
        int ticks = 0;
        while(me.distance(enemy) > 11 * (ticks + 1))
        {
            ticks ++;
            enemy.y += cycle[(now - 1 + ticks) % cycle.length];
        }
        assertEquals(TimedListenerGroup.angleBetween(me, enemy), gunTurn, 0.02);
    }
}
