/*
 * Marks a touched TV, and leaves an already marked TV as it is, so a second touch changes nothing.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

public class GameInput implements GameView.OnGameObjectTouchListener
{
    @Override
    public void onTvTouched(Tv touchedTv)
    {
        if(touchedTv.isMarked())
        {
            return;
        }

        touchedTv.mark();
    }
}
