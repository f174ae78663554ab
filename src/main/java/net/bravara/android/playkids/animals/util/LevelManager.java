/*
 * Keeps the player's level state. It converts between level numbers, level keys and display names,
 * stores the current level per language in the "GeneralPreferences" store, and stores the best
 * memotest score per level and stage in "MemotestScore". Numbers 1 to 8 name single levels, and 9
 * to 12 are getDefaultLevel() plus an offset, which is the form levelUp and
 * checkOldVersionProgress pass to PurchasesManager. onPackageChange and restoreOldLevel move
 * values saved under older key formats to the "CurrentLevel-max_level-<language>" key, and
 * getCurrentLevel reads whatever they leave there.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class LevelManager {

    private static final String MAX_LEVEL = "max_level";
    private static final String MAX_SCORE = "max_score";

    private static volatile LevelManager instance;

    /**
     * Numbers 1 to 8 are distinct; each *_MEMO and *_TRIV pair shares one number from 9 to 12, so
     * the two cannot be told apart by value, and getLevelString maps both to the same key as 1 to
     * 4.
     */
    public final static int LEVEL_NUMBER_HOME = 1;
    public final static int LEVEL_NUMBER_FARM = 2;
    public final static int LEVEL_NUMBER_JUNGLE = 3;
    public final static int LEVEL_NUMBER_SEA = 4;
    public final static int LEVEL_NUMBER_FOREST = 5;
    public final static int LEVEL_NUMBER_BIRDS = 6;
    public final static int LEVEL_NUMBER_ICE = 7;
    public final static int LEVEL_NUMBER_DINOS = 8;
    public final static int LEVEL_NUMBER_HOME_MEMO = 9;
    public final static int LEVEL_NUMBER_HOME_TRIV = 9;
    public final static int LEVEL_NUMBER_FARM_TRIV = 10;
    public final static int LEVEL_NUMBER_FARM_MEMO = 10;
    public final static int LEVEL_NUMBER_JUNGLE_TRIV = 11;
    public final static int LEVEL_NUMBER_JUNGLE_MEMO = 11;
    public final static int LEVEL_NUMBER_SEA_MEMO = 12;
    public final static int LEVEL_NUMBER_SEA_TRIV = 12;

    public static final int RECORD_NONE = 0;
    public static final int RECORD_BRONZE = 1;
    public static final int RECORD_SILVER = 2;
    public static final int RECORD_GOLD = 3;
    private Context mContext;
    /**
     * Level key to display name; the key made by joining all eight level keys with '|' has its own
     * entry. Keys not in this map make getLevelName(String) return null.
     */
    private Map<String, String> levelNames;

    /**
     * The Context of the first call is kept for all later preference and manager lookups; later
     * arguments are ignored.
     */
    public static LevelManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LevelManager.class) {
                if (instance == null) {
                    instance = new LevelManager(context);
                }
            }
        }

        return instance;
    }

    private LevelManager(Context context) {
        mContext = context;

        levelNames = new HashMap<>();
        levelNames.put("level_home", "Hogar");
        levelNames.put("level_farm", "Granja");
        levelNames.put("level_jungle", "Selva");
        levelNames.put("level_sea", "Mar");
        levelNames.put("level_forest", "Bosque");
        levelNames.put("level_birds", "Aves");
        levelNames.put("level_ice", "Hielo");
        levelNames.put("level_dinos", "Insectos");
        levelNames.put("level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea", "Todos");
    }

    /**
     * Only 1 to 4 resolve: e.g. 2 becomes "level_farm" and then that key's display name. Every
     * other number, including 5 to 12, returns the empty string.
     */
    public String getLevelName(int levelToGet) {
        String levelName = "";
        switch (levelToGet) {
            case LEVEL_NUMBER_HOME:
                levelName = "level_home";
                break;
            case LEVEL_NUMBER_FARM:
                levelName = "level_farm";
                break;
            case LEVEL_NUMBER_JUNGLE:
                levelName = "level_jungle";
                break;
            case LEVEL_NUMBER_SEA:
                levelName = "level_sea";
                break;
        }

        // Skipping the lookup for unknown numbers returns "" rather than the null that levelNames
        // would give.
        if (!"".equals(levelName)) {
            levelName = getLevelName(levelName);
        }

        return levelName;
    }

    /**
     * Returns -1 for any name not listed, including the combined '|' key; a null name throws
     * NullPointerException from the string switch.
     */
    public int getLevelNumber(String levelName) {
        int levelNumber = -1;

        switch (levelName) {
            case "level_home":
                levelNumber = LEVEL_NUMBER_HOME;
                break;
            case "level_farm":
                levelNumber = LEVEL_NUMBER_FARM;
                break;
            case "level_jungle":
                levelNumber = LEVEL_NUMBER_JUNGLE;
                break;
            case "level_sea":
                levelNumber = LEVEL_NUMBER_SEA;
                break;
            case "level_forest":
                levelNumber = LEVEL_NUMBER_FOREST;
                break;
            case "level_birds":
                levelNumber = LEVEL_NUMBER_BIRDS;
                break;
            case "level_ice":
                levelNumber = LEVEL_NUMBER_ICE;
                break;
            case "level_dinos":
                levelNumber = LEVEL_NUMBER_DINOS;
                break;
        }

        return levelNumber;
    }

    public String getLevelName(String levelName) {
        return levelNames.get(levelName);
    }

    private String getCurrentLevelKey() {
        // Depends on the current language from LanguageManager, so each language keeps its own
        // current level.
        return getLevelKey(LanguageManager.getInstance(mContext).getCurrentLanguage());
    }

    private String getLevelKey(String languageCode) {
        // E.g. "pt_BR" gives "CurrentLevel-max_level-pt_BR".
        return "CurrentLevel-max_level-" + languageCode;
    }

    public void onPackageChange() {
        // Check old language levels and restore it
        restoreOldLevel("en_US", "en");
        restoreOldLevel("es_MX", "es");
        restoreOldLevel("pt_BR", "pt");

        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences",
                Context.MODE_PRIVATE);
        for (LanguageManager.Language language : LanguageManager.getInstance(mContext)
                .getLanguageList()) {
            String oldHomeKey = "CurrentLevel-" + language.code + "-Group0";
            String oldFarmKey = "CurrentLevel-" + language.code + "-Group1";
            int oldHomeLevels = preferences.getInt(oldHomeKey, -1);
            int oldFarmLevels = preferences.getInt(oldFarmKey, -1);

            // Languages with neither group key are left as they are, so a language that is already
            // migrated is not rewritten.
            if (oldHomeLevels == -1 && oldFarmLevels == -1) {
                continue;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (oldHomeLevels != -1) {
                editor.remove(oldHomeKey);
            }

            if (oldFarmLevels != -1) {
                editor.remove(oldFarmKey);
            }

            // Home group value 1 gives 9, otherwise 10; a farm value of 4 raises it to 11 and
            // anything above 4 to 12. E.g. home 2 with farm -1 gives 10, and home 1 with farm 6
            // gives 12.
            int level = (oldHomeLevels == 1) ? 9 : 10;
            if (oldFarmLevels > 3) {
                if (oldFarmLevels == 4) {
                    level = 11;
                } else {
                    level = 12;
                }
            }
            editor.putInt(getLevelKey(language.code), level);

            // Removals and the new value go in one synchronous commit per language, so the old
            // keys never outlive the written level.
            editor.commit();
        }
    }

    private void restoreOldLevel(String languageCode, String shortLang) {
        // Old versions stored the level under the short language code
        SharedPreferences prefs = mContext.getSharedPreferences("GeneralPreferences",
                Context.MODE_PRIVATE);
        int oldLevel = prefs.getInt("CurrentLevel-" + shortLang, -1);
        if (oldLevel != -1) {
            SharedPreferences.Editor editor = prefs.edit();
            // Old values 1 to 4 map to 9 to 12; any other stored value falls back to 1
            // (LEVEL_NUMBER_HOME).
            switch (oldLevel) {
                case 1:
                    oldLevel = LEVEL_NUMBER_HOME_TRIV;
                    break;
                case 2:
                    oldLevel = LEVEL_NUMBER_FARM_TRIV;
                    break;
                case 3:
                    oldLevel = LEVEL_NUMBER_JUNGLE_TRIV;
                    break;
                case 4:
                    oldLevel = LEVEL_NUMBER_SEA_TRIV;
                    break;
                default:
                    oldLevel = LEVEL_NUMBER_HOME;
            }
            editor.putInt(getLevelKey(languageCode), oldLevel);

            // The short-code key is removed in the same commit, so a second call finds -1 and does
            // nothing.
            editor.remove("CurrentLevel-" + shortLang);
            editor.commit();
        }
    }

    public int getCurrentLevel() {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences",
                Context.MODE_PRIVATE);
        // With nothing stored, the current level is getDefaultLevel(), which is 8.
        return preferences.getInt(getCurrentLevelKey(), getDefaultLevel());
    }

    // Runs once: unlocks the packs implied by the level saved by an older version.
    public void checkOldVersionProgress() {
        if (!mContext.getSharedPreferences("GeneralPreferences",
                Context.MODE_PRIVATE).getBoolean("OldVersionProgressChecked", false)) {
            SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences",
                    Context.MODE_PRIVATE).edit();
            // The flag is committed before any unlock, so the block runs at most once even if an
            // unlock below fails.
            editor.putBoolean("OldVersionProgressChecked", true);

            editor.commit();

            // Defaults to 0, which matches no case, so with no stored level nothing is unlocked.
            int level = mContext.getSharedPreferences("GeneralPreferences",
                    Context.MODE_PRIVATE).getInt(getCurrentLevelKey(), 0);
            // Cases fall through, so higher levels unlock every lower pack too: 12 unlocks 12, 11,
            // 10 and 9; 9 to 11 unlock 11, 10 and 9; 6 to 8 unlock 10 and 9; 3 to 5 unlock 9;
            // other values unlock nothing.
            switch (level) {
                case 12:
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 4);
                case 11:
                case 10:
                case 9:
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 3);
                case 8:
                case 7:
                case 6:
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 2);
                case 5:
                case 4:
                case 3:
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 1);
            }
        }
    }

    public int levelUp(int levelToUnlock) {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences",
                Context.MODE_PRIVATE);

        // Read before the unlock and returned unchanged, so the result is the stored current
        // level, not the unlocked one.
        int nextMaxLevel = preferences.getInt(getCurrentLevelKey(), getDefaultLevel());

        // The pack number is getDefaultLevel() plus the offset; e.g. 2 gives 10. Unlocking is
        // skipped when the pack is already unlocked.
        if (!PurchasesManager.getInstance(mContext).isLevelUnlocked(getDefaultLevel() +
                levelToUnlock)) {
            PurchasesManager.getInstance(mContext).unlockLevel(levelToUnlock + getDefaultLevel());
        }

        return nextMaxLevel;
    }

    public void saveScoreIfShould(String bravaraLevelName, int stageNumber, int points) {
        int currentPoints = getLevelRecord(bravaraLevelName, stageNumber);

        // Only a strictly higher score replaces the record, so ties and the default 0 keep the old
        // value.
        if (points > currentPoints) {
            SharedPreferences preferences = mContext.getSharedPreferences("MemotestScore",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(getLevelRecordKey(bravaraLevelName, stageNumber), points);
            editor.commit();
        }
    }

    public int getLevelRecord(String bravaraLevelName, int stageNumber) {
        SharedPreferences preferences = mContext.getSharedPreferences("MemotestScore", Context.MODE_PRIVATE);

        return preferences.getInt(getLevelRecordKey(bravaraLevelName, stageNumber), 0);
    }

    private String getLevelRecordKey(String bravaraLevelName, int stageNumber) {
        // E.g. level "level_farm" at stage 3 gives "MemotestScore-max_score-level_farm-3".
        return "MemotestScore-" + MAX_SCORE + "-" + bravaraLevelName + "-" + stageNumber;
    }

    /**
     * Fixed at 8, the same as getDefaultLevel.
     */
    private int getMaxLevel() {
        return 8;
    }

    /**
     * Base that the pack offsets 1 to 4 are added to, giving 9 to 12, and the fallback current
     * level.
     */
    public int getDefaultLevel() {
        return 8;
    }

    /**
     * 1 to 4 and 9 to 12 share the first four keys, and 5 to 8 map to the others; any other number
     * returns the empty string.
     */
    public String getLevelString(int level) {
        String stringLevel = "";
        switch (level) {
            case 1:
            case 9:
                stringLevel = "level_home";
                break;
            case 2:
            case 10:
                stringLevel = "level_farm";
                break;
            case 3:
            case 11:
                stringLevel = "level_jungle";
                break;
            case 4:
            case 12:
                stringLevel = "level_sea";
                break;
            case 5:
                stringLevel = "level_forest";
                break;
            case 6:
                stringLevel = "level_birds";
                break;
            case 7:
                stringLevel = "level_ice";
                break;
            case 8:
                stringLevel = "level_dinos";
                break;
        }

        return stringLevel;
    }
}
