/*
 * Draws the static backdrop behind the game surface: a wall, a QA worker figure and a conveyor,
 * laid out on a 16 by 9 grid of the view's measured size. Each measure pass recomputes the grid
 * cell size, rescales and recaches the three bitmaps in BitmapHandler and rebuilds the entity
 * list. onDraw then stretches each bitmap into its rectangle in list order. It relies on
 * BitmapHandler.init having run before the first measure.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.quariria.games.metzsecret.R;

import java.util.ArrayList;
import java.util.List;

public class GameBackgroundView extends View
{
    private final Paint backgroundPaint;
    private List<Entity> entities;

    public GameBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        entities = new ArrayList<Entity>();
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
    }

    private void loadConveyor(int xFactor, int yFactor)
    {
        // E.g. a 1600x900 view gives 100x100 cells, so the conveyor is 1560x400 at (20, 450).
        int conveyorWidth = (int) (15.6 * xFactor);
        int conveyorHeight = 4 * yFactor;
        BitmapHandler.addBitmap(BitmapCatalogue.CONVEYOR, R.drawable.conveyor, conveyorWidth, conveyorHeight);
        Entity conveyor = new Entity((int) (xFactor * 0.2), (int) (yFactor * 4.5), conveyorWidth, conveyorHeight, BitmapHandler.getBitmap(BitmapCatalogue.CONVEYOR));

        entities.add(conveyor);
    }

    private void loadQaWorker(int xFactor, int yFactor)
    {
        // With 100-pixel cells the worker is 200x400 at (1200, 120).
        int qaWorkerWidth = 2 * xFactor;
        int qaWorkerHeight = 4 * yFactor;
        BitmapHandler.addBitmap(BitmapCatalogue.QA_WORKER, R.drawable.qa_worker, qaWorkerWidth, qaWorkerHeight);
        Entity qaWorker = new Entity(12 * xFactor, (int) (1.2 * yFactor), qaWorkerWidth, qaWorkerHeight, BitmapHandler.getBitmap(BitmapCatalogue.QA_WORKER));

        entities.add(qaWorker);
    }

    private void loadWall(int xFactor, int yFactor)
    {
        // The wall spans all 16 cells of width from the top-left corner, e.g. 1600x620 with
        // 100-pixel cells.
        int wallWidth = 16 * xFactor;
        int wallHeight = (int) (6.2 * yFactor);
        BitmapHandler.addBitmap(BitmapCatalogue.WALL, R.drawable.wall, wallWidth, wallHeight);
        Entity wall = new Entity(0, 0, wallWidth, wallHeight, BitmapHandler.getBitmap(BitmapCatalogue.WALL));

        entities.add(wall);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for(Entity entity : entities)
        {
            // A null source rect draws the whole bitmap scaled into entity.rect.
            canvas.drawBitmap(entity.bmp, null, entity.rect, backgroundPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size just measured; getWidth and getHeight would give the last layout's, 0 at first.
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        // Integer division drops the remainder, so a 1610-pixel width still gives 100-pixel cells
        // and a 1600-pixel wall.
        int xFactor = viewWidth / 16;
        int yFactor = viewHeight / 9;

        // Measure runs several times, so the last pass's entities are replaced. Added in draw order,
        // so the wall is at the back and the conveyor on top.
        entities.clear();
        loadWall(xFactor, yFactor);
        loadQaWorker(xFactor, yFactor);
        loadConveyor(xFactor, yFactor);
    }
}
