/*
 * Stand-in for the Baidu face cloud the app calls (aip.baidubce.com): oauth/2.0/token,
 * rest/2.0/face/v3/search and rest/2.0/face/v3/faceset/user/add. Faces are kept per group in
 * memory (seeded pictures plus faces added through user/add). Two pictures are compared on a
 * 16x16 grey thumbnail: score = 100 - mean absolute difference * 100 / 64, so the same picture
 * scores about 100 and clearly different pictures 80 or less.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.server.Shop.m;

final class Cloud {
    private static final long TOKEN_SECONDS = 2_592_000L;

    private final Seed.Baidu keys;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, List<Face>> groups = new LinkedHashMap<>();

    private static final class Face { String group, user, info, token; double[] sig; }

    Cloud(Seed s, File base) throws IOException {
        keys = s.baidu;
        for (Seed.FaceSeed f : s.faces) {
            BufferedImage img = ImageIO.read(new File(base, f.image));
            if (img == null) throw new IOException("no picture in " + f.image);
            add(f.group != null ? f.group : s.outlet.appid, f.user_id, f.user_info, signature(img));
        }
    }

    /** oauth/2.0/token: client_credentials with the seeded API key and secret. */
    synchronized Map<String, Object> token(Map<String, String> p) {
        if (!"client_credentials".equals(p.get("grant_type"))) {
            return m("error", "unsupported_grant_type", "error_description", "The authorization grant type is not supported");
        }
        if (!keys.client_id.equals(p.get("client_id"))) return m("error", "invalid_client", "error_description", "unknown client id");
        if (!keys.client_secret.equals(p.get("client_secret"))) {
            return m("error", "invalid_client", "error_description", "Client authentication failed");
        }
        long now = System.currentTimeMillis();
        String t = "24." + UUID.randomUUID().toString().replace("-", "") + "." + TOKEN_SECONDS + "." + now / 1000 + ".stub";
        tokens.put(t, now + TOKEN_SECONDS * 1000);
        return m("access_token", t, "expires_in", TOKEN_SECONDS);
    }

    /** face/v3/search: the best users of the listed groups for the sent picture. */
    synchronized Map<String, Object> search(String accessToken, String body) {
        Map<String, Object> err = checkToken(accessToken);
        JsonObject b = json(body);
        if (err != null) return err;
        if (b == null) return reply(222200, "request body should be json format", null);
        double[] sig = picture(b);
        if (sig == null) return reply(222203, "image check fail", null);
        Map<String, Map<String, Object>> best = new LinkedHashMap<>();
        // Every face in a listed group counts as a match here, however low its score, so 222207
        // comes only when the listed groups hold no face. Baidu also drops users who score below
        // its match threshold.
        for (String g : str(b, "group_id_list").split(",")) {
            for (Face f : groups.getOrDefault(g.trim(), List.of())) {
                double score = Math.round(Math.max(0, 100 - meanDiff(sig, f.sig) * 100 / 64) * 100) / 100.0;
                Map<String, Object> u = best.get(f.group + "/" + f.user);
                if (u == null || (double) u.get("score") < score) {
                    best.put(f.group + "/" + f.user, m("group_id", f.group, "user_id", f.user, "user_info", f.info, "score", score));
                }
            }
        }
        if (best.isEmpty()) return reply(222207, "match user is not found", null);
        List<Map<String, Object>> list = new ArrayList<>(best.values());
        list.sort((x, y) -> Double.compare((double) y.get("score"), (double) x.get("score")));
        // max_user_num has no upper bound here; a value below 1 becomes 1, and a non-number throws
        // instead of returning an error code. Baidu instead caps how many users a search returns.
        int max = str(b, "max_user_num").isEmpty() ? 1 : Math.max(1, Integer.parseInt(str(b, "max_user_num")));
        return reply(0, "SUCCESS", m("face_token", UUID.randomUUID().toString().replace("-", ""),
                "user_list", new ArrayList<>(list.subList(0, Math.min(max, list.size())))));
    }

    /** faceset/user/add: registers the picture for user_id in group_id (another face when the user is there). */
    synchronized Map<String, Object> addUser(String accessToken, String body) {
        Map<String, Object> err = checkToken(accessToken);
        JsonObject b = json(body);
        if (err != null) return err;
        if (b == null) return reply(222200, "request body should be json format", null);
        if (str(b, "group_id").isEmpty()) return reply(222001, "param[group_id] is null", null);
        if (str(b, "user_id").isEmpty()) return reply(222001, "param[user_id] is null", null);
        double[] sig = picture(b);
        if (sig == null) return reply(222203, "image check fail", null);
        Face f = add(str(b, "group_id"), str(b, "user_id"), str(b, "user_info"), sig);
        // The location is always a 16x16 box at the origin with no rotation. Baidu instead reports
        // where it found the face in the picture.
        return reply(0, "SUCCESS", m("face_token", f.token, "location", m("left", 0, "top", 0, "width", 16, "height", 16, "rotation", 0)));
    }

    private Face add(String group, String user, String info, double[] sig) {
        Face f = new Face();
        f.group = group;
        f.user = user;
        f.info = info == null ? "" : info;
        f.sig = sig;
        f.token = UUID.randomUUID().toString().replace("-", "");
        groups.computeIfAbsent(group, k -> new ArrayList<>()).add(f);
        return f;
    }

    private Map<String, Object> checkToken(String t) {
        Long exp = t == null ? null : tokens.get(t);
        if (exp == null) return reply(110, "Access token invalid or no longer valid", null);
        if (exp < System.currentTimeMillis()) return reply(111, "Access token expired", null);
        return null;
    }

    private static Map<String, Object> reply(int code, String msg, Object result) {
        long now = System.currentTimeMillis();
        return m("error_code", code, "error_msg", msg, "log_id", now, "timestamp", (int) (now / 1000), "cached", 0, "result", result);
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject b, String k) {
        return b.has(k) && !b.get(k).isJsonNull() ? b.get(k).getAsString() : "";
    }

    /** The signature of the BASE64 picture in the request, null when there is none. */
    private static double[] picture(JsonObject b) {
        // Only BASE64 pictures are read here. The URL and FACE_TOKEN image types, which Baidu
        // accepts, fail here with 222203.
        if (!"BASE64".equalsIgnoreCase(str(b, "image_type")) || str(b, "image").isEmpty()) return null;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(b, "image"))));
            return img == null ? null : signature(img);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Mean grey level (0-255) of each cell of a 16x16 grid laid over the whole picture. */
    static double[] signature(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[256];
        int[] n = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int c = (y * 16 / h) * 16 + x * 16 / w;
                sum[c] += 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                n[c]++;
            }
        }
        for (int i = 0; i < 256; i++) sum[i] /= Math.max(1, n[i]);
        return sum;
    }

    static double meanDiff(double[] a, double[] b) {
        double d = 0;
        for (int i = 0; i < a.length; i++) d += Math.abs(a[i] - b[i]);
        return d / a.length;
    }
}
