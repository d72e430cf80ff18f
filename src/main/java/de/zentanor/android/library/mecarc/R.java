package de.zentanor.android.library.mecarc;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    /* Arts */
    public final static int genre_arts = 0x7f130179;
    public final static int genre_arts_broadcasting = 0x7f13017a;
    public final static int genre_arts_cinema = 0x7f13017b;
    public final static int genre_arts_culture_magazines = 0x7f13017c;
    public final static int genre_arts_experemential = 0x7f13017d;
    public final static int genre_arts_fashion = 0x7f13017e;
    public final static int genre_arts_fine = 0x7f13017f;
    public final static int genre_arts_literature = 0x7f130180;
    public final static int genre_arts_new_media = 0x7f130181;
    public final static int genre_arts_performing = 0x7f130182;

    public final static int genre_arts_religion = 0x7f130183;
    public final static int genre_arts_traditional = 0x7f130184;

    /* Children */
    public final static int genre_children = 0x7f130185;
    public final static int genre_children_cartoons = 0x7f130186;
    public final static int genre_children_entertainment_10_16 = 0x7f130187;
    public final static int genre_children_entertainment_6_14 = 0x7f130188;
    public final static int genre_children_informational = 0x7f130189;
    public final static int genre_children_pre_school = 0x7f13018a;

    /* Education */
    public final static int genre_education = 0x7f13018b;
    public final static int genre_education_foreign_countries = 0x7f13018c;

    public final static int genre_education_further_education = 0x7f13018d;

    public final static int genre_education_languages = 0x7f13018e;
    public final static int genre_education_medicine = 0x7f13018f;
    public final static int genre_education_nature = 0x7f130190;
    public final static int genre_education_social = 0x7f130191;
    public final static int genre_education_technology = 0x7f130192;

    /* Hobbies */
    public final static int genre_hobbies = 0x7f130193;
    public final static int genre_hobbies_advertisment = 0x7f130194;
    public final static int genre_hobbies_cooking = 0x7f130195;
    public final static int genre_hobbies_fitness = 0x7f130196;
    public final static int genre_hobbies_gardening = 0x7f130197;
    public final static int genre_hobbies_handicraft = 0x7f130198;
    public final static int genre_hobbies_motoring = 0x7f130199;
    public final static int genre_hobbies_tourism = 0x7f13019a;

    /* Movie */
    public final static int genre_movie = 0x7f13019b;
    public final static int genre_movie_adult = 0x7f13019c;
    public final static int genre_movie_adventure = 0x7f13019d;
    public final static int genre_movie_comedy = 0x7f13019e;
    public final static int genre_movie_drama = 0x7f13019f;
    public final static int genre_movie_romance = 0x7f1301a0;
    public final static int genre_movie_scifi = 0x7f1301a1;
    public final static int genre_movie_soap = 0x7f1301a2;
    public final static int genre_movie_thriller = 0x7f1301a3;

    /* Music */
    public final static int genre_music = 0x7f1301a4;
    public final static int genre_music_ballet = 0x7f1301a5;
    public final static int genre_music_classical = 0x7f1301a6;
    public final static int genre_music_folk = 0x7f1301a7;
    public final static int genre_music_jazz = 0x7f1301a8;
    public final static int genre_music_opera = 0x7f1301a9;
    public final static int genre_music_rock = 0x7f1301aa;

    /* News */
    public final static int genre_news = 0x7f1301ab;
    public final static int genre_news_discussion = 0x7f1301ac;
    public final static int genre_news_documentary = 0x7f1301ad;
    public final static int genre_news_magazine = 0x7f1301ae;
    public final static int genre_news_weather = 0x7f1301af;

    /* Show */
    public final static int genre_show = 0x7f1301b0;
    public final static int genre_show_quiz = 0x7f1301b1;
    public final static int genre_show_talk = 0x7f1301b2;
    public final static int genre_show_variety = 0x7f1301b3;

    /* Social */
    public final static int genre_social = 0x7f1301b4;
    public final static int genre_social_economics = 0x7f1301b5;
    public final static int genre_social_magazines = 0x7f1301b6;
    public final static int genre_social_remarkable_people = 0x7f1301b7;

    /* Special */
    public final static int genre_special = 0x7f1301b8;
    public final static int genre_special_black_and_white = 0x7f1301b9;
    public final static int genre_special_live_broadcast = 0x7f1301ba;
    public final static int genre_special_local = 0x7f1301bb;
    public final static int genre_special_plano_stereoscopic = 0x7f1301bc;
    public final static int genre_special_unpublished = 0x7f1301bd;

    /* Sports */
    public final static int genre_sports = 0x7f1301be;
    public final static int genre_sports_athletics = 0x7f1301bf;

    public final static int genre_sports_equestrian = 0x7f1301c0;
    public final static int genre_sports_events = 0x7f1301c1;

    public final static int genre_sports_football = 0x7f1301c2;
    public final static int genre_sports_magazines = 0x7f1301c3;
    public final static int genre_sports_martial = 0x7f1301c4;
    public final static int genre_sports_motor = 0x7f1301c5;

    public final static int genre_sports_team = 0x7f1301c6;
    public final static int genre_sports_tennis = 0x7f1301c7;

    public final static int genre_sports_water = 0x7f1301c8;
    public final static int genre_sports_winter = 0x7f1301c9;
  }
}
