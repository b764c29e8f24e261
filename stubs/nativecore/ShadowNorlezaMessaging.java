// Stand-in for the native core libTgomaManagers (see NativeCore): NorlezaMessaging's native
// methods. sendMessage answers the JSON that passToJNI parses, {"succeeded":…,"payload":"…"}, for
// the game directory actions and the notices the core only takes; any other action fails.
package nativecore;

import com.norleza.springfreegames.plugins.NorlezaMessaging;

import android.content.res.AssetManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NorlezaMessaging.class)
public class ShadowNorlezaMessaging {
    /** The system property that getRaygunApiKey answers. */
    public static final String RAYGUN_API_KEY_PROPERTY = "raygun.apiKey";

    @Implementation
    protected void initialise(AssetManager assetManager) {
        NativeCore.record("NorlezaMessaging.initialise", assetManager);
        NativeCore.s_assets = assetManager;
    }

    @Implementation
    protected String getRaygunApiKey() {
        NativeCore.record("NorlezaMessaging.getRaygunApiKey");
        return System.getProperty(RAYGUN_API_KEY_PROPERTY, "");
    }

    @Implementation
    protected String sendMessage(String module, String action, String payload) throws JSONException, IOException {
        NativeCore.record("NorlezaMessaging.sendMessage", module, action, payload);
        boolean succeeded = true;
        String answer = "";
        switch (action) {
            case "getGameIsDownloaded":
                answer = String.valueOf(NativeCore.s_downloadedGames.contains(game(payload)));
                break;
            case "setGameIsDownloaded":
                NativeCore.s_downloadedGames.add(game(payload));
                answer = "true";
                break;
            case "getGameIsPackaged":
                String[] files = NativeCore.s_assets == null ? null : NativeCore.s_assets.list("www/" + game(payload));
                answer = String.valueOf(files != null && files.length > 0);
                break;
            case "launchApplication":
            case "returnToMainApplication":
            case "internetStatusChanged":
                break;
            default:
                succeeded = false;
                answer = "The stand-in core does not handle " + module + "." + action;
        }
        return new JSONObject().put("succeeded", succeeded).put("payload", answer).toString();
    }

    /** The game id of a payload such as ["parent"]. */
    private static String game(String payload) throws JSONException {
        return new JSONArray(payload).getString(0);
    }
}
