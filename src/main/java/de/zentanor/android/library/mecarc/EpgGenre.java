/*
 * Maps one-byte programme-genre codes to enum constants, and each constant to a localized display
 * label. fromThemeCode turns a received integer into a constant through one explicit switch.
 * getString turns a constant into text using the Android resources of a supplied Context. Neither
 * lookup reads the code stored in the constant, so a new genre needs a constant here, a case in
 * fromThemeCode, and a case plus a string resource in getString. Unknown codes end up as
 * GENRE_UNDEFINED, which has no label.
 */
package de.zentanor.android.library.mecarc;

import android.content.Context;
import android.content.res.Resources;

/**
 * Constants are grouped by the high nibble of their code, in ascending order. The low nibble
 * numbers the subgenres, and a low nibble of zero marks the group itself, so 0x43 is item 3 of
 * group 0x40 and 0x40 is that group's general entry.
 */
public enum EpgGenre {
	/**
	 * Code 0x00 has no case in fromThemeCode, so it reaches this constant only through that
	 * method's fallback return, like every other unlisted code.
	 */
	GENRE_UNDEFINED(0x00),
	GENRE_MOVIE(0x10),						// 010x ==> Spielfilme
	GENRE_MOVIE_THRILLER(0x11),
	GENRE_MOVIE_ADVENTURE(0x12),
	GENRE_MOVIE_SCIFI(0x13),
	GENRE_MOVIE_COMEDY(0x14),
	GENRE_MOVIE_SOAP(0x15),
	GENRE_MOVIE_ROMANCE(0x16),
	GENRE_MOVIE_DRAMA(0x17),
	GENRE_MOVIE_ADULT(0x18),
	GENRE_NEWS(0x20),						// 020x ==> Nachrichten/Aktuelles
	GENRE_NEWS_WEATHER(0x21),
	GENRE_NEWS_MAGAZINE(0x22),
	GENRE_NEWS_DOCUMENTARY(0x23),
	GENRE_NEWS_DISCUSSION(0x24),
	GENRE_SHOW(0x30),						// 030x ==> Show
	GENRE_SHOW_QUIZ(0x31),
	GENRE_SHOW_VARIETY(0x32),
	GENRE_SHOW_TALK(0x33),
	GENRE_SPORTS(0x40),						// 040x ==> Sport
	GENRE_SPORTS_EVENTS(0x41),
	GENRE_SPORTS_MAGAZINES(0x42),
	GENRE_SPORTS_FOOTBALL(0x43),
	GENRE_SPORTS_TENNIS(0x44),
	GENRE_SPORTS_TEAM(0x45),
	GENRE_SPORTS_ATHLETICS(0x46),
	GENRE_SPORTS_MOTOR(0x47),
	GENRE_SPORTS_WATER(0x48),
	GENRE_SPORTS_WINTER(0x49),
	GENRE_SPORTS_EQUESTRIAN(0x4a),
	GENRE_SPORTS_MARTIAL(0x4b),
	GENRE_CHILDREN(0x50),
	GENRE_CHILDREN_PRE_SCHOOL(0x51),
	/**
	 * The number pairs in these two names are part of the identifiers and match the resource names
	 * used in getString.
	 */
	GENRE_CHILDREN_ENTERTAINMENT_6_14(0x52),
	GENRE_CHILDREN_ENTERTAINMENT_10_16(0x53),
	GENRE_CHILDREN_INFORMATIONAL(0x54),
	GENRE_CHILDREN_CARTOONS(0x55),
	GENRE_MUSIC(0x60),						// 060x ==> Musik
	GENRE_MUSIC_ROCK(0x61),
	GENRE_MUSIC_CLASSICAL(0x62),
	GENRE_MUSIC_FOLK(0x63),
	GENRE_MUSIC_JAZZ(0x64),
	GENRE_MUSIC_OPERA(0x65),
	GENRE_MUSIC_BALLET(0x66),
	GENRE_ARTS(0x70),						// 070x ==> Kultur
	GENRE_ARTS_PERFORMING(0x71),
	GENRE_ARTS_FINE(0x72),
	GENRE_ARTS_RELIGION(0x73),
	GENRE_ARTS_TRADITIONAL(0x74),
	GENRE_ARTS_LITERATURE(0x75),
	GENRE_ARTS_CINEMA(0x76),
	GENRE_ARTS_EXPEREMENTIAL(0x77),
	GENRE_ARTS_BROADCASTING(0x78),
	GENRE_ARTS_NEW_MEDIA(0x79),
	GENRE_ARTS_CULTURE_MAGAZINES(0x7a),
	GENRE_ARTS_FASHION(0x7b),
	GENRE_SOCIAL(0x80),						// 080x ==> Gesellschaft
	GENRE_SOCIAL_MAGAZINES(0x81),
	GENRE_SOCIAL_ECONOMICS(0x82),
	GENRE_SOCIAL_REMARKABLE_PEOPLE(0x83),
	GENRE_EDUCATION(0x90),					// 090x ==> Bildung
	GENRE_EDUCATION_NATURE(0x91),
	GENRE_EDUCATION_TECHNOLOGY(0x92),
	GENRE_EDUCATION_MEDICINE(0x93),
	GENRE_EDUCATION_FOREIGN_COUNTRIES(0x94),
	GENRE_EDUCATION_SOCIAL(0x95),
	GENRE_EDUCATION_FURTHER_EDUCATION(0x96),
	GENRE_EDUCATION_LANGUAGES(0x97),
	GENRE_HOBBIES(0xa0),					// 0a0x ==> Hobby (Erholung) + Freizeit
	GENRE_HOBBIES_TOURISM(0xa1),
	GENRE_HOBBIES_HANDICRAFT(0xa2),
	GENRE_HOBBIES_MOTORING(0xa3),
	GENRE_HOBBIES_FITNESS(0xa4),
	GENRE_HOBBIES_COOKING(0xa5),
	GENRE_HOBBIES_ADVERTISEMENT(0xa6),
	GENRE_HOBBIES_GARDENING(0xa7),
	/**
	 * Group 0xb0 is the last one: codes from 0xb6 upward, and the high nibbles 0xc to 0xf, have no
	 * constant and decode to GENRE_UNDEFINED.
	 */
	GENRE_SPECIAL(0xb0),					// 0b0x ==> Sondermitteilungen
	GENRE_SPECIAL_BLACK_AND_WHITE(0xb1),
	GENRE_SPECIAL_UNPUBLISHED(0xb2),
	GENRE_SPECIAL_LIVE_BROADCAST(0xb3),
	GENRE_SPECIAL_PLANO_STEREOSCOPIC(0xb4),
	GENRE_SPECIAL_LOCAL(0xb5);
	
	/**
	 * The one-byte code from the constant's declaration, set once by the constructor.
	 * fromThemeCode does not consult it, so the case values there and these declarations must be
	 * kept matching by hand.
	 */
	private int themeCode;
	
	/**
	 * Enum constructors run once per constant during class initialisation, so each code is fixed
	 * for as long as the class is loaded.
	 */
	private EpgGenre(int code) {
		themeCode = code;
	}
	
	
	/**
	 * Resolves an exact code to its constant, for example 0x4a to GENRE_SPORTS_EQUESTRIAN. There
	 * is no fallback to the parent group: 0x4c has no case and yields GENRE_UNDEFINED, not
	 * GENRE_SPORTS, and so do negative values and anything above 0xb5. It never returns null, so
	 * callers may call getString on the result directly.
	 */
	public static EpgGenre fromThemeCode(int code) {
		// Each case returns at once, so there is no fall-through between neighbouring codes, and
		// every constant except GENRE_UNDEFINED has exactly one case.
		switch (code) {
		case 0x10:
			return GENRE_MOVIE;
		case 0x11:
			return GENRE_MOVIE_THRILLER;
		case 0x12:
			return GENRE_MOVIE_ADVENTURE;
		case 0x13:
			return GENRE_MOVIE_SCIFI;
		case 0x14:
			return GENRE_MOVIE_COMEDY;
		case 0x15:
			return GENRE_MOVIE_SOAP;
		case 0x16:
			return GENRE_MOVIE_ROMANCE;
		case 0x17:
			return GENRE_MOVIE_DRAMA;
		case 0x18:
			return GENRE_MOVIE_ADULT;
		case 0x20:
			return GENRE_NEWS;
		case 0x21:
			return GENRE_NEWS_WEATHER;
		case 0x22:
			return GENRE_NEWS_MAGAZINE;
		case 0x23:
			return GENRE_NEWS_DOCUMENTARY;
		case 0x24:
			return GENRE_NEWS_DISCUSSION;
		case 0x30:
			return GENRE_SHOW;
		case 0x31:
			return GENRE_SHOW_QUIZ;
		case 0x32:
			return GENRE_SHOW_VARIETY;
		case 0x33:
			return GENRE_SHOW_TALK;
		case 0x40:
			return GENRE_SPORTS;
		case 0x41:
			return GENRE_SPORTS_EVENTS;
		case 0x42:
			return GENRE_SPORTS_MAGAZINES;
		case 0x43:
			return GENRE_SPORTS_FOOTBALL;
		case 0x44:
			return GENRE_SPORTS_TENNIS;
		case 0x45:
			return GENRE_SPORTS_TEAM;
		case 0x46:
			return GENRE_SPORTS_ATHLETICS;
		case 0x47:
			return GENRE_SPORTS_MOTOR;
		case 0x48:
			return GENRE_SPORTS_WATER;
		case 0x49:
			return GENRE_SPORTS_WINTER;
		case 0x4a:
			return GENRE_SPORTS_EQUESTRIAN;
		case 0x4b:
			return GENRE_SPORTS_MARTIAL;
		// The special codes are listed out of numeric order here. A switch matches by value, so
		// this placement does not change any result.
		case 0xb0:
			return GENRE_SPECIAL;
		case 0xb1:
			return GENRE_SPECIAL_BLACK_AND_WHITE;
		case 0xb2:
			return GENRE_SPECIAL_UNPUBLISHED;
		case 0xb3:
			return GENRE_SPECIAL_LIVE_BROADCAST;
		case 0xb4:
			return GENRE_SPECIAL_PLANO_STEREOSCOPIC;
		case 0xb5:
			return GENRE_SPECIAL_LOCAL;
		case 0x50:
			return GENRE_CHILDREN;
		case 0x51:
			return GENRE_CHILDREN_PRE_SCHOOL;
		case 0x52:
			return GENRE_CHILDREN_ENTERTAINMENT_6_14;
		case 0x53:
			return GENRE_CHILDREN_ENTERTAINMENT_10_16;
		case 0x54:
			return GENRE_CHILDREN_INFORMATIONAL;
		case 0x55:
			return GENRE_CHILDREN_CARTOONS;
		case 0x60:
			return GENRE_MUSIC;
		case 0x61:
			return GENRE_MUSIC_ROCK;
		case 0x62:
			return GENRE_MUSIC_CLASSICAL;
		case 0x63:
			return GENRE_MUSIC_FOLK;
		case 0x64:
			return GENRE_MUSIC_JAZZ;
		case 0x65:
			return GENRE_MUSIC_OPERA;
		case 0x66:
			return GENRE_MUSIC_BALLET;
		case 0x70:
			return GENRE_ARTS;
		case 0x71:
			return GENRE_ARTS_PERFORMING;
		case 0x72:
			return GENRE_ARTS_FINE;
		case 0x73:
			return GENRE_ARTS_RELIGION;
		case 0x74:
			return GENRE_ARTS_TRADITIONAL;
		case 0x75:
			return GENRE_ARTS_LITERATURE;
		case 0x76:
			return GENRE_ARTS_CINEMA;
		case 0x77:
			return GENRE_ARTS_EXPEREMENTIAL;
		case 0x78:
			return GENRE_ARTS_BROADCASTING;
		case 0x79:
			return GENRE_ARTS_NEW_MEDIA;
		case 0x7a:
			return GENRE_ARTS_CULTURE_MAGAZINES;
		case 0x7b:
			return GENRE_ARTS_FASHION;
		case 0x80:
			return GENRE_SOCIAL;
		case 0x81:
			return GENRE_SOCIAL_MAGAZINES;
		case 0x82:
			return GENRE_SOCIAL_ECONOMICS;
		case 0x83:
			return GENRE_SOCIAL_REMARKABLE_PEOPLE;
		case 0x90:
			return GENRE_EDUCATION;
		case 0x91:
			return GENRE_EDUCATION_NATURE;
		case 0x92:
			return GENRE_EDUCATION_TECHNOLOGY;
		case 0x93:
			return GENRE_EDUCATION_MEDICINE;
		case 0x94:
			return GENRE_EDUCATION_FOREIGN_COUNTRIES;
		case 0x95:
			return GENRE_EDUCATION_SOCIAL;
		case 0x96:
			return GENRE_EDUCATION_FURTHER_EDUCATION;
		case 0x97:
			return GENRE_EDUCATION_LANGUAGES;
		case 0xa0:
			return GENRE_HOBBIES;
		case 0xa1:
			return GENRE_HOBBIES_TOURISM;
		case 0xa2:
			return GENRE_HOBBIES_HANDICRAFT;
		case 0xa3:
			return GENRE_HOBBIES_MOTORING;
		case 0xa4:
			return GENRE_HOBBIES_FITNESS;
		case 0xa5:
			return GENRE_HOBBIES_COOKING;
		case 0xa6:
			return GENRE_HOBBIES_ADVERTISEMENT;
		case 0xa7:
			return GENRE_HOBBIES_GARDENING;
		}

		// Reached for every code without a case, including 0x00, gaps such as 0x19 or 0x34, and
		// values outside 0x10 to 0xb5.
		return GENRE_UNDEFINED;
	}
	
	
	/**
	 * Looks up the localized label for this constant through the Resources of the given Context,
	 * so the text follows the device's configured language. It returns null for GENRE_UNDEFINED,
	 * so a caller showing the result must handle null. The Context must not be null, since
	 * getResources is called on it before the switch.
	 */
	public String getString(Context c) {
		// Fetched once before the switch and shared by all branches, including the GENRE_UNDEFINED
		// branch, which does not use it.
		Resources r = c.getResources();
		
		// Cases are sorted by name rather than by code, and each constant has exactly one case
		// here.
		switch(this) {
		// No label exists for an unknown genre. Returning null rather than an empty string lets
		// callers detect it with a null check.
		case GENRE_UNDEFINED: return null;
		case GENRE_ARTS: return r.getString(R.string.genre_arts);
		case GENRE_ARTS_BROADCASTING: return r.getString(R.string.genre_arts_broadcasting);
		case GENRE_ARTS_CINEMA: return r.getString(R.string.genre_arts_cinema);
		case GENRE_ARTS_CULTURE_MAGAZINES: return r.getString(R.string.genre_arts_culture_magazines);
		case GENRE_ARTS_EXPEREMENTIAL: return r.getString(R.string.genre_arts_experemential);
		case GENRE_ARTS_FASHION: return r.getString(R.string.genre_arts_fashion);
		case GENRE_ARTS_FINE: return r.getString(R.string.genre_arts_fine);
		case GENRE_ARTS_LITERATURE: return r.getString(R.string.genre_arts_literature);
		case GENRE_ARTS_NEW_MEDIA: return r.getString(R.string.genre_arts_new_media);
		case GENRE_ARTS_PERFORMING: return r.getString(R.string.genre_arts_performing);
		case GENRE_ARTS_RELIGION: return r.getString(R.string.genre_arts_religion);
		case GENRE_ARTS_TRADITIONAL: return r.getString(R.string.genre_arts_traditional);
		case GENRE_CHILDREN: return r.getString(R.string.genre_children);
		case GENRE_CHILDREN_CARTOONS: return r.getString(R.string.genre_children_cartoons);
		case GENRE_CHILDREN_ENTERTAINMENT_10_16: return r.getString(R.string.genre_children_entertainment_10_16);
		case GENRE_CHILDREN_ENTERTAINMENT_6_14: return r.getString(R.string.genre_children_entertainment_6_14);
		case GENRE_CHILDREN_INFORMATIONAL: return r.getString(R.string.genre_children_informational);
		case GENRE_CHILDREN_PRE_SCHOOL: return r.getString(R.string.genre_children_pre_school);
		case GENRE_EDUCATION: return r.getString(R.string.genre_education);
		case GENRE_EDUCATION_FOREIGN_COUNTRIES: return r.getString(R.string.genre_education_foreign_countries);
		case GENRE_EDUCATION_FURTHER_EDUCATION: return r.getString(R.string.genre_education_further_education);
		case GENRE_EDUCATION_LANGUAGES: return r.getString(R.string.genre_education_languages);
		case GENRE_EDUCATION_MEDICINE: return r.getString(R.string.genre_education_medicine);
		case GENRE_EDUCATION_NATURE: return r.getString(R.string.genre_education_nature);
		case GENRE_EDUCATION_SOCIAL: return r.getString(R.string.genre_education_social);
		case GENRE_EDUCATION_TECHNOLOGY: return r.getString(R.string.genre_education_technology);
		case GENRE_HOBBIES: return r.getString(R.string.genre_hobbies);
		case GENRE_HOBBIES_ADVERTISEMENT: return r.getString(R.string.genre_hobbies_advertisment);
		case GENRE_HOBBIES_COOKING: return r.getString(R.string.genre_hobbies_cooking);
		case GENRE_HOBBIES_FITNESS: return r.getString(R.string.genre_hobbies_fitness);
		case GENRE_HOBBIES_GARDENING: return r.getString(R.string.genre_hobbies_gardening);
		case GENRE_HOBBIES_HANDICRAFT: return r.getString(R.string.genre_hobbies_handicraft);
		case GENRE_HOBBIES_MOTORING: return r.getString(R.string.genre_hobbies_motoring);
		case GENRE_HOBBIES_TOURISM: return r.getString(R.string.genre_hobbies_tourism);
		case GENRE_MOVIE: return r.getString(R.string.genre_movie);
		case GENRE_MOVIE_ADULT: return r.getString(R.string.genre_movie_adult);
		case GENRE_MOVIE_ADVENTURE: return r.getString(R.string.genre_movie_adventure);
		case GENRE_MOVIE_COMEDY: return r.getString(R.string.genre_movie_comedy);
		case GENRE_MOVIE_DRAMA: return r.getString(R.string.genre_movie_drama);
		case GENRE_MOVIE_ROMANCE: return r.getString(R.string.genre_movie_romance);
		case GENRE_MOVIE_SCIFI: return r.getString(R.string.genre_movie_scifi);
		case GENRE_MOVIE_SOAP: return r.getString(R.string.genre_movie_soap);
		case GENRE_MOVIE_THRILLER: return r.getString(R.string.genre_movie_thriller);
		case GENRE_MUSIC: return r.getString(R.string.genre_music);
		case GENRE_MUSIC_BALLET: return r.getString(R.string.genre_music_ballet);
		case GENRE_MUSIC_CLASSICAL: return r.getString(R.string.genre_music_classical);
		case GENRE_MUSIC_FOLK: return r.getString(R.string.genre_music_folk);
		case GENRE_MUSIC_JAZZ: return r.getString(R.string.genre_music_jazz);
		case GENRE_MUSIC_OPERA: return r.getString(R.string.genre_music_opera);
		case GENRE_MUSIC_ROCK: return r.getString(R.string.genre_music_rock);
		case GENRE_NEWS: return r.getString(R.string.genre_news);
		case GENRE_NEWS_DISCUSSION: return r.getString(R.string.genre_news_discussion);
		case GENRE_NEWS_DOCUMENTARY: return r.getString(R.string.genre_news_documentary);
		case GENRE_NEWS_MAGAZINE: return r.getString(R.string.genre_news_magazine);
		case GENRE_NEWS_WEATHER: return r.getString(R.string.genre_news_weather);
		case GENRE_SHOW: return r.getString(R.string.genre_show);
		case GENRE_SHOW_QUIZ: return r.getString(R.string.genre_show_quiz);
		case GENRE_SHOW_TALK: return r.getString(R.string.genre_show_talk);
		case GENRE_SHOW_VARIETY: return r.getString(R.string.genre_show_variety);
		case GENRE_SOCIAL: return r.getString(R.string.genre_social);
		case GENRE_SOCIAL_ECONOMICS: return r.getString(R.string.genre_social_economics);
		case GENRE_SOCIAL_MAGAZINES: return r.getString(R.string.genre_social_magazines);
		case GENRE_SOCIAL_REMARKABLE_PEOPLE: return r.getString(R.string.genre_social_remarkable_people);
		case GENRE_SPECIAL: return r.getString(R.string.genre_special);
		case GENRE_SPECIAL_BLACK_AND_WHITE: return r.getString(R.string.genre_special_black_and_white);
		case GENRE_SPECIAL_LIVE_BROADCAST: return r.getString(R.string.genre_special_live_broadcast);
		case GENRE_SPECIAL_LOCAL: return r.getString(R.string.genre_special_local);
		case GENRE_SPECIAL_PLANO_STEREOSCOPIC: return r.getString(R.string.genre_special_plano_stereoscopic);
		case GENRE_SPECIAL_UNPUBLISHED: return r.getString(R.string.genre_special_unpublished);
		case GENRE_SPORTS: return r.getString(R.string.genre_sports);
		case GENRE_SPORTS_ATHLETICS: return r.getString(R.string.genre_sports_athletics);
		case GENRE_SPORTS_EQUESTRIAN: return r.getString(R.string.genre_sports_equestrian);
		case GENRE_SPORTS_EVENTS: return r.getString(R.string.genre_sports_events);
		case GENRE_SPORTS_FOOTBALL: return r.getString(R.string.genre_sports_football);
		case GENRE_SPORTS_MAGAZINES: return r.getString(R.string.genre_sports_magazines);
		case GENRE_SPORTS_MARTIAL: return r.getString(R.string.genre_sports_martial);
		case GENRE_SPORTS_MOTOR: return r.getString(R.string.genre_sports_motor);
		case GENRE_SPORTS_TEAM: return r.getString(R.string.genre_sports_team);
		case GENRE_SPORTS_TENNIS: return r.getString(R.string.genre_sports_tennis);
		case GENRE_SPORTS_WATER: return r.getString(R.string.genre_sports_water);
		case GENRE_SPORTS_WINTER: return r.getString(R.string.genre_sports_winter);
		}
		
		// Java does not treat a switch over an enum as exhaustive, so this return is needed to
		// compile even though every constant has a case above. It is also what a constant added
		// without a case would get.
		return null;
	}

}
