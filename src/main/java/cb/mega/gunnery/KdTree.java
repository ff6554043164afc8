package cb.mega.gunnery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A k-d tree of points of a fixed length, each stored with a value. Leaves hold the points and
 * split in two at the middle of their widest coordinate once they hold more than BUCKET_SIZE.
 * Past the capacity, the oldest point is removed.
 */
final class KdTree
{
    /**
     * The most points a leaf holds before it splits
     */
    private static final int BUCKET_SIZE = 16;
    
    /**
     * Orders results farthest first, so the head of a queue is the one to drop. NaN counts as
     * the farthest.
     */
    private static final Comparator FARTHEST_FIRST = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return Double.compare(((NeighborResult)b).distance, ((NeighborResult)a).distance);
        }
    };
    
    /**
     * The length of every point
     */
    private int dimensions;
    
    /**
     * The most points the tree holds
     */
    private int capacity;
    
    /**
     * The stored points, oldest first
     */
    private LinkedList history;
    
    private Node root;
    
    KdTree(int dims, int cap)
    {
        dimensions = dims;
        capacity = cap;
        history = new LinkedList();
        root = new Node();
    }
    
    void addPoint(double[] point, Object value)
    {
        Node leaf = findLeaf(point);
        leaf.points.add(point);
        leaf.values.add(value);
        history.addLast(point);
        
        if(leaf.points.size() > BUCKET_SIZE)
        {
            leaf.split(dimensions);
        }
        
        if(history.size() > capacity)
        {
            // A point always descends to the same leaf, and arrays are found by identity.
            double[] oldest = (double[])history.removeFirst();
            Node oldestLeaf = findLeaf(oldest);
            int index = oldestLeaf.points.indexOf(oldest);
            oldestLeaf.points.remove(index);
            oldestLeaf.values.remove(index);
        }
    }
    
    /**
     * Returns up to count stored points nearest to point, nearest first if sorted is true and
     * in any order otherwise.
     */
    List nearestNeighbor(double[] point, int count, boolean sorted)
    {
        PriorityQueue found = new PriorityQueue(count + 1, FARTHEST_FIRST);
        search(root, point, count, found);
        
        ArrayList results = new ArrayList(found);
        if(sorted)
        {
            Collections.sort(results, Collections.reverseOrder(FARTHEST_FIRST));
        }
        return results;
    }
    
    private Node findLeaf(double[] point)
    {
        Node node = root;
        while(node.points == null)
        {
            node = point[node.splitDimension] > node.splitValue ? node.right : node.left;
        }
        return node;
    }
    
    /**
     * Visits the side of each split that holds the query first, and the other side only while
     * it could hold a point nearer than the farthest one found.
     */
    private void search(Node node, double[] point, int count, PriorityQueue found)
    {
        if(node.points != null)
        {
            for(int i = 0; i < node.points.size(); i ++)
            {
                double[] stored = (double[])node.points.get(i);
                double sum = 0;
                for(int d = 0; d < dimensions; d ++)
                {
                    sum += (point[d] - stored[d]) * (point[d] - stored[d]);
                }
                double distance = Math.sqrt(sum);
                
                if(found.size() < count)
                {
                    found.add(new NeighborResult(node.values.get(i), distance));
                }
                else if(Double.compare(distance, ((NeighborResult)found.peek()).distance) < 0)
                {
                    found.poll();
                    found.add(new NeighborResult(node.values.get(i), distance));
                }
            }
            return;
        }
        
        double offset = point[node.splitDimension] - node.splitValue;
        search(offset > 0 ? node.right : node.left, point, count, found);
        
        if(found.size() < count || Double.compare(Math.abs(offset), ((NeighborResult)found.peek()).distance) < 0)
        {
            search(offset > 0 ? node.left : node.right, point, count, found);
        }
    }
    
    private static final class Node
    {
        /**
         * The points of a leaf, and null once it has split
         */
        ArrayList points = new ArrayList();
        
        /**
         * The values stored with the points, at the same indices
         */
        ArrayList values = new ArrayList();
        
        int splitDimension;
        
        /**
         * Points above this value go right, the rest (NaN included) go left
         */
        double splitValue;
        
        Node left;
        Node right;
        
        /**
         * Splits at the middle of the widest spread of finite coordinates. A leaf whose points
         * all have the same finite coordinates stays a leaf.
         */
        void split(int dimensions)
        {
            double widest = 0;
            for(int d = 0; d < dimensions; d ++)
            {
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                for(int i = 0; i < points.size(); i ++)
                {
                    double v = ((double[])points.get(i))[d];
                    if(Double.isNaN(v) || Double.isInfinite(v)) continue;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                if(max - min > widest)
                {
                    widest = max - min;
                    splitDimension = d;
                    splitValue = min + (max - min) / 2;
                }
            }
            if(widest == 0) return;
            
            left = new Node();
            right = new Node();
            for(int i = 0; i < points.size(); i ++)
            {
                double[] point = (double[])points.get(i);
                Node side = point[splitDimension] > splitValue ? right : left;
                side.points.add(point);
                side.values.add(values.get(i));
            }
            points = null;
            values = null;
        }
    }
}
