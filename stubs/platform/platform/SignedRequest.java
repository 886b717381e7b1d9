// Stand-in for the game platform's server, used by tests and the start:
// decodes one signed SDK request body and checks its sign against the game's payKey.
package platform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import org.json.JSONObject;

/** The data and config JSON of a request whose sign was verified. */
final class SignedRequest {
    final JSONObject data;
    final JSONObject config;

    private SignedRequest(JSONObject data, JSONObject config) {
        this.data = data;
        this.config = config;
    }

    /**
     * Body = Base64("data=" + B64(data) + "&config=" + B64(config) + "&time=" + t + "&sign=" + sign).
     * Returns null when the body cannot be decoded, the game is unknown or the sign is wrong.
     */
    static SignedRequest verify(String body, Function<String, String> payKeyOfGame) {
        try {
            String text = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
            int signAt = text.indexOf("&sign=");
            if (signAt < 0) return null;
            Map<String, String> parts = new HashMap<>();
            for (String part : text.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) parts.put(part.substring(0, eq), part.substring(eq + 1));
            }
            JSONObject data = json(parts.get("data"));
            JSONObject config = json(parts.get("config"));
            String payKey = payKeyOfGame.apply(config.optString("GameId"));
            if (payKey == null) return null;
            String expected = md5(md5(text.substring(0, signAt) + "&key=" + payKey) + payKey);
            return expected.equals(parts.get("sign")) ? new SignedRequest(data, config) : null;
        } catch (Exception e) { // bad Base64 or JSON
            return null;
        }
    }

    /** Base64 of a JSON object, or the literal "null" for none. */
    private static JSONObject json(String base64) throws Exception {
        if (base64 == null || base64.isEmpty() || base64.equals("null")) return new JSONObject();
        String text = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8).trim();
        return text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
