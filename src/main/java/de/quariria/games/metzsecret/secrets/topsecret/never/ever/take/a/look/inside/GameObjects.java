/*
 * Holds the level state: the entities drawn each frame, the TVs among them, the level number,
 * points and spawn counts. The loop thread calls update, which moves every entity and posts spawn
 * and level-end tasks to a Handler, so those tasks run on the thread whose Looper the Handler was
 * built on. nextLevel resets the TVs and schedules the first spawn, and later spawns follow once
 * the newest TV has moved left to column 11. After maxTvs spawns, once the last TV leaves past the
 * left edge, the level's score picks the cleared or the game-over listener. setLevelBounds must
 * run first, so that the grid size and TV bitmaps exist.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.graphics.Bitmap;
import android.os.Handler;

import de.quariria.games.metzsecret.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameObjects
{
    public interface OnLevelClearedListener
    {
        void onLevelCleared();
    }

    public interface OnGameOverListener
    {
        void onGameOver();
    }

    /**
     * Spawns one TV and counts it, on the Handler's thread.
     */
    private class SpawnRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // update can post this several times before it runs, so only a post whose trigger
            // still holds spawns: the level's first TV, or one once the newest reached column 11.
            if(tvsSpawned >= maxTvs || tvsSpawned > 0 && lastSpawnedTv.rect.left > xDensityFactor * 11)
            {
                return;
            }

            spawnTv();
            ++tvsSpawned;
        }
    }

    /**
     * Ends the level by scoring its TVs; clearing lastSpawnedTv also stops update from posting
     * more spawn or level-end tasks.
     */
    private class LevelFinishedRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // update can post this several times before it runs; only the first ends the level.
            if(lastSpawnedTv == null)
            {
                return;
            }

            lastSpawnedTv = null;
            int result = getLevelResult();
            // A score of zero or more clears the level and is added to points, e.g. 4 correct, 1
            // wrong and 0 missed give 8 - 3 = 5. A negative score ends the game and adds nothing.
            if(result >= 0)
            {
                if(levelClearedListener != null)
                {
                    levelClearedListener.onLevelCleared();
                }

                points += result;
            }
            else if(gameOverListener != null)
            {
                gameOverListener.onGameOver();
            }
        }
    }

    /**
     * A level allows INIT_MAX_TVS plus 2 for each earlier level: 6 TVs in level 1, 8 in level 2.
     */
    private static final int INIT_MAX_TVS = 6;
    private static final float SPEED_FACTOR = 1.0f;
    private static final float SPEED_OFFSET = 4.0f;
    /**
     * entities holds everything rendered, and tvs the TVs among them, so resetTvs can take exactly
     * the TVs out of entities.
     */
    private List<Entity> entities;
    private List<Tv> tvs;
    private Random rnd;
    private Handler handler;
    private Runnable spawnRunnable;
    private Runnable levelFinishedRunnable;
    private OnLevelClearedListener levelClearedListener;
    private OnGameOverListener gameOverListener;
    /**
     * Pixel size of one cell of the 16 by 9 grid, set by setLevelBounds.
     */
    private int xDensityFactor;
    private int yDensityFactor;
    private int level;
    private int points;
    private int tvsSpawned;
    private int maxTvs;
    /**
     * Newest TV; null until the first spawn and again after a level ends, and while null update
     * only moves entities.
     */
    private Tv lastSpawnedTv;

    public GameObjects()
    {
        entities = new ArrayList<>();
        tvs = new ArrayList<>();
        rnd = new Random();
        // A no-argument Handler binds to the Looper of the constructing thread, where spawns and
        // level ends then run.
        handler = new Handler();

        spawnRunnable = new SpawnRunnable();
        levelFinishedRunnable = new LevelFinishedRunnable();

        level = 0;
        tvsSpawned = 0;
        maxTvs = INIT_MAX_TVS;
    }

    private void loadBitmaps()
    {
        // TVs take 4 by 3 cells, e.g. 400x300 with 100-pixel cells, and all nine TV bitmaps are
        // cached at that size.
        int tvWidth = xDensityFactor * 4;
        int tvHeight = yDensityFactor * 3;
        BitmapHandler.addBitmap(BitmapCatalogue.TV_GOOD, R.drawable.tv_good, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_CORRECT, R.drawable.tv_correct, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_WRONG, R.drawable.tv_wrong, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_1, R.drawable.tv_bad_1, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_2, R.drawable.tv_bad_2, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_3, R.drawable.tv_bad_3, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_4, R.drawable.tv_bad_4, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_5, R.drawable.tv_bad_5, tvWidth, tvHeight);
        BitmapHandler.addBitmap(BitmapCatalogue.TV_BAD_6, R.drawable.tv_bad_6, tvWidth, tvHeight);
    }

    private synchronized void resetTvs()
    {
        // Runs under the lock that render and updateEntities also take, so no frame sees a
        // half-cleared list.
        tvsSpawned = 0;
        entities.removeAll(tvs);
        tvs.clear();
    }

    private synchronized void spawnTv()
    {
        // Good and bad TVs are equally likely.
        boolean randBad = rnd.nextBoolean();
        int bitmapIndex;
        if(randBad)
        {
            bitmapIndex = BitmapCatalogue.TV_BAD_1 + rnd.nextInt(5);
        }
        else
        {
            bitmapIndex = BitmapCatalogue.TV_GOOD;
        }

        Bitmap bitmap = BitmapHandler.getBitmap(bitmapIndex);
        // Placed at x = 16 cells, the right edge, 3 cells down, 4 by 3 cells large. The last
        // argument grows with the level, e.g. level 1 with 100-pixel cells gives 100 * (1 * 1 + 4)
        // = 500.
        Tv tv = new Tv(xDensityFactor * 16, yDensityFactor * 3, xDensityFactor * 4, yDensityFactor * 3, bitmap, xDensityFactor * (SPEED_FACTOR * level + SPEED_OFFSET));
        tv.setBad(randBad);
        entities.add(tv);
        tvs.add(tv);
        // lastSpawnedTv drives the spawn and level-end checks in update.
        lastSpawnedTv = tv;
    }

    /**
     * Shares the lock with spawnTv and resetTvs, which change the list from the Handler thread, and
     * with GameView.render.
     */
    private synchronized void updateEntities(float s)
    {
        for(Entity entity : entities)
        {
            entity.update(s);
        }
    }

    public int getCorrectMarkedTvs()
    {
        int result = 0;

        for(int t = 0; t < tvs.size(); ++t)
        {
            Tv tv = tvs.get(t);
            if(tv.isMarked() && tv.isCorrect())
            {
                ++result;
            }
        }

        return result;
    }

    public List<Entity> getEntities()
    {
        return entities;
    }

    public int getLevel()
    {
        return level;
    }

    public int getLevelResult()
    {
        // Scores 2 for each correct mark, -3 for each wrong mark and -4 for each bad TV left
        // unmarked; e.g. 3, 1 and 1 give 6 - 3 - 4 = -1, a game over.
        return getCorrectMarkedTvs() * 2 - getWrongMarkedTvs() * 3 - getMissedBadTvs() * 4;
    }

    public int getMissedBadTvs()
    {
        int result = 0;

        for(int t = 0; t < tvs.size(); ++t)
        {
            Tv tv = tvs.get(t);
            // Unmarked good TVs are not counted, so letting them pass costs nothing.
            if(!tv.isMarked() && tv.isBad())
            {
                ++result;
            }
        }

        return result;
    }

    public int getPoints()
    {
        return points;
    }

    public List<Tv> getTvs()
    {
        return tvs;
    }

    public int getWrongMarkedTvs()
    {
        int result = 0;

        for(int t = 0; t < tvs.size(); ++t)
        {
            Tv tv = tvs.get(t);
            if(tv.isMarked() && !tv.isCorrect())
            {
                ++result;
            }
        }

        return result;
    }

    public void nextLevel()
    {
        // Computed before the level is incremented: the first call sets 6 TVs for level 1, the
        // next 8 for level 2.
        maxTvs = INIT_MAX_TVS + level * 2;
        ++level;

        resetTvs();
        // The first TV of the level is posted 1200 ms later instead of being spawned at once.
        handler.postDelayed(spawnRunnable, 1200);
    }

    public void reset()
    {
        // The next nextLevel then starts level 1 with 6 TVs.
        level = 0;
        points = 0;
        maxTvs = INIT_MAX_TVS;

        resetTvs();
    }

    public void setLevelBounds(int width, int height)
    {
        // TVs already spawned keep their rectangles and bitmaps; only new spawns use the new cell
        // size.
        xDensityFactor = width / 16;
        yDensityFactor = height / 9;

        loadBitmaps();
    }

    public void setOnGameOverListener(OnGameOverListener listener)
    {
        gameOverListener = listener;
    }

    public void setOnLevelFinishedListener(OnLevelClearedListener listener)
    {
        levelClearedListener = listener;
    }

    public void update(float s)
    {
        updateEntities(s);

        // Read once, since the level-end task on the Handler thread may clear it meanwhile.
        Tv lastTv = lastSpawnedTv;
        if(lastTv == null)
        {
            return;
        }

        // Posts a spawn once the newest TV's left edge reaches column 11, e.g. x <= 1100 with
        // 100-pixel cells. Until the spawn runs this repeats each frame, and SpawnRunnable drops
        // the extra posts.
        if(lastTv.rect.left <= xDensityFactor * 11)
        {
            handler.post(spawnRunnable);
        }

        // The level ends once every TV has spawned and the last one's right edge is past the left
        // border.
        if(tvsSpawned == maxTvs && lastTv.rect.right < 0)
        {
            handler.post(levelFinishedRunnable);
        }
    }
}
