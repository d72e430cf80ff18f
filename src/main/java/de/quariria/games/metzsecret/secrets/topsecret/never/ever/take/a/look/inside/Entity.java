/*
 * A drawable game object: a pixel rectangle with its bitmap stretched into it, plus an optional
 * Movable. update forwards the elapsed time to the Movable, and with none set it does nothing.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Entity
{
    protected Movable movable;
    public Bitmap bmp;
    public Rect rect;

    public Entity(int x, int y, int width, int height, Bitmap bitmap)
    {
        // Rect takes right and bottom edges, so width and height are added to x and y.
        rect = new Rect(x, y, x + width, y + height);
        bmp = bitmap;
    }

    public void update(float s)
    {
        if(movable != null)
        {
            movable.move(s);
        }
    }
}
