package cb.mega.gunnery;

import robocode.Bullet;

/**
 * Raised by MegaBot when a bullet leaves its gun.
 */
final class BulletEvent
{
    /**
     * The bullet that was fired
     */
    Bullet bullet;
    
    BulletEvent(Bullet bul)
    {
        bullet = bul;
    }
}
