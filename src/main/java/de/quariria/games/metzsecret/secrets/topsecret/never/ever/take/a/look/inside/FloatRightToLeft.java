/*
 * A Movable that shifts its entity's rectangle left by a fixed speed times the elapsed time,
 * keeping its size; it only moves between start and stop.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.graphics.Rect;

public class FloatRightToLeft implements Movable
{
    private Entity entity;
    private float speed;
    private float vx = 0;

    public FloatRightToLeft(Entity entity, float speed)
    {
        this.entity = entity;
        // The speed is forced non-positive, so 5 and -5 both give -5.
        this.speed = speed > 0 ? speed * -1 : speed;
    }

    @Override
    public void move(float s)
    {
        if(s < 0)
        {
            return;
        }

        final Rect targetRect = entity.rect;
        // E.g. vx -400 and s 0.016 give -6.4, which the cast truncates toward zero to -6 pixels.
        int newLeft = targetRect.left + (int) (vx * s);
        int newRight = newLeft + targetRect.width();
        // Top plus height keeps the height unchanged, since only the left edge moves.
        int newBottom = targetRect.top + targetRect.height();

        targetRect.set(newLeft, targetRect.top, newRight, newBottom);
    }

    @Override
    public void start()
    {
        vx = speed;
    }

    @Override
    public void stop()
    {
        vx = 0;
    }
}
