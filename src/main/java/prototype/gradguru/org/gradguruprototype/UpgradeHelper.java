/*
 * Gathers locally stored account data into one map under the keys "user", "ledgers", "tokens",
 * "user_id", "email" and "facebook_id". Tokens and ids come from two private SharedPreferences
 * files opened once in the constructor. The user and ledger records are JSON files in app storage,
 * read through FileUtil.readFromFile and parsed with Gson. Each step writes only when its source
 * exists and parses, and logs otherwise, so any key may be absent from the result. Every step
 * writes into the shared upgradeMap field, which is never cleared.
 */
package prototype.gradguru.org.gradguruprototype;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prototype.gradguru.org.gradguruprototype.util.FileUtil;

public class UpgradeHelper {

    final String TAG = "FLUTTER UPGRADE";

    final String SETTINGS_FILE_NAME = "gradguru_preferences";
    final String FB_SETTINGS_FILE_NAME = "fbuser_preferences";
    final String FILE_NAME_LEDGER= "gradguru-student-ledger";
    final String FILE_NAME_STUDENT = "gradguru-student";
    final String KEY_LEGACY_TOKEN = "legacy_token";
    final String KEY_STUDENT_TOKEN = "student_token";
    final String KEY_ANONYMOUS_TOKEN = "anonymous_token";
    final String KEY_USER_ID = "gg_student_id";
    final String KEY_EMAIL = "user_email";
    final String KEY_FACEBOOK_ID = "FB_ID";

    final String USER = "user";
    final String LEDGERS = "ledgers";
    final String TOKENS = "tokens";

    private Context ctx;
    /**
     * Lives as long as the helper, so a second generateUpgradeMap call overwrites the keys it
     * finds but keeps earlier entries whose source has since disappeared.
     */
    private Map<String, Object> upgradeMap;
    private SharedPreferences prefs;
    private SharedPreferences fbPrefs;


    public UpgradeHelper(Context ctx) {
        this.ctx = ctx;
        this.upgradeMap = new HashMap<>();


        this.prefs = ctx.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        this.fbPrefs = ctx.getSharedPreferences(FB_SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Run all the steps in building the map to upgrade
     */
    Map<String, Object> generateUpgradeMap() {
        // The four steps write disjoint keys, so their order does not change the resulting map.
        addTokensMap();
        readUserJson();
        readUserLedger();
        addOtherInfo();

        return this.upgradeMap;

    }


    /**
     * Read user json
     */
    void readUserJson() {

        String userFileContent = FileUtil.readFromFile(this.ctx, FILE_NAME_STUDENT);

        if (userFileContent != null) {
            Gson gson = new Gson();
            // Parsed as a raw Map, so nested values come back as Gson's default map and list
            // types, with numbers as Double.
            Map map = gson.fromJson(userFileContent, Map.class);

            if (map != null) {
                this.upgradeMap.put(USER, map);
            } else {
                Log.e(TAG, "Unable to parse user json!");
            }

        } else {
            Log.e(TAG, "Unable to read user file!");
        }
    }

    /**
     * Read student ledgers
     */
    void readUserLedger() {
        String userLedgerContent = FileUtil.readFromFile(this.ctx, FILE_NAME_LEDGER);

        if (userLedgerContent != null) {
            Gson gson = new Gson();
            // The anonymous subclass captures the generic type so Gson builds a list of
            // string-keyed maps; the ledger file must therefore hold a JSON array at its top
            // level.
            Type ledgerType = new TypeToken<List<Map<String, Object>>>(){}.getType();
            List<Map<String, Object>> list = gson.fromJson(userLedgerContent, ledgerType);

            if (list != null) {
                this.upgradeMap.put(LEDGERS, list);
            } else {
                Log.e(TAG, "Unable to parse ledgers json!");
            }
        } else {
            Log.e(TAG, "Unable to read ledgers file!");
        }
    }

    /**
     * Get all tokens
     */
    void addTokensMap() {
        // Entries reuse the preference key names, so a stored legacy token appears as
        // "legacy_token" inside the "tokens" map.
        Map<String, String> tokensMap = new HashMap<>();

        String legacyToken = this.prefs.getString(KEY_LEGACY_TOKEN, null);
        if (legacyToken != null) {
            tokensMap.put(KEY_LEGACY_TOKEN, legacyToken);
        }

        String anonymousToken = this.prefs.getString(KEY_ANONYMOUS_TOKEN, null);
        if (anonymousToken != null) {
            tokensMap.put(KEY_ANONYMOUS_TOKEN, anonymousToken);
        }

        String studentToken = this.prefs.getString(KEY_STUDENT_TOKEN, null);
        if (studentToken != null) {
            tokensMap.put(KEY_STUDENT_TOKEN, studentToken);
        }

        // With no stored token, the "tokens" key is left out entirely rather than mapped to an
        // empty map.
        if (tokensMap.size() > 0) {
            upgradeMap.put(TOKENS, tokensMap);
        }
    }


    /**
     * Read user id, email and facebook id
     */
    void addOtherInfo() {
        // Result keys here are renamed from the preference keys; for example, "gg_student_id" is
        // exposed as "user_id".
        String ggUserId = this.prefs.getString(KEY_USER_ID, null);
        if ( ggUserId != null) {
            upgradeMap.put("user_id", ggUserId);
        }

        String emailString = this.prefs.getString(KEY_EMAIL, null);
        if (emailString != null) {
            upgradeMap.put("email", emailString);
        }

        // This id is read from the second preferences file, hence fbPrefs rather than prefs.
        String facebookId = this.fbPrefs.getString(KEY_FACEBOOK_ID, null);
        if (facebookId != null) {
            upgradeMap.put("facebook_id", facebookId);
        }
    }
}
