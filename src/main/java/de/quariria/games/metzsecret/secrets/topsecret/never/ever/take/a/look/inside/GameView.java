/*
 * A transparent SurfaceView above the window, into which the loop thread draws every GameObjects
 * entity each frame, turning finger-down touches on a TV into callbacks. Game supplies the objects
 * and the touch listener. The created listener tells the owner when the surface exists, which
 * render needs for lockCanvas. render clears the whole surface first, so only the entities show
 * over what lies behind.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class GameView extends SurfaceView
{
    public interface OnGameViewCreatedListener
    {
        void onGameViewCreated();
    }

    public interface OnGameObjectTouchListener
    {
        void onTvTouched(Tv touchedTv);
    }

    private GameObjects gameObjects;
    private OnGameViewCreatedListener viewCreatedListener;
    private OnGameObjectTouchListener gameObjectTouchListener;
    private Paint defaultPaint;

    public GameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Puts the surface above its window, so its cleared pixels let the background view show
        // through.
        setZOrderOnTop(true);
        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFilterBitmap(true);
        SurfaceHolder holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
            {

            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder)
            {
                // Fires on each creation of the surface, so an owner may be told more than once.
                if(viewCreatedListener != null)
                {
                    viewCreatedListener.onGameViewCreated();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder)
            {

            }
        });
    }

    /**
     * Handles touch events.
     * @param event MotionEvent passed from Android system
     * @return true if a TV was touched, otherwise the result of the default handling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();


        // Only ACTION_DOWN is handled. TVs are tested in list order and the first hit is reported,
        // so where TVs overlap the earlier one gets the touch.
        if (action == MotionEvent.ACTION_DOWN)
        {
            List<Tv> tvs = gameObjects.getTvs();
            for(int t = 0; t < tvs.size(); ++t)
            {
                Tv tv = tvs.get(t);
                // With no listener set, hits are not reported and the event falls through to the
                // default handling.
                if(tv.rect.contains(x,y) && gameObjectTouchListener != null)
                {
                    gameObjectTouchListener.onTvTouched(tv);
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public synchronized void render()
    {
        SurfaceHolder surfaceHolder = getHolder();
        // The TRANSPARENT format plus the CLEAR fill below erase the previous frame to full
        // transparency.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        Canvas canvas = surfaceHolder.lockCanvas(null);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        List<Entity> entities = gameObjects.getEntities();
        Rect r;
        Bitmap bmp;

        // The Handler thread spawns and resets TVs under the lock of gameObjects.
        synchronized(gameObjects)
        {
            for(int i = 0; i < entities.size(); ++i)
            {
                Entity entity = entities.get(i);
                bmp = entity.bmp;
                r = entity.rect;
                // getBitmap gives null before BitmapHandler.init or for a key never added, and
                // such entities show as a filled rectangle in the paint's default color.
                if(bmp == null)
                {
                    canvas.drawRect(r, defaultPaint);
                    continue;
                }

                canvas.drawBitmap(bmp, null, r, defaultPaint);
            }
        }

        // Posting the canvas shows the frame and releases the surface taken by lockCanvas.
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    public void setGameObjects(GameObjects objects)
    {
        gameObjects = objects;
    }

    public void setOnGameObjectTouchedListener(OnGameObjectTouchListener listener)
    {
        gameObjectTouchListener = listener;
    }

    public void setOnGameViewCreatedListener(OnGameViewCreatedListener listener)
    {
        viewCreatedListener = listener;
    }
}
