/*
 * Manages the app's display language: it chooses one from saved preferences or the device locale,
 * applies it through LocaleHelper, and for languages outside NATIVE_LANGUAGES looks strings up in
 * key=value files from the assets and from level packs downloaded under MainActivity.getPackPath.
 * Download state is kept in the "GeneralPreferences" store as one boolean per language and level,
 * keyed language + "_DOWNLOADED_" + level code. saveLanguage, initializeLevelLanguageDownload and
 * onCancelDownload read and write these flags, while a separate download service moves the files.
 * The one instance from getInstance caches the language list and the last loaded dictionary.
 * Tutorial and number texts come from JSON assets that must be loaded through their initialize
 * methods before any lookup.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {

    /**
     * Sentinel stored as "CurrentLanguage" when the user has not chosen yet; loadCurrentLanguage
     * replaces it with a prediction from the locale.
     */
    public static final String LANGUAGE_DEFAULT = "default";
    public static final String LANGUAGE_ES = "es_MX";
    public static final String LANGUAGE_EN = "en_US";
    /**
     * Same value as LANGUAGE_EN; used as the fallback when no stored or predicted language
     * applies.
     */
    public static final String LANGUAGE_DEFAULT_EN = "en_US";
    public static final String LANGUAGE_PT = "pt_BR";

    // APP IS NATIVE ON THESE LANGUAGES
    public static final List<String> NATIVE_LANGUAGES = Arrays.asList(LANGUAGE_EN, LANGUAGE_ES, LANGUAGE_PT);

    /**
     * Content levels. textCode is both the preference key suffix for download flags and the code
     * that PurchasesManager stage lists and pipe-joined level strings use; GENERAL's code "BASIC"
     * matches GENERAL_DOWNLOADED_PREFIX.
     */
    public enum Level {
        GENERAL("BASIC"), HOME("level_home"), FARM("level_farm"), JUNGLE("level_jungle"), SEA("level_sea"),
        FOREST("level_forest"), BIRDS("level_birds"), ICE("level_ice"), DINOS("level_dinos");

        public String textCode;


        Level(String textCode) {
            this.textCode = textCode;
        }

        /**
         * Any unknown code, including "BASIC", yields GENERAL, so callers test for GENERAL to drop
         * codes they don't recognise.
         */
        public static Level getLevelFromCode(String code) {
            Level level = GENERAL;
            switch (code) {
                case "level_home":
                    level = HOME;
                    break;
                case "level_farm":
                    level = FARM;
                    break;
                case "level_jungle":
                    level = JUNGLE;
                    break;
                case "level_sea":
                    level = SEA;
                    break;
                case "level_forest":
                    level = FOREST;
                    break;
                case "level_birds":
                    level = BIRDS;
                    break;
                case "level_ice":
                    level = ICE;
                    break;
                case "level_dinos":
                    level = DINOS;
                    break;
                default:
                    break;
            }
            return level;
        }

        /**
         * Expands a code to its levels: "BASIC" gives [GENERAL], "level_farm|level_sea" gives
         * [FARM, SEA], and unknown parts are dropped, so "level_x" gives an empty list.
         */
        public static List<Level> getLevels(String levelCode) {
            List<Level> levels = new ArrayList<>();
            if (levelCode.equals(Level.GENERAL.textCode)) {
                levels.add(Level.GENERAL);
            } else {
                for (String sublevel : getSublevelsOrSelf(levelCode)) {
                    Level level = Level.getLevelFromCode(sublevel);
                    if (!level.equals(Level.GENERAL)) {
                        levels.add(level);
                    }
                }
            }
            return levels;
        }

        /**
         * Splits on a literal pipe (escaped because split takes a regex); a code with no pipe
         * comes back as a one-element list.
         */
        private static List<String> getSublevelsOrSelf(String levelCode) {
            List<String> sublevels = new ArrayList<>();
            if (levelCode.contains("|")) {
                String[] storedCodes = levelCode.split("\\|");
                for (String code : storedCodes) {
                    sublevels.add(code);
                }
            } else {
                sublevels.add(levelCode);
            }
            return sublevels;
        }
    }

    /**
     * Preference key holding the last native language saved, which onCancelDownload falls back to.
     */
    private static final String LAST_LANGUAGE = "oldLanguage";
    private static final String GENERAL_DOWNLOADED_PREFIX = "BASIC";
    private static final String DOWNLOADED_PREFIX = "_DOWNLOADED_";
    private static final String NO_DOWNLOAD_URL = "noUrl";

    /**
     * Built lazily by getLanguageList and kept for the life of the instance.
     */
    private List<Language> allLanguages = null;

    public String getLastLanguage() {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        // Defaults to en_US when no native language has ever been saved.
        return preferences.getString(LAST_LANGUAGE, LANGUAGE_DEFAULT_EN);
    }

    public String getCurrentLanguage() {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        return preferences.getString("CurrentLanguage", LANGUAGE_DEFAULT);
    }

    /**
     * Returns the first listed language whose code holds the locale language followed by "_" or,
     * when the country is set, "_" plus the country, so a country match can pick a code in a
     * different language. Example: with locale pt/BR, the first entry containing "pt_" or "_BR"
     * wins. Two overrides follow: en_US on a GB device becomes en_GB, and es_ES on any non-ES
     * device becomes es_MX. With no match the result stays "default".
     */
    public String predictCurrentLanguage() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String choosedLanguage = LANGUAGE_DEFAULT;
        boolean found = false;
        List<Language> languages = getLanguageList();
        Iterator<Language> languageIterator = languages.iterator();
        while (!found && languageIterator.hasNext()) {
            Language tempLanguage = languageIterator.next();
            if (tempLanguage.code.contains(language + "_")) {
                choosedLanguage = tempLanguage.code;
                found = true;
            }
            if (!country.isEmpty() && tempLanguage.code.contains("_" + country)) {
                choosedLanguage = tempLanguage.code;
                found = true;
            }
        }
        if (choosedLanguage.equals(LANGUAGE_DEFAULT_EN) && country.equals("GB")) {
            choosedLanguage = "en_GB";
        } else if (choosedLanguage.equals("es_ES") && !country.equals("ES")) {
            choosedLanguage = "es_MX";
        }
        return choosedLanguage;
    }

    /**
     * A prediction outside the native list is used for this session only and is not saved, so it
     * is predicted again on the next call; a native prediction is saved, which needs no download
     * because native languages count as downloaded.
     */
    public void loadCurrentLanguage() {
        String lang = getCurrentLanguage();
        if (lang.equals(LANGUAGE_DEFAULT)) {
            lang = predictCurrentLanguage();
            if (!NATIVE_LANGUAGES.contains(lang)) {
                lang = LANGUAGE_DEFAULT_EN;
            } else {
                saveLanguage(lang);
            }
        }
        setLanguage(lang);
    }

    /**
     * Only the language part of the code reaches the Locale: es_MX gives "es", pt_BR gives "pt",
     * "ar_SA" gives "ar", and every other code, including downloadable ones, gives "en", with
     * translated strings coming from the dictionary instead.
     */
    public void setLanguage(String lang) {
        String prefix = "en";
        switch (lang) {
            case LANGUAGE_ES:
                prefix = "es";
                break;
            case LANGUAGE_PT:
                prefix = "pt";
                break;
            case "ar_SA":
                prefix = "ar";
                break;
            default:
                prefix = "en";
                break;
        }
        Log.i("LanguageManager", "Language setted " + prefix + " from code " + lang);
        Locale myLocale = new Locale(prefix);
        LocaleHelper.setLocale(mContext.getApplicationContext(), myLocale);
        // Also reports the full code, not the prefix, as a user property to remote config.
        RemoteConfigHelper.getInstance(mContext).setUserPropertySelectedLang(lang);
    }

    /**
     * Writes the choice synchronously with commit, then starts downloads for any missing levels;
     * the return value tells the caller whether a download was started.
     */
    public boolean saveLanguage(String lang) {
        Log.i("LanguageManager", "Language saved: " + lang);
        boolean isDownloadRequired = false;
        SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("CurrentLanguage", lang);
        // Only native languages become the fallback, so a cancelled download never reverts to
        // another language that is not yet downloaded.
        if (NATIVE_LANGUAGES.contains(lang)) {
            editor.putString(LAST_LANGUAGE, lang);
        }
        editor.commit();
        isDownloadRequired = !isLanguageFullyDownloaded(lang);
        if (isDownloadRequired) {
            initializeFullLanguageDownload(lang);
        }
        return isDownloadRequired;
    }

    /**
     * Cancels the download service, reverts to the last native language, and, if the cancelled
     * language was incomplete, clears all its level flags and deletes its folder under the pack
     * path. The language code is read before saveLanguage changes "CurrentLanguage", so the
     * cleanup targets the cancelled language.
     */
    public void onCancelDownload() {
        String actual = getCurrentLanguage();
        if (!actual.equals(LANGUAGE_DEFAULT)) {
            Intent intent = new Intent("net.bravara.android.playkids.animals.services.DownloadLanguageService.CANCEL");
            intent.setPackage(mContext.getPackageName());
            mContext.startService(intent);
            String oldLang = getLastLanguage();
            saveLanguage(oldLang);
            setLanguage(oldLang);
            if (!isLanguageFullyDownloaded(actual)) {
                Level[] availableLevels = Level.values();
                SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
                for (Level level : availableLevels) {
                    // Level.values() includes GENERAL, whose code "BASIC" is the same key
                    // isLanguageDownloaded checks, so the base pack is marked missing too.
                    editor.putBoolean(actual + DOWNLOADED_PREFIX + level.textCode, false);
                }
                editor.commit();
                String rootPath = MainActivity.getPackPath(mContext);
                File root = new File(rootPath);
                if (root.exists()) {
                    if (root.isDirectory()) {
                        File sonRoot = new File(rootPath + "/" + actual);
                        if (sonRoot.exists()) {
                            if (sonRoot.isDirectory()) {
                                deleteDirectory(sonRoot);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes files and subdirectories depth first, ignoring the result of each file delete; the
     * return value is only whether the directory itself was removed. If listFiles returns null it
     * returns true without deleting anything.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (null == files) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (directory.delete());
    }

    /**
     * Marks the base pack of every non-native language as not downloaded, maps a stored two-letter
     * code ("es", "en", "pt") to its full code and saves it, then renames pack folders "EN", "ES"
     * and "PT" to en_US, es_MX and pt_BR.
     */
    public void onPackageChange() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
        for (Language lang : getLanguageList()) {
            if (!NATIVE_LANGUAGES.contains(lang.code)) {
                editor.putBoolean(lang.code + DOWNLOADED_PREFIX + GENERAL_DOWNLOADED_PREFIX, false);
            }
        }
        editor.commit();
        String currentLang = getCurrentLanguage();
        String lang = LANGUAGE_DEFAULT;
        switch (currentLang) {
            case "es":
                lang = LANGUAGE_ES;
                break;
            case "en":
                lang = LANGUAGE_EN;
                break;
            case "pt":
                lang = LANGUAGE_PT;
                break;
            default:
                lang = LANGUAGE_DEFAULT;
                break;
        }
        if (!lang.equals(LANGUAGE_DEFAULT)) {
            // saveLanguage here can start downloads, since the flags cleared above make non-native
            // languages incomplete.
            setLanguage(lang);
            saveLanguage(lang);

        }
        String rootPath = MainActivity.getPackPath(mContext);
        if (rootPath != null) {
            File root = new File(rootPath);
            if (root.exists() && root.isDirectory()) {
                renameFolder(rootPath, "EN", LANGUAGE_EN);
                renameFolder(rootPath, "ES", LANGUAGE_ES);
                renameFolder(rootPath, "PT", LANGUAGE_PT);
            }
        }
    }

    /**
     * Returns true when there is no folder to rename, so false only means a rename was tried and
     * failed.
     */
    private boolean renameFolder(String folder, String old, String newFolder) {
        File toRename = new File(folder + "/" + old);
        if (toRename.exists() && toRename.isDirectory()) {
            return toRename.renameTo(new File(folder + "/" + newFolder));
        }
        return true;
    }

    private Context mContext;
    private String loadedLanguage;
    private Map<String, String> languageDictionary;

    /**
     * Double-checked locking on a volatile field; the context passed on the first call is the one
     * every later caller uses.
     */
    private volatile static LanguageManager instance = null;

    private LanguageManager(Context context) {
        mContext = context;
        languageDictionary = new HashMap();
    }

    public static LanguageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * For a non-native language the resource's entry name (e.g. "buy_farm" for R.string.buy_farm)
     * is the dictionary key; if it has no entry, the Android string for the device resources is
     * returned.
     */
    public CharSequence getLocalizedResource(int resId) {
        String currentLanguage = getCurrentLanguage();
        CharSequence text = null;
        if (!NATIVE_LANGUAGES.contains(currentLanguage)) {
            text = getStringFromLanguage(currentLanguage, mContext.getResources().getResourceEntryName(resId));
        }
        if (text == null) {
            text = mContext.getResources().getString(resId);
        }
        return text;
    }

    /**
     * Builds a " + " joined list of localized pack names. buy_pack_all adds forest and birds, then
     * falls through to add ice and dinos, giving four names; buy_pack_id gives ice and dinos;
     * buy_pack_fb gives forest and birds; any other id gives its own single name.
     */
    public String getNotificationLevel(int levelId) {
        List<Integer> codes = new ArrayList<>();
        switch (levelId) {
            case R.string.buy_pack_all:
                codes.add(R.string.buy_forest);
                codes.add(R.string.buy_birds);
            case R.string.buy_pack_id:
                codes.add(R.string.buy_ice);
                codes.add(R.string.buy_dinos);
                break;
            case R.string.buy_pack_fb:
                codes.add(R.string.buy_forest);
                codes.add(R.string.buy_birds);
                break;
            default:
                codes.add(levelId);
                break;
        }
        String res = "";
        for (Integer id : codes) {
            if (!res.equals("")) {
                res += " + ";
            }
            res += getLocalizedResource(id);
        }
        return res;
    }

    /**
     * Non-native languages look up the English text with spaces turned into underscores, so "polar
     * bear" uses the key "polar_bear". es_MX and pt_BR take the given Spanish or Portuguese text
     * instead, and whenever the result is null the English text is returned.
     */
    public String getLocalizedName(String text, String textEs, String textPt) {
        String currentLanguage = getCurrentLanguage();
        String textResult = null;
        if (!NATIVE_LANGUAGES.contains(currentLanguage)) {

            CharSequence tempText = getStringFromLanguage(currentLanguage, text.replace(" ", "_"));
            if (tempText != null) {
                textResult = tempText.toString();
            }
        }
        if(currentLanguage.equals(LANGUAGE_ES)){
            textResult = textEs;
        }else if(currentLanguage.equals(LANGUAGE_PT)){
            textResult = textPt;
        }
        if (textResult == null) {
            textResult = text;
        }
        return textResult;
    }

    private CharSequence getStringFromLanguage(String language, String text) {
        CharSequence translation = null;
        loadLanguageStrings(language);
        translation = languageDictionary.get(text);
        if (translation != null) {
            // Translation files store line breaks as a literal backslash followed by n; this turns
            // them into real newlines.
            translation = translation.toString().replace("\\n", "\n");
        } else {
            Log.w("LanguageManager", "No translation found for " + text + " on " + language);
        }
        return translation;
    }

    /**
     * The dictionary is rebuilt only when the requested language differs from the one last loaded.
     * onLanguageLevelDownloaded clears loadedLanguage to force a reload. Native languages never
     * load anything, so lookups for them return null.
     */
    private void loadLanguageStrings(String language) {
        if (!NATIVE_LANGUAGES.contains(language) && (loadedLanguage == null || !loadedLanguage.equals(language))) {
            loadedLanguage = language;
            languageDictionary.clear();
            InputStream inputStream = null;
            try {
                inputStream = mContext.getAssets().open(language + "_popup.lang");
            } catch (Exception e) {
                inputStream = null;
            }
            if (inputStream != null) {
                BufferedReader reader = null;
                try {
                    // Each line is split on "=" and kept only if that gives exactly two parts:
                    // "dog=perro" is stored, while "a=b=c", "key=" (trailing empty part dropped by
                    // split) and lines without "=" are skipped. Read errors are swallowed, so a
                    // partly read file keeps the lines read before the error.
                    reader = new BufferedReader(new InputStreamReader(inputStream, languageFileFormat(language)));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] split = line.split("=");
                        if (split.length == 2) {
                            languageDictionary.put(split[0], split[1]);
                        }
                    }
                } catch (Exception e) {
                }
                IoUtils.closeSilently(reader);
                IoUtils.closeSilently(inputStream);
            }
            // Downloaded level files override the bundled popup strings
            List<String> fileNames = languageFileNames(language);
            for (String fileName : fileNames) {
                FileInputStream stream = null;
                try {
                    // A missing file makes the FileInputStream constructor throw, which is caught
                    // and treated as no file.
                    String tempPath = MainActivity.getPackPath(mContext) + "/" + language + "/" + fileName;
                    stream = new FileInputStream(tempPath);
                } catch (Exception e) {
                    stream = null;
                }
                if (stream != null) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(stream, languageFileFormat(language)));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] split = line.split("=");
                            if (split.length == 2) {
                                languageDictionary.put(split[0], split[1]);
                            }
                        }
                    } catch (Exception e) {
                    }
                    IoUtils.closeSilently(reader);
                    IoUtils.closeSilently(stream);
                }
            }
        }
    }

    /**
     * Lists the expected file names for every level flagged as downloaded, in enum order; for a
     * native language every level qualifies because the flag check always returns true.
     */
    public List<String> languageFileNames(String language) {
        List<String> fileNames = new ArrayList<>();
        Level[] levels = Level.values();
        for (Level level : levels) {
            if (isLanguageLevelDownloaded(language, level)) {
                fileNames.add(getLanguageFileName(language, level));
            }
        }
        return fileNames;
    }

    public boolean isLanguageDownloaded(String language) {
        return isLanguageLevelDownloaded(language, GENERAL_DOWNLOADED_PREFIX);
    }

    public boolean isLanguageLevelDownloaded(String language, String level) {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        boolean downloaded = preferences.getBoolean(language + DOWNLOADED_PREFIX + level, false);
        // Native languages return true whatever the stored flag says.
        return downloaded || NATIVE_LANGUAGES.contains(language);
    }

    public boolean isLanguageLevelDownloaded(String language, Level level) {
        return isLanguageLevelDownloaded(language, level.textCode);
    }

    /**
     * Uses only the first level of the code, so "level_farm|level_sea" names the farm file. An
     * unknown code other than "BASIC" gives an empty list from getLevels and get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getLanguageFileName(String language, String levelCode) {
        Level level = Level.getLevels(levelCode).get(0);
        return getLanguageFileName(language, level);
    }

    public String getLanguageFileName(String language, Level level) {
        String res = NO_DOWNLOAD_URL;
        switch (level) {
            case GENERAL:
                res = language + "_general.lang";
                break;
            case HOME:
                res = language + "_home.lang";
                break;
            case FARM:
                res = language + "_farm.lang";
                break;
            case JUNGLE:
                res = language + "_jungle.lang";
                break;
            case SEA:
                res = language + "_sea.lang";
                break;
            case FOREST:
                res = language + "_forest.lang";
                break;
            case BIRDS:
                res = language + "_birds.lang";
                break;
            case ICE:
                res = language + "_ice.lang";
                break;
            // DINOS maps to the "_insects" file name; the same holds for its zip in
            // getDownloadUrl.
            case DINOS:
                res = language + "_insects.lang";
                break;
            default:
                res = NO_DOWNLOAD_URL;
                break;
        }
        return res;
    }

    /**
     * Takes the first level of the code in the same way as getLanguageFileName, with the same
     * exception on unknown codes, and builds the URL twice, once for the log and once for the
     * return.
     */
    public String getDownloadUrl(String language, String levelCode) {
        Level level = Level.getLevels(levelCode).get(0);
        Log.d("DOWNLOAD", "getDownloadUrl: " + getDownloadUrl(language, level));
        return getDownloadUrl(language, level);
    }

    public String getDownloadUrl(String language, Level level) {
        String res = NO_DOWNLOAD_URL;
        switch (level) {
            case GENERAL:
                res = language + "_general_v2.zip";
                break;
            case HOME:
                res = language + "_home.zip";
                break;
            case FARM:
                res = language + "_farm.zip";
                break;
            case JUNGLE:
                res = language + "_jungle.zip";
                break;
            case SEA:
                res = language + "_sea.zip";
                break;
            case FOREST:
                res = language + "_forest.zip";
                break;
            case BIRDS:
                res = language + "_birds.zip";
                break;
            case ICE:
                res = language + "_ice.zip";
                break;
            case DINOS:
                res = language + "_insects.zip";
                break;
            default:
                res = NO_DOWNLOAD_URL;
                break;
        }
        // The archive name is appended to the base URL from PurchasesManager; GENERAL uses the
        // "_general_v2.zip" name.
        return PurchasesManager.getInstance(mContext).getBaseDownloadURL() + res;
    }

    public void onLanguageDownloaded(String language) {
        onLanguageLevelDownloaded(language, GENERAL_DOWNLOADED_PREFIX);
    }

    /**
     * Clearing loadedLanguage makes the next string lookup rebuild the dictionary so the new level
     * file is included.
     */
    public void onLanguageLevelDownloaded(String language, String level) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(language + DOWNLOADED_PREFIX + level, true);
        editor.commit();
        loadedLanguage = null;
    }

    /**
     * Levels that aren't GENERAL or listed in PurchasesManager's free or premium stages, and
     * levels already downloaded, are skipped inside initializeLevelLanguageDownload.
     */
    public void initializeFullLanguageDownload(String language) {
        Level[] levels = Level.values();
        for (Level level : levels) {
            initializeLevelLanguageDownload(language, level.textCode);
        }
    }

    /**
     * Same level filter as getLanguageLevels and initializeLevelLanguageDownload: true only if
     * GENERAL and every free or premium stage is flagged for the language. It is always true for
     * native languages.
     */
    public boolean isLanguageFullyDownloaded(String language) {
        boolean result = true;
        Level[] levels = Level.values();
        for (Level level : levels) {
            if (level.equals(Level.GENERAL) || PurchasesManager.freeStages.contains(level.textCode) || PurchasesManager.premiumStages.contains(level.textCode)) {
                result &= isLanguageLevelDownloaded(language, level.textCode);
            }
        }
        return result;
    }

    public List<String> getLanguageLevels() {
        List<String> l = new ArrayList<>();
        Level[] levels = Level.values();
        for (Level level : levels) {
            if (level.equals(Level.GENERAL) || PurchasesManager.freeStages.contains(level.textCode) || PurchasesManager.premiumStages.contains(level.textCode)) {
                l.add(level.textCode);
            }
        }
        return l;
    }

    /**
     * The level is registered with LevelDownloadManager before the service intent is sent; the
     * service gets the URL, codes, and final and temporary paths as extras.
     */
    public void initializeLevelLanguageDownload(String language, String levelCode) {
        if (levelCode.equals(Level.GENERAL.textCode) || PurchasesManager.freeStages.contains(levelCode) || PurchasesManager.premiumStages.contains(levelCode)) {
            if (!isLanguageLevelDownloaded(language, levelCode)) {
                LevelDownloadManager.getInstance(mContext).onLanguageLevelRequested(language, levelCode);
                Intent intent = new Intent("net.bravara.android.playkids.animals.services.DownloadLanguageService.DOWNLOAD");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("urlToDownloadFrom", getDownloadUrl(language, levelCode));
                intent.putExtra("langCode", language);
                intent.putExtra("levelCode", levelCode);
                intent.putExtra("finalPath", MainActivity.getPackPath(mContext));
                intent.putExtra("temporaryPath", MainActivity.getTempPath(mContext));
                mContext.startService(intent);
            }
        }
    }

    /**
     * The three typed arrays are parallel and read by index, with the flag array's length as the
     * count, so the name and code arrays need at least as many entries. A missing flag falls back
     * to a transparent color resource.
     */
    public List<Language> getLanguageList() {
        if (allLanguages == null) {
            allLanguages = new ArrayList<>();
            Resources res = mContext.getResources();
            TypedArray names_flag_array = res.obtainTypedArray(R.array.menu_flags);
            TypedArray names_name_array = res.obtainTypedArray(R.array.menu_names);
            TypedArray names_lang_array = res.obtainTypedArray(R.array.menu_langs);
            for (int i = 0; i < names_flag_array.length(); i++) {
                Language tempLang = new Language();
                tempLang.name = names_name_array.getString(i).toUpperCase();
                tempLang.flagResource = names_flag_array.getResourceId(i, android.R.color.transparent);
                tempLang.code = names_lang_array.getString(i);
                allLanguages.add(tempLang);
            }
            names_flag_array.recycle();
            names_name_array.recycle();
            names_lang_array.recycle();
        }
        return allLanguages;
    }

    public static class Language {
        public int flagResource;
        public String name;
        public String code;
    }

    private static final String TUTORIAL_JSON = "tutorialTexts.json";
    private String jsonTutorial;

    /**
     * Reads the whole asset in one read sized by available(); on an IOException it returns null.
     */
    private String getTutorialJSONLocal() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(TUTORIAL_JSON);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Must run before getTutorialLocalizedString, which parses jsonTutorial on every call.
     */
    public void initializeTutorialTraductions() {
        jsonTutorial = getTutorialJSONLocal();
    }

    /**
     * With a number the path is "Tutorial" + num, then the text, then the current language code,
     * e.g. Tutorial2 → welcome → es_MX; an empty number skips the first step. Any missing key
     * returns an empty string.
     */
    public String getTutorialLocalizedString(String num, String text) {
        String name;
        try {
            JSONObject jo = new JSONObject(jsonTutorial);
            if (!num.equals("")) {
                JSONObject jt = jo.getJSONObject("Tutorial" + num);
                JSONObject jm = jt.getJSONObject(text);
                name = jm.getString(getCurrentLanguage());
            } else {
                JSONObject jt = jo.getJSONObject(text);
                name = jt.getString(getCurrentLanguage());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    private static final String NUMBER_TRANSLATION_JSON = "numberTranslation.json";
    private String jsonNumbersAdultGate;

    private String getNumberTranslationJSONLocal() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(NUMBER_TRANSLATION_JSON);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Must run before getNumberTranslationLocalizedString, which parses jsonNumbersAdultGate on
     * every call.
     */
    public void initializeNumberTranslation() {
        jsonNumbersAdultGate = getNumberTranslationJSONLocal();
    }

    /**
     * Looks up num, then the text, then the current language code; any missing key returns an
     * empty string.
     */
    public String getNumberTranslationLocalizedString(String num, String text) {
        String name;
        try {
            JSONObject jo = new JSONObject(jsonNumbersAdultGate);
            JSONObject jt = jo.getJSONObject(num);
            JSONObject jm = jt.getJSONObject(text);
            name = jm.getString(getCurrentLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    /**
     * Returns UTF-8 for every language; both the asset and the downloaded .lang readers use it.
     */
    public String languageFileFormat(String language) {
        return "UTF-8";
    }

}
