/*
 * Loads localized UI strings keyed by TXT_ ids from a spreadsheet-style XML asset into static
 * maps. setLanguage must run before translate can return anything but the key. In each worksheet,
 * the first row is a header that picks the column for the requested language and the English
 * column; later rows fill both maps. For Portuguese, a built-in table then overrides sheet values.
 * format fills {n} placeholders in a translated string.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

public final class Texts {
    public static final String LANG_PT = "pt";
    public static final String LANG_EN = "en";

    /**
     * translations holds the chosen language's text, and englishTexts holds the English column for
     * the same keys.
     */
    private static final ObjectMap<String, String> translations = new ObjectMap<>();
    private static final ObjectMap<String, String> englishTexts = new ObjectMap<>();
    private static String currentLanguage;

    // Portuguese texts that override the sheet values
    private static final String[][] defaultEntries = {
        {"TXT_YOU_WERE_KILL_BY", "VOCÊ FOI MORTO POR"},
        {"TXT_BACKBAG", "COSTAS"},
        {"TXT_BAG", "MOCHILA"},
        {"TXT_SKATEBOARD", "SKATE"},
        {"TXT_MUSICBOX", "CAIXA DE SOM"},
        {"TXT_ROCKGUITAR", "GUITARRA"},
        {"TXT_CHANGE_POSITION", "MUDAR POSIÇÃO"},
        {"TXT_RESET_DEFAULT", "PADRÃO"},
        {"TXT_UPGRADE", "MELHORAR"},
        {"TXT_UPGRADE_REQUIRED", "Para melhorar"},
        {"TXT_UPGRADE_PATH", "CAMINHO DE MELHORIA"},
        {"TXT_ALERT_UPGRADE", "Você não tem o necessário para melhorar"},
        {"TXT_WEAPON_LEVEL", "NÍVEL {0}"},
        {"TXT_ACHIEVEMENT_UPGRADE_WEAPON", "MELHORAR ARMA"},
        {"TXT_ACHIEVEMENT_UPGRADE_WEAPON_INFO", "Melhore <1>{0}<0> arma(s)"},
        {"TXT_ACHIEVEMENT_PURCHASE_CONSUMER", "COMPRAR CONSUMÍVEL"},
        {"TXT_ACHIEVEMENT_PURCHASE_CONSUMER_INFO", "Compre <1>{0}<0> pacote(s) de kit de vida"},
        {"TXT_ACHIEVEMENT_PLAY_FREE_MATCH", "JOGAR TODOS CONTRA TODOS"},
        {"TXT_ACHIEVEMENT_PLAY_FREE_MATCH_INFO", "Complete <1>{0}<0> partida(s) de todos contra todos"},
        {"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH", "JOGAR EM EQUIPE"},
        {"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH_INFO", "Complete <1>{0}<0> partida(s) em equipe"},
        {"TXT_ACHIEVEMENT_WIN_PVP", "VENCER PARTIDAS"},
        {"TXT_ACHIEVEMENT_WIN_PVP_INFO", "Vença <1>{0}<0> partida(s) contra jogadores"},
        {"TXT_ACHIEVEMENT_KILL_BOT_INFO", "Mate <1>{0}<0> bot(s) no treino"},
        {"TXT_CLAIMED", "Recebido"},
        {"TXT_DAILYQUEST", "MISSÕES DIÁRIAS"},
        {"TXT_WARNING_BOMB_ACTIVATED", "BOMBA ATIVADA"},
        {"TXT_WARNING_BOMB_DEACTIVATED", "BOMBA DESATIVADA"},
        {"TXT_NOTIFICATION_LOST_INTERNET", "O seu dispositivo está offline.\nConecte-se à internet para ativar o modo on-line"},
        {"TXT_QUESTION_ACTIVE_ITEM", "Tem certeza que deseja ativar este item?"},
        {"TXT_TRANSACTION_HISTORY", "Histórico de Transações"},
    };

    private Texts() {
    }

    public static void setLanguage(String language) {
        // Calling again with the current language does nothing; any other call clears and rebuilds
        // both maps from the asset. A null language throws NullPointerException here.
        if (language.equals(currentLanguage)) return;
        translations.clear();
        englishTexts.clear();
        XmlReader.Element root = new XmlReader().parse(Gdx.files.internal("gwm/Texts/Texts.xml"));
        for (XmlReader.Element sheet : root.getChildrenByName("Worksheet")) {
            XmlReader.Element table = sheet.getChildByName("Table");
            if (table == null) continue;
            int languageIndex = -1;
            // English defaults to column 1 when no English header exists. A languageIndex of -1
            // means there is no column for the requested language, so every value falls back to
            // English.
            int englishIndex = 1;
            boolean headers = true;
            for (XmlReader.Element row : table.getChildrenByName("Row")) {
                String[] values = SpreadsheetReader.parseRow(row);
                if (headers) {
                    for (int i = 0; i < values.length; i++) {
                        boolean english = values[i].equals("LANG_ENGLISH") || values[i].equals("LANG_EN");
                        if (english) englishIndex = i;
                        // "pt" needs a LANG_PORTUGUESE column, while any other code, such as "fr",
                        // selects the English column.
                        if (language.equals(LANG_PT) ? values[i].equals("LANG_PORTUGUESE") : english) languageIndex = i;
                    }
                    headers = false;
                    continue;
                }
                // Rows whose first cell is not a TXT_ id, such as blank rows, are skipped.
                if (values.length == 0 || !values[0].startsWith("TXT_")) continue;
                String value = languageIndex >= 0 && languageIndex < values.length ? values[languageIndex] : "";
                String english = englishIndex < values.length ? values[englishIndex] : "";
                // An empty translation cell falls back to the English text.
                if (value.isEmpty()) value = english;
                // The sheet stores line breaks as the literal "&#10;", which becomes a real
                // newline here.
                englishTexts.put(values[0], english.replace("&#10;", "\n"));
                translations.put(values[0], value.replace("&#10;", "\n"));
            }
        }
        if (language.equals(LANG_PT)) {
            // This runs after every sheet is read, so these entries win over sheet values and also
            // add keys the sheet lacks.
            for (String[] text : defaultEntries) translations.put(text[0], text[1]);
        }
        currentLanguage = language;
    }

    public static String translate(String key) {
        if (key == null) return "";
        // Strings without the TXT_ prefix pass through unchanged, and unknown keys return the key
        // itself.
        if (!key.startsWith("TXT_")) return key;
        String value = translations.get(key);
        return value == null ? key : value;
    }

    public static String translateEnglish(String key) {
        String value = englishTexts.get(key);
        // Falls back to the current-language text when the English value is missing or empty.
        return value == null || value.isEmpty() ? translate(key) : value;
    }

    public static String format(String key, Object... args) {
        String value = translate(key);
        for (int i = 0; i < args.length; i++) {
            // For example, format("TXT_WEAPON_LEVEL", 3) in Portuguese yields "NÍVEL 3".
            // Placeholders without a matching argument, and tags like <1>, stay as written.
            value = value.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return value;
    }
}
