package cb.mega.gunnery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

class MegaBotBattleTest
{
    private BattleResults[] results;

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
}
