// Stand-in for the MVP2 web service (the outside server the app links to), used by the tests and the start only.
package kr.co.rallelix.stubs.mvp2;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory accounts, device tokens, settings, events and web tickets; synchronized so the
 * server's worker threads can share it. Methods declare "throws Exception" because JSONException
 * is checked in Android's org.json (used by the tests) and unchecked in the standalone library.
 */
final class Mvp2Accounts {
    /** A request failure: HTTP status plus the error code of the JSON envelope. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Failure(int status, String code) {
            super(message(code));
            this.status = status;
            this.code = code;
        }
    }

    static final String BASE_URL = "https://www.service.example/mvp2";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> settingsByCode = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> eventsByCode = new HashMap<>();
    private final Map<String, String> codeByToken = new HashMap<>();
    private final Map<String, String> codeByRestoreKey = new HashMap<>();
    private final Map<String, String> pathByOpenTicket = new HashMap<>();
    private final Set<String> usedTickets = new HashSet<>(); // so a reuse is told apart from a made-up ticket

    synchronized JSONObject createAccount(JSONObject body) throws Exception {
        String code;
        do {
            code = String.format("SG-%04d-%04d", random.nextInt(10000), random.nextInt(10000));
        } while (settingsByCode.containsKey(code));
        settingsByCode.put(code, defaultSettings());
        eventsByCode.put(code, new HashMap<>());
        if (!text(body, "restore_key").isEmpty()) codeByRestoreKey.put(text(body, "restore_key"), code);
        return new JSONObject().put("recovery_code", code).put("device_token", newDeviceToken(code))
                .put("settings", settings(code));
    }

    synchronized JSONObject restore(JSONObject body) throws Exception {
        String code = codeByRestoreKey.get(text(body, "restore_key"));
        return code == null ? new JSONObject().put("found", false)
                : new JSONObject().put("found", true).put("recovery_code", code);
    }

    synchronized JSONObject remember(String code, JSONObject body) throws Exception {
        // A device may only attach a restore key to its own account.
        if (!code.equals(text(body, "recovery_code"))) throw new Failure(403, "RECOVERY_CODE_MISMATCH");
        if (text(body, "restore_key").isEmpty()) throw new Failure(400, "INVALID_RESTORE_KEY");
        codeByRestoreKey.put(text(body, "restore_key"), code);
        return new JSONObject().put("remembered", true);
    }

    synchronized JSONObject register(JSONObject body) throws Exception {
        String code = text(body, "recovery_code");
        // Malformed codes can never exist, so they get the same answer as unknown ones.
        if (!code.matches("SG-\\d{4}-\\d{4}") || !settingsByCode.containsKey(code)) {
            throw new Failure(404, "RECOVERY_CODE_NOT_FOUND");
        }
        // Each registration gets its own token; the account's earlier tokens stay valid.
        return new JSONObject().put("device_token", newDeviceToken(code)).put("settings", settings(code));
    }

    /** The account code of a device token; 401 for a missing or unknown token. */
    synchronized String accountFor(String token) {
        String code = token == null ? null : codeByToken.get(token.trim());
        if (code == null) throw new Failure(401, "INVALID_TOKEN");
        return code;
    }

    /** A deep copy, so callers never share mutable state with the store. */
    synchronized JSONObject settings(String code) throws Exception {
        return new JSONObject(settingsByCode.get(code).toString());
    }

    /** The web settings page's save: timer merged key by key, other keys replaced, version bumped. */
    synchronized JSONObject saveSettings(String code, JSONObject body) throws Exception {
        JSONObject next = settings(code);
        if (body.has("timer")) {
            JSONObject given = body.optJSONObject("timer");
            if (given == null) throw new Failure(400, "INVALID_SETTINGS");
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                next.optJSONObject("timer").put(key, given.opt(key));
            }
        }
        if (body.has("timezone")) {
            try {
                next.put("timezone", ZoneId.of(text(body, "timezone")).getId()); // the app needs a real zone
            } catch (RuntimeException e) {
                throw new Failure(400, "INVALID_SETTINGS");
            }
        }
        for (String key : new String[] {"schedules", "sites"}) {
            if (!body.has(key)) continue;
            if (body.optJSONArray(key) == null) throw new Failure(400, "INVALID_SETTINGS");
            next.put(key, body.optJSONArray(key));
        }
        next.put("config_version", next.optInt("config_version", 0) + 1);
        settingsByCode.put(code, next);
        return settings(code);
    }

    synchronized JSONObject storeEvents(String code, JSONObject body) throws Exception {
        JSONArray events = body.optJSONArray("events");
        if (events == null) throw new Failure(400, "INVALID_EVENTS");
        Map<String, JSONObject> stored = eventsByCode.get(code);
        int accepted = 0, duplicates = 0, rejected = 0, scored = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            String uuid = event == null ? "" : text(event, "event_uuid");
            if (uuid.isEmpty() || text(event, "site_key").isEmpty() || text(event, "event_type").isEmpty()) {
                rejected++;
            } else if (stored.containsKey(uuid)) {
                duplicates++; // the app resends a batch whose answer it lost
            } else {
                stored.put(uuid, event);
                accepted++;
                if ("session_end".equals(text(event, "event_type"))) scored++; // a finished session scores
            }
        }
        return new JSONObject().put("accepted", accepted).put("duplicates", duplicates)
                .put("rejected", rejected).put("scored", scored);
    }

    synchronized JSONObject createTicket(String code, JSONObject body) throws Exception {
        String path = text(body, "redirect_path");
        // Same-site paths only; control characters would break the Location header.
        if (!path.startsWith("/") || path.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw new Failure(400, "INVALID_REDIRECT_PATH");
        }
        String ticket = randomHex(24);
        pathByOpenTicket.put(ticket, path);
        return new JSONObject().put("connect_url", BASE_URL + "/connect.php?ticket=" + ticket
                + "&redirect=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    /** Uses a ticket once: returns {redirect path, new session id}, or fails with 404/410. */
    synchronized String[] consumeTicket(String ticket) {
        String path = ticket == null ? null : pathByOpenTicket.remove(ticket);
        if (path != null) {
            usedTickets.add(ticket);
            return new String[] {path, randomHex(24)};
        }
        throw usedTickets.contains(ticket) ? new Failure(410, "TICKET_USED") : new Failure(404, "TICKET_NOT_FOUND");
    }

    private String newDeviceToken(String code) {
        String token = randomHex(32);
        codeByToken.put(token, code);
        return token;
    }

    private String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, raw));
    }

    private static JSONObject defaultSettings() throws Exception {
        JSONObject timer = new JSONObject().put("limit_seconds", 60).put("overlay_timeout_seconds", 10)
                .put("continue_seconds", 60).put("max_continues", 3).put("intervention_mode", "choice")
                .put("exit_url", BASE_URL + "/");
        String[][] sites = {
            {"youtube_shorts", "\uC720\uD29C\uBE0C \uC1FC\uCE20"},
            {"instagram_reels", "\uC778\uC2A4\uD0C0\uADF8\uB7A8 \uB9B4\uC2A4"},
            {"tiktok", "\uD2F1\uD1A1"},
            {"naver_clip", "\uB124\uC774\uBC84 \uD074\uB9BD"},
            {"kakao_shortform", "\uCE74\uCE74\uC624\u00B7\uB2E4\uC74C \uC20F\uD3FC"},
            {"nate_shortform", "\uB124\uC774\uD2B8 \uC20F\uD3FC"},
        };
        JSONArray siteArray = new JSONArray();
        for (String[] site : sites) {
            siteArray.put(new JSONObject().put("site_key", site[0]).put("display_name", site[1]).put("is_enabled", true)
                    .put("custom_limit_seconds", JSONObject.NULL).put("allow_continue", true));
        }
        return new JSONObject().put("timer", timer).put("timezone", "Asia/Seoul").put("config_version", 1)
                .put("schedules", new JSONArray()).put("sites", siteArray);
    }

    /** A trimmed string field; missing, null and non-string values read as "" in both org.json copies. */
    static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /** The Korean text the app shows for an error code; escaped so any source encoding compiles it. */
    static String message(String code) {
        switch (code) {
            case "INVALID_TOKEN": return "\uAE30\uAE30 \uC778\uC99D\uC774 \uD544\uC694\uD569\uB2C8\uB2E4.";
            case "NOT_FOUND": return "\uC694\uCCAD\uD55C API\uB97C \uCC3E\uC744 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4."; // unknown API
            case "METHOD_NOT_ALLOWED": return "\uD5C8\uC6A9\uB418\uC9C0 \uC54A\uC740 \uC694\uCCAD \uBC29\uC2DD\uC785\uB2C8\uB2E4.";
            case "INVALID_JSON": return "\uC694\uCCAD \uBCF8\uBB38\uC774 \uC62C\uBC14\uB978 JSON\uC774 \uC544\uB2D9\uB2C8\uB2E4.";
            case "RECOVERY_CODE_NOT_FOUND": return "\uB4F1\uB85D\uB418\uC9C0 \uC54A\uC740 \uD68C\uBCF5\uCF54\uB4DC\uC785\uB2C8\uB2E4.";
            case "RECOVERY_CODE_MISMATCH": return "\uC774 \uAE30\uAE30 \uACC4\uC815\uC758 \uD68C\uBCF5\uCF54\uB4DC\uAC00 \uC544\uB2D9\uB2C8\uB2E4.";
            case "INVALID_RESTORE_KEY": return "\uBCF5\uC6D0 \uD0A4\uAC00 \uD544\uC694\uD569\uB2C8\uB2E4.";
            case "INVALID_SETTINGS": return "\uC124\uC815 \uD615\uC2DD\uC774 \uC62C\uBC14\uB974\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.";
            case "INVALID_EVENTS": return "\uC774\uBCA4\uD2B8 \uBAA9\uB85D \uD615\uC2DD\uC774 \uC62C\uBC14\uB974\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.";
            case "INVALID_REDIRECT_PATH": return "\uC774\uB3D9 \uACBD\uB85C\uB294 /\uB85C \uC2DC\uC791\uD574\uC57C \uD569\uB2C8\uB2E4.";
            case "TICKET_NOT_FOUND": return "\uC54C \uC218 \uC5C6\uB294 \uC5F0\uACB0 \uD2F0\uCF13\uC785\uB2C8\uB2E4.";
            case "TICKET_USED": return "\uC774\uBBF8 \uC0AC\uC6A9\uD55C \uC5F0\uACB0 \uD2F0\uCF13\uC785\uB2C8\uB2E4.";
            default: return "\uC11C\uBC84 \uB0B4\uBD80 \uC624\uB958\uAC00 \uBC1C\uC0DD\uD588\uC2B5\uB2C8\uB2E4.";
        }
    }
}
