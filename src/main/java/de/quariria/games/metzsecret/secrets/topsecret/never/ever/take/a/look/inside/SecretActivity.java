/*
 * Runs an Android game screen. onCreate builds a Game around the layout's GameView and attaches a
 * listener to each. When the view reports it is ready, a stopped game starts its next level and a
 * paused game resumes. A game-over state shows a score dialog; dismissing it opens the result
 * dialog and then stops the game. A finished level shows the result dialog directly and pauses the
 * game. From the result dialog, the player either starts the next run or finishes the activity,
 * and onPause pauses the game whenever the activity leaves the foreground.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.quariria.games.metzsecret.R;

public class SecretActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate; all listeners, dialogs and onPause read it.
     */
    private Game game;

    private void showGameOver()
    {
        showGameOverDialog();
    }

    private void showGameOverDialog()
    {
        // Create view for dialog
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_game_over, null);

        // The score is passed as the format argument of the points string resource.
        int score = game.getPoints();
        TextView totalScore = view.findViewById(R.id.total_score);
        totalScore.setText(getResources().getString(R.string.points, score));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // This dialog keeps the builder's default cancelable setting, so any dismissal, including
        // back or an outside tap, leads on to the result dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                showResultDialog("Game Over", "Try again");
                // The stop comes after the result dialog has read this level's results while
                // building its view.
                game.stop();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showLevelResult()
    {
        // The title is taken from the current level number, e.g. level 3 gives "Level 3
        // completed". The results are read before the pause.
        showResultDialog("Level " + game.getLevel() + " completed", "Next level");
        game.pause();
    }

    private void showResultDialog(String title, String positiveButtonText)
    {
        // Retrieve results; score multipliers: correct +2, wrong -3, missed bad -4
        int[] result = game.getLevelResults();
        // The array is read by position: correct, wrong, missed bad, level score.
        int correctTvs = result[0], wrongTvs = result[1], missedBadTvs = result[2], levelScore = result[3];
        int correctTvsScore = correctTvs * 2;
        // For example, 4 correct TVs give "+8", and 0 give "0" with no sign.
        String correct = correctTvsScore > 0 ? "+" + correctTvsScore : correctTvsScore + "";
        // For example, 2 wrong TVs give "-6", while 0 gives "0".
        String wrong = wrongTvs > 0 ? "-" + wrongTvs * 3 : wrongTvs * 3 + "";
        String missed = missedBadTvs > 0 ? "-" + missedBadTvs * 4 : missedBadTvs * 4 + "";
        String total = "Level score: " + levelScore;

        // Create view
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_result, null);

        // Set titles
        TextView tvTitle = view.findViewById(R.id.title);
        tvTitle.setText(title);

        // Set correctTvs values
        TextView tvCorrectTvs = view.findViewById(R.id.correct_tvs);
        tvCorrectTvs.setText(String.valueOf(correctTvs));
        TextView tvCorrectTvsScore = view.findViewById(R.id.correct_tvs_score);
        tvCorrectTvsScore.setText(correct);

        // Set wrongTvs values
        TextView tvWrongTvs = view.findViewById(R.id.wrong_tvs);
        tvWrongTvs.setText(String.valueOf(wrongTvs));
        TextView tvWrongTvsScore = view.findViewById(R.id.wrong_tvs_score);
        tvWrongTvsScore.setText(wrong);

        // Set missedBadTvs values
        TextView tvMissedBadTvs = view.findViewById(R.id.missed_bad_tvs);
        tvMissedBadTvs.setText(String.valueOf(missedBadTvs));
        TextView tvMissedBadTvsScore = view.findViewById(R.id.missed_bad_tvs_score);
        tvMissedBadTvsScore.setText(missed);

        // Set level score
        TextView tvLevelScore = view.findViewById(R.id.level_score);
        tvLevelScore.setText(total);

        // Create new alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, because only its buttons restart the game or finish the activity;
        // dismissing it any other way would leave the game stopped or paused with no way on.
        builder.setCancelable(false);
        builder.setView(view);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // This runs both after game over, when the game is stopped, and after a finished
                // level, when it is paused.
                startGame();
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * start comes before nextLevel, which moves to the following level. Both a new game and the
     * level after a result screen go through here.
     */
    private void startGame()
    {
        game.start();
        game.nextLevel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret);

        // Initialized before the game is built, since entities such as Tv fetch their bitmaps from
        // it.
        BitmapHandler.init(this);

        GameView gameView = findViewById(R.id.view_game);
        gameView.setOnGameViewCreatedListener(new GameViewCreatedListener());

        game = new Game(gameView);
        game.setOnGameStateChangedListener(new GameStateChangedListener());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // When onGameViewCreated is called later, it finds STATE_PAUSED and resumes the game with
        // start alone.
        game.pause();
    }

    private class GameStateChangedListener implements Game.OnGameStateChangedListener
    {
        @Override
        public void onGameStateChanged()
        {
            int state = game.getState();
            // Only game over and level finished open a dialog. Other states are ignored
            // here.
            switch (state)
            {
                // Game over
                case Game.STATE_GAME_OVER:
                    showGameOver();
                    break;

                // Level finished
                case Game.STATE_LEVEL_FINISHED:
                    showLevelResult();
                    break;
            }
        }
    }

    private class GameViewCreatedListener implements GameView.OnGameViewCreatedListener
    {
        @Override
        public void onGameViewCreated()
        {
            int state = game.getState();
            // A fresh game starts its first level; a paused one carries on with its level.
            if(state == Game.STATE_STOPPED)
            {
                startGame();
            }
            else if(state == Game.STATE_PAUSED)
            {
                game.start();
            }
        }
    }
}
