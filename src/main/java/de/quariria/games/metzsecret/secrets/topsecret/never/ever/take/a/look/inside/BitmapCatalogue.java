/*
 * Integer keys under which BitmapHandler caches the game's bitmaps, grouped in blocks: TV states
 * from 16, bad-TV looks from 32, background pieces from 48.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

public final class BitmapCatalogue
{
    public static final int TV_GOOD = 16;
    public static final int TV_CORRECT = TV_GOOD + 1;
    public static final int TV_WRONG = TV_CORRECT + 1;
    /**
     * The six bad looks are consecutive ints, since spawnTv picks one as an offset added to
     * TV_BAD_1.
     */
    public static final int TV_BAD_1 = 32;
    public static final int TV_BAD_2 = TV_BAD_1 + 1;
    public static final int TV_BAD_3 = TV_BAD_2 + 1;
    public static final int TV_BAD_4 = TV_BAD_3 + 1;
    public static final int TV_BAD_5 = TV_BAD_4 + 1;
    public static final int TV_BAD_6 = TV_BAD_5 + 1;
    public static final int WALL = 48;
    public static final int QA_WORKER = WALL + 1;
    public static final int CONVEYOR = QA_WORKER + 1;
}
