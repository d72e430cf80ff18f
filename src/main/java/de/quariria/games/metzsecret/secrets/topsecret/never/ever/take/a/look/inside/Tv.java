/*
 * A TV entity that moves right to left at a given speed once built. It records whether it was
 * marked and whether that mark was correct, which depends on whether it was set as bad. Marking
 * also swaps its bitmap for a correct or wrong marker.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.graphics.Bitmap;

public class Tv extends Entity
{
    /**
     * correct starts true, so an unmarked TV counts as correct until mark compares it against bad.
     */
    private boolean marked, correct, bad;

    public Tv(int x, int y, int width, int height, Bitmap bitmap, float speed)
    {
        super(x, y, width, height, bitmap);

        // Make movable. Must be after super().
        movable = new FloatRightToLeft(this, speed);

        marked = false;
        correct = true;
        bad = false;

        // Movement begins as soon as the TV is constructed.
        movable.start();
    }

    public boolean isBad()
    {
        return bad;
    }

    public boolean isCorrect()
    {
        return correct;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public void mark()
    {
        marked = true;

        // Marking is correct only for bad TVs; show the matching marker bitmap
        correct = bad;
        bmp = correct ? BitmapHandler.getBitmap(BitmapCatalogue.TV_CORRECT) : BitmapHandler.getBitmap(BitmapCatalogue.TV_WRONG);
    }

    /**
     * Changing this after mark leaves correct and the bitmap as they were when the TV was marked.
     */
    public void setBad(boolean bad)
    {
        this.bad = bad;
    }
}
