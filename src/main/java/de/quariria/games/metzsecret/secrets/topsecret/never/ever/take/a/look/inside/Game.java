/*
 * Runs the game loop on its own thread and tracks the game state for the UI. start launches the
 * loop; each pass measures the elapsed time, advances GameObjects by it in seconds and asks
 * GameView to draw. pause and stop end the loop by clearing isRunning, and stop also resets levels
 * and points. GameObjects reports level ends and game overs through two inner listeners that set
 * the state. Every state change goes to the single OnGameStateChangedListener on whatever thread
 * made the change.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

public class Game implements Runnable
{
    /**
     * States are consecutive ints from 0, reported through getState.
     */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSED = STATE_RUNNING + 1;
    public static final int STATE_STOPPED = STATE_PAUSED + 1;
    public static final int STATE_LEVEL_FINISHED = STATE_STOPPED + 1;
    public static final int STATE_GAME_OVER = STATE_LEVEL_FINISHED + 1;

    private int state;
    /**
     * volatile so the loop thread sees a clear from pause or stop made on another thread.
     */
    private volatile boolean isRunning;
    private Thread loopThread;
    private GameView gameView;
    private GameObjects gameObjects;
    private OnGameStateChangedListener gameStateChangedListener;

    public interface OnGameStateChangedListener
    {
        void onGameStateChanged();
    }

    private class LevelClearedListener implements GameObjects.OnLevelClearedListener
    {
        @Override
        public void onLevelCleared()
        {
            setGameState(STATE_LEVEL_FINISHED);
        }
    }

    private class GameOverListener implements GameObjects.OnGameOverListener
    {
        @Override
        public void onGameOver()
        {
            setGameState(STATE_GAME_OVER);
        }
    }

    public Game(GameView view)
    {
        // Wires the GameObjects level-end callbacks, hands the objects to the view for drawing and
        // a GameInput for touches; the game stays stopped until start is called.
        gameView = view;
        gameObjects = new GameObjects();
        GameInput gameInput = new GameInput();

        state = STATE_STOPPED;
        isRunning = false;

        gameObjects.setOnLevelFinishedListener(new LevelClearedListener());
        gameObjects.setOnGameOverListener(new GameOverListener());

        gameView.setGameObjects(gameObjects);
        gameView.setOnGameObjectTouchedListener(gameInput);
    }

    private void setGameState(int newState)
    {
        // The listener runs on the calling thread, which for level ends and game overs is the
        // thread of the GameObjects Handler.
        state = newState;

        if(gameStateChangedListener != null)
        {
            gameStateChangedListener.onGameStateChanged();
        }
    }

    public int getLevel()
    {
        return gameObjects.getLevel();
    }

    public int[] getLevelResults()
    {
        // Order is correct marks, wrong marks, missed bad TVs, level score; callers read them by
        // index.
        return new int[] {
                gameObjects.getCorrectMarkedTvs(),
                gameObjects.getWrongMarkedTvs(),
                gameObjects.getMissedBadTvs(),
                gameObjects.getLevelResult()
        };
    }

    public int getPoints()
    {
        return gameObjects.getPoints();
    }

    public int getState()
    {
        return state;
    }

    public void pause()
    {
        // The loop thread exits on its next check. start waits for it, then creates a fresh thread.
        isRunning = false;
        setGameState(STATE_PAUSED);
    }

    @Override
    public void run()
    {
        // The first delta is measured from here, so the first frame advances by about zero.
        long oldTime = System.currentTimeMillis();
        long newTime;
        long msDelta;

        while(isRunning)
        {
            newTime = System.currentTimeMillis();
            msDelta = newTime - oldTime;
            // E.g. 16 ms elapsed gives 0.016 s. The loop has no sleep, so it repeats as fast as
            // update and render allow.
            gameObjects.update((float) (msDelta / 1000.0));
            gameView.render();
            oldTime = newTime;
        }
    }

    public void nextLevel()
    {
        // The new level's first TV appears 1200 ms later, through the GameObjects Handler.
        gameObjects.nextLevel();
    }

    public void setOnGameStateChangedListener(OnGameStateChangedListener listener)
    {
        gameStateChangedListener = listener;
    }

    /**
     * isRunning is set before the thread starts so its loop does not exit at once. One loop thread
     * runs at a time: a running one carries on, and one told to stop is waited for before a new one
     * starts. Level bounds use the view's current size, so the view must already be laid out.
     */
    public void start()
    {
        if(!isRunning)
        {
            try
            {
                if(loopThread != null)
                {
                    loopThread.join();
                }
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag; a new loop thread is still started after an
                // interrupted wait.
                Thread.currentThread().interrupt();
            }
            isRunning = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
        setGameState(STATE_RUNNING);
        gameObjects.setLevelBounds(gameView.getWidth(), gameView.getHeight());
    }

    public void stop()
    {
        isRunning = false;
        setGameState(STATE_STOPPED);
        // reset clears TVs, level and points, so a later start and nextLevel begin again at level
        // 1.
        gameObjects.reset();
    }
}
