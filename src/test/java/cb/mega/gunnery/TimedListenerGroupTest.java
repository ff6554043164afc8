/*
 * Checks TimedListenerGroup's dispatch and its geometry helpers. Every RobotListener method is
 * invoked on the group by reflection, with recording proxies as listeners, so each call must reach
 * them in the order they were added, once each, and stop once they are removed. The helpers use
 * Robocode angles, 0 along +y and growing clockwise.
 */
package cb.mega.gunnery;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimedListenerGroupTest
{
    private final List<String> calls = new ArrayList<>();

    /**
     * Records each call as "name.method"; returning null fits because every RobotListener method
     * is void.
     */
    private RobotListener recorder(String name)
    {
        return (RobotListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{RobotListener.class},
            (proxy, method, args) ->
            {
                // The group keys its maps by listener
                if(method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if(method.getName().equals("equals")) return proxy == args[0];
                calls.add(name + "." + method.getName());
                return null;
            });
    }

    private void dispatchAll(TimedListenerGroup group, List<String> expected) throws Exception
    {
        for(Method method : RobotListener.class.getMethods())
        {
            calls.clear();
            // Events are passed as null; onRoundStart takes a primitive int, which reflection
            // cannot fill with null, so it gets 0.
            Object[] args = new Object[method.getParameterCount()];
            if(method.getName().equals("onRoundStart")) args[0] = 0;
            // Invoking an interface Method on the group works only because the group implements
            // RobotListener.
            method.invoke(group, args);

            List<String> names = new ArrayList<>();
            for(String name : expected) names.add(name + "." + method.getName());
            assertEquals(names, calls);
        }
    }

    @Test
    void everyEventReachesTheListenersInOrderUntilRemoved() throws Exception
    {
        TimedListenerGroup group = new TimedListenerGroup();
        RobotListener first = recorder("first");
        RobotListener second = recorder("second");
        group.addListener(first);
        group.addListener(second);
        // Adding a listener a second time leaves the expected order and count of calls unchanged.
        group.addListener(first);
        dispatchAll(group, List.of("first", "second"));

        group.removeListener(first);
        dispatchAll(group, List.of("second"));
        assertFalse(group.isIdle());

        group.removeListener(second);
        dispatchAll(group, List.of());
        assertTrue(group.isIdle());
    }

    @Test
    void projectAndAngleBetweenUndoEachOther()
    {
        Point2D.Double origin = new Point2D.Double(100, 100);
        Point2D.Double east = TimedListenerGroup.project(origin, Math.PI / 2, 50);
        assertEquals(150, east.x, 1e-9);
        assertEquals(100, east.y, 1e-9);
        assertEquals(Math.PI / 2, TimedListenerGroup.angleBetween(origin, east), 1e-9);
        // A point straight up the y axis is at angle 0.
        assertEquals(0, TimedListenerGroup.angleBetween(origin, new Point2D.Double(100, 110)), 1e-9);
        // An angle of -2.0 comes back as -2.0, not as its positive equivalent.
        assertEquals(-2.0, TimedListenerGroup.angleBetween(origin, TimedListenerGroup.project(origin, -2.0, 80)), 1e-9);
    }

    @Test
    void angleRangeOfARobotDueSouthIsAsWideAsOneDueNorth()
    {
        Point2D.Double viewer = new Point2D.Double(400, 300);
        AngleRange north = TimedListenerGroup.angleRange(viewer, new Point2D.Double(400, 400));
        AngleRange south = TimedListenerGroup.angleRange(viewer, new Point2D.Double(400, 200));

        double expected = 2 * Math.atan(18.0 / 82.0);
        assertEquals(expected, north.width(), 1e-9);
        // Due north the span straddles 0, so it starts below 0 and ends above it.
        assertTrue(north.start() < 0 && north.end() > 0);
        // Due south the span crosses the -PI/PI line, so start is numerically above end
        assertTrue(south.start() > south.end());
        assertEquals(expected, south.width(), 1e-9);
    }
}
