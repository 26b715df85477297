// Stand-in for the host: a living entity's walk cycle (position and speed, smoothed per tick).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) { this.speed = speed; }

    public void m_267566_(float target, float rate) {
        this.speedOld = speed;
        this.speed += (Math.min(target, 1.0F) - speed) * rate;
        this.position += speed;
    }

    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }

    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
}
