/*
 * Keeps a license bound to this device. An RSA key in the Android Keystore signs each request, and
 * request posts the signed body. When a 200 reply carries a token, save checks it against a
 * bundled public key and this device's key before storing it. fullAccess and description re-check
 * the stored token on every call and work out its current time from the clocks saved with it.
 * activate, beginDemo and refresh are the synchronized entry points: beginDemo stores a pairing id
 * that refresh polls for up to 15 minutes, after which refresh checks the saved device instead.
 */
package ru.dorlerel.inventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class LicenseClient {
    static final String SITE = "https://vendor.example";
    static final String CATALOG = SITE + "/catalog/mobile-inventory-1c/";
    /**
     * ALIAS names the keystore entry, so the same key and fingerprint are reused across launches;
     * PRODUCT is sent with every request and must equal the token's "product".
     */
    private static final String ALIAS = "dorlerel.license.device.v1", PRODUCT = "inventory-android";
    private final Context context; private final SharedPreferences preferences;

    /**
     * Keeps the application context rather than the caller's, so holding this client does not hold
     * an activity; the "license" preferences hold the token, device, clock baselines and pairing
     * state.
     */
    LicenseClient(Context context) { this.context = context.getApplicationContext(); preferences = context.getSharedPreferences("license", Context.MODE_PRIVATE); }

    /**
     * Creates the key pair only the first time. It is sign-only, 2048-bit, SHA-256 with PKCS#1
     * padding, which is what SHA256withRSA in request and the fingerprint in verify rely on.
     */
    private KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
        }
        return store;
    }

    /**
     * encode and decode must use the same URL-safe, unpadded, unwrapped flags, because verify
     * splits tokens on '.' and decodes each part with decode.
     */
    private static String encode(byte[] value) { return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    private static byte[] decode(String value) { return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    private static byte[] read(InputStream stream) throws Exception {
        try (stream) {
            try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                // Caps the body at 65536 bytes: a reply of exactly 65536 bytes passes, and one
                // more byte throws; the try-with-resources closes the stream either way.
                while ((count = stream.read(buffer)) != -1) { if (result.size() + count > 65536) throw new Exception("Слишком большой ответ сервера лицензий."); result.write(buffer, 0, count); }
                return result.toByteArray();
            }
        }
    }

    private JSONObject request(String type, JSONObject body) throws Exception {
        KeyStore store = store();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // These keys overwrite any same-named keys the caller put in body; time is in whole
        // seconds and the nonce differs on every call.
        body.put("action", type).put("product", PRODUCT).put("android_id", id)
            .put("public_key", encode(store.getCertificate(ALIAS).getPublicKey().getEncoded()))
            .put("name", Build.MANUFACTURER + " " + Build.MODEL).put("time", System.currentTimeMillis() / 1000)
            .put("nonce", UUID.randomUUID().toString());
        // The signature covers these exact UTF-8 bytes, and they travel base64-encoded so the
        // server sees the same bytes that were signed.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) store.getKey(ALIAS, null)); signer.update(payload);
        byte[] envelope = new JSONObject().put("payload", encode(payload)).put("signature", encode(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(SITE + "/api/licensing/v1/" + type + "/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, and any status other than 200 ends in an exception below.
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(envelope); }
            int code = connection.getResponseCode();
            // The error stream can be null; a null stream and an unparsable body both throw the
            // same "unavailable" message with the status code.
            InputStream answer = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (answer == null) throw new Exception("Сервер лицензий недоступен (HTTP " + code + ").");
            JSONObject result;
            try { result = new JSONObject(new String(read(answer), StandardCharsets.UTF_8)); }
            catch (Exception error) { throw new Exception("Сервер лицензий недоступен (HTTP " + code + ")."); }
            // On 200 with a token, save must succeed or the exception propagates; on 200 without a
            // token (pair, or a pending poll) the reply is returned unchanged.
            if (code == 200) { if (result.has("token")) save(result); } else throw new Exception(result.optString("error", "Ошибка активации."));
            return result;
        } finally { connection.disconnect(); }
    }

    private JSONObject verify(String encoded) throws Exception {
        // A token is "<payload>.<signature>"; an empty stored token splits into one part and is
        // rejected here.
        String[] parts = encoded.split("\\."); if (parts.length != 2) throw new Exception("Некорректная лицензия.");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        byte[] key = read(context.getResources().openRawResource(context.getResources().getIdentifier("license_public_key", "raw", context.getPackageName())));
        PublicKey licensingKey = factory.generatePublic(new X509EncodedKeySpec(key));
        // The signature is checked over the ASCII text of the encoded payload, not over its
        // decoded bytes.
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(licensingKey); verifier.update(parts[0].getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(decode(parts[1]))) throw new Exception("Подпись лицензии недействительна.");
        JSONObject payload = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The fingerprint is the lowercase hex SHA-256 of this device's public key, 64 characters,
        // and must equal the token's "key".
        byte[] hash = digest.digest(store().getCertificate(ALIAS).getPublicKey().getEncoded()); StringBuilder fingerprint = new StringBuilder();
        for (byte part : hash) fingerprint.append(String.format(Locale.ROOT, "%02x", part & 255));
        if (payload.getInt("v") != 1 || !PRODUCT.equals(payload.getString("product")) || !fingerprint.toString().equals(payload.getString("key"))) throw new Exception("Лицензия предназначена для другого устройства.");
        return payload;
    }

    private void save(JSONObject result) throws Exception {
        // The device in the reply must equal the one inside the signed token, so refresh always
        // checks with a signed device id.
        JSONObject payload = verify(result.getString("token")); if (!payload.getString("device").equals(result.getString("device"))) throw new Exception("Устройство в ответе не совпало.");
        // The wall and elapsed values taken here are the baselines that fullAccess measures from;
        // commit writes them synchronously.
        preferences.edit().putString("token", result.getString("token")).putString("device", result.getString("device"))
            .putLong("wall", System.currentTimeMillis()).putLong("elapsed", SystemClock.elapsedRealtime())
            .putLong("last_success", System.currentTimeMillis()).commit();
    }

    // Estimates the current token time from the larger of wall-clock and monotonic time elapsed since the token was saved.
    boolean fullAccess() {
        // Access ends if the wall clock is more than five minutes behind the save time. Example:
        // issued 1000, wall +3600000 ms, monotonic +60000 ms gives elapsed 3600 s and current
        // 4600. After a reboot the monotonic value goes negative and the wall clock decides. Any
        // missing field or failed check gives false.
        try { JSONObject token = verify(preferences.getString("token", "")); long wall = System.currentTimeMillis() - preferences.getLong("wall", 0), monotonic = SystemClock.elapsedRealtime() - preferences.getLong("elapsed", 0); if (wall < -300000) return false; long elapsed = Math.max(0, wall); elapsed = Math.max(elapsed, monotonic); long current = token.getLong("issued") + elapsed / 1000; String mode = token.getString("mode"); return (mode.equals("paid") || mode.equals("demo")) && current < token.getLong("offline_until") && current < token.getLong("expires"); }
        catch (Exception error) { return false; }
    }

    String description() {
        try {
            JSONObject token = verify(preferences.getString("token", ""));
            // Shows the expiry only while fullAccess holds; "expires" is in seconds, so it is
            // multiplied by 1000 before formatting.
            if (fullAccess()) { String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(token.getLong("expires") * 1000)); return (token.getString("mode").equals("demo") ? "Демо" : "Лицензия") + " до " + date; }
        } catch (Exception ignored) {}
        return "Бесплатный режим · осталось действий за запуск: " + LicenseSession.remaining();
    }

    /**
     * The pairing is removed only after request succeeds, so a failed activation leaves a pending
     * demo pairing for refresh to poll.
     */
    synchronized void activate(String code) throws Exception { request("activate", new JSONObject().put("code", code)); preferences.edit().remove("pairing").commit(); }

    synchronized String beginDemo() throws Exception {
        JSONObject result = request("pair", new JSONObject());
        // The pairing and its time are stored before the URL prefix check, so refresh can poll
        // them even when this method then throws.
        preferences.edit().putString("pairing", result.getString("pairing")).putLong("pair_time", System.currentTimeMillis()).commit();
        String installerAddress = result.getString("url");
        if (!installerAddress.startsWith(SITE + "/account/licenses/demo/")) throw new Exception("Некорректный адрес активации.");
        return installerAddress;
    }

    synchronized void refresh() throws Exception {
        // last_attempt is written before any network call, so needsRefresh waits a minute even
        // after a failed refresh.
        preferences.edit().putLong("last_attempt", System.currentTimeMillis()).commit();
        // A pairing older than 900000 ms (15 minutes), or with no pair_time at all, is dropped.
        String pairing = preferences.getString("pairing", ""); if (System.currentTimeMillis() - preferences.getLong("pair_time", 0) > 900000) { preferences.edit().remove("pairing").commit(); pairing = ""; }
        // A pending poll throws so the caller can prompt the user; otherwise any token was already
        // saved inside request and the pairing is cleared.
        if (!pairing.isEmpty()) { JSONObject result = request("poll", new JSONObject().put("pairing", pairing)); if (result.optBoolean("pending")) throw new Exception("Подтвердите демо в браузере и обновите статус."); preferences.edit().remove("pairing").commit(); return; }
        String device = preferences.getString("device", ""); if (device.isEmpty()) throw new Exception("Введите код лицензии или активируйте демо."); request("check", new JSONObject().put("device", device));
    }

    boolean needsRefresh() {
        long current = System.currentTimeMillis();
        // True only with a saved device, the last attempt over 1 minute ago and the last success
        // over 24 hours ago; for example, success 25 h ago but an attempt 30 s ago gives false.
        return !preferences.getString("device", "").isEmpty() && current - preferences.getLong("last_attempt", 0) > 60000 && current - preferences.getLong("last_success", 0) > 86400000;
    }
}
