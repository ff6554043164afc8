/*
 * Checks KdTree against a brute-force search and at its two limits, capacity and non-finite
 * coordinates. Each point is stored with itself or its insertion index as its value, so results
 * are compared through NeighborResult.value.
 */
package cb.mega.gunnery;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class KdTreeTest
{
    private static List<Object> values(List<?> results)
    {
        List<Object> values = new ArrayList<>();
        for(Object result : results) values.add(((NeighborResult)result).value);
        return values;
    }

    @Test
    void findsTheTrueNearestPoints()
    {
        Random random = new Random(1);
        // A capacity above the 3000 points added means no point is dropped, so the brute-force
        // list is the full answer.
        KdTree tree = new KdTree(6, 10000);
        List<double[]> points = new ArrayList<>();
        for(int i = 0; i < 3000; i ++)
        {
            double[] point = new double[6];
            for(int d = 0; d < 6; d ++) point[d] = random.nextGaussian();
            points.add(point);
            // The array is its own value, so the list comparison below matches the very same
            // arrays by identity.
            tree.addPoint(point, point);
        }

        for(int q = 0; q < 20; q ++)
        {
            double[] query = new double[6];
            for(int d = 0; d < 6; d ++) query[d] = random.nextGaussian();

            List<double[]> expected = new ArrayList<>(points);
            expected.sort(Comparator.comparingDouble(p -> distance(p, query)));
            expected = expected.subList(0, 50);

            assertEquals(expected, values(tree.nearestNeighbor(query, 50, true)));
            // Unsorted results come in any order, so only their set is compared.
            assertEquals(new HashSet<>(expected), new HashSet<>(values(tree.nearestNeighbor(query, 50, false))));
        }
    }

    private static double distance(double[] a, double[] b)
    {
        double sum = 0;
        for(int d = 0; d < a.length; d ++) sum += (a[d] - b[d]) * (a[d] - b[d]);
        return Math.sqrt(sum);
    }

    @Test
    void dropsTheOldestPointsPastItsCapacity()
    {
        KdTree tree = new KdTree(2, 100);
        // The points are all distinct; 250 added past a capacity of 100 leaves insertion indices
        // 150 to 249.
        for(int i = 0; i < 250; i ++) tree.addPoint(new double[]{i % 7, i / 7}, i);

        // A count above the stored total returns every point still held.
        HashSet<Object> kept = new HashSet<>(values(tree.nearestNeighbor(new double[]{0, 0}, 1000, false)));
        HashSet<Object> newest = new HashSet<>();
        for(int i = 150; i < 250; i ++) newest.add(i);
        assertEquals(newest, kept);
    }

    @Test
    void nanPointsNeitherThrowNorCrowdOutTheNearest()
    {
        KdTree tree = new KdTree(2, 100);
        for(int i = 0; i < 20; i ++) tree.addPoint(new double[]{Double.NaN, Double.POSITIVE_INFINITY}, "nan");
        for(int i = 0; i < 20; i ++) tree.addPoint(new double[]{i, 0}, i);

        // Distances to the NaN points are NaN, which FARTHEST_FIRST ranks farthest, so they are
        // polled first and the finite points at distances 0, 1 and 2 win.
        assertEquals(List.of(0, 1, 2), values(tree.nearestNeighbor(new double[]{0, 0}, 3, true)));
        // A NaN query gives every distance as NaN, yet the queue still fills to the count because
        // it adds freely while under it.
        assertEquals(3, tree.nearestNeighbor(new double[]{Double.NaN, 0}, 3, false).size());
    }
}
