package cb.mega.gunnery;

/**
 * One point found by KdTree.nearestNeighbor.
 */
final class NeighborResult
{
    /**
     * The object stored with the point
     */
    Object value;
    
    /**
     * The Euclidean distance from the point to the query
     */
    double distance;
    
    NeighborResult(Object val, double dist)
    {
        value = val;
        distance = dist;
    }
}
