package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Persists the server's "uid" cookie in SharedPreferences. The uid and its domain are kept in a
 * primary store and copied to a separate mirror store, which also holds a copy of a few settings
 * flags (see {@link #SYNCED_KEYS}).
 */
public final class UidCookieStore implements CookieJar {
  /** Boolean settings flags that are kept in sync between the primary store and the mirror. */
  public static final List<String> SYNCED_KEYS = Arrays.asList(
    "app_lock_enabled", "secure_mode", "theme_dark");

  /** Primary store, opened on first access. */
  public final Lazy<SharedPreferences> primaryPrefsLazy;

  /** Mirror store: uid, its domain and the synced settings flags. */
  public final SharedPreferences mirrorPrefs;

  public UidCookieStore(Context context) {
    this.primaryPrefsLazy = LazyKt.lazy(
      () -> context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE));
    mirrorPrefs = context.getSharedPreferences("uid_mirror", Context.MODE_PRIVATE);

    // Move a uid left in the older "cookies" store into the primary store, then clear the old one.
    SharedPreferences legacy = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
    String legacyUid = legacy.getString("uid", null);
    // Only moves the legacy uid when the primary store has none; otherwise the legacy store is
    // left as it is.
    if (legacyUid != null && primaryPrefs().getString("uid", null) == null) {
      primaryPrefs().edit()
        .putString("uid", legacyUid)
        .putString("uid_domain", legacy.getString("uid_domain", "app.example"))
        .apply();
      legacy.edit().clear().apply();
    }

    // A primary uid the mirror doesn't hold yet is copied to the mirror; if the primary store has
    // no uid, it adopts the mirror's.
    String own = primaryPrefs().getString("uid", null);
    String mirrored = mirrorPrefs.getString("uid", null);
    if (own != null && !own.equals(mirrored)) {
      mirrorPrefs.edit()
        .putString("uid", own)
        .putString("uid_domain", primaryPrefs().getString("uid_domain", "app.example"))
        .apply();
    } else if (own == null && mirrored != null) {
      primaryPrefs().edit()
        .putString("uid", mirrored)
        .putString("uid_domain", mirrorPrefs.getString("uid_domain", "app.example"))
        .apply();
    }

    // Settings flags: the primary value wins; a flag only the mirror has is copied back; a flag
    // neither store has stays absent.
    for (String key : SYNCED_KEYS) {
      // Runs on every construction, so the mirror's copy of a flag is overwritten whenever the
      // primary store has that flag.
      if (primaryPrefs().contains(key)) {
        mirrorPrefs.edit().putBoolean(key, primaryPrefs().getBoolean(key, false)).apply();
        continue;
      }
      if (mirrorPrefs.contains(key)) {
        primaryPrefs().edit().putBoolean(key, mirrorPrefs.getBoolean(key, false)).apply();
      }
    }
  }

  /** Reads a settings flag from the primary store, falling back to the mirror. */
  public final boolean getBoolean(String key, boolean defaultValue) {
    // The contains() check lets a stored false win over the mirror; getBoolean alone would not
    // tell a missing flag from false.
    if (primaryPrefs().contains(key)) {
      return primaryPrefs().getBoolean(key, defaultValue);
    }
    return mirrorPrefs.getBoolean(key, defaultValue);
  }

  /**
   * The constructor always calls this, so the primary store is opened during construction.
   */
  public final SharedPreferences primaryPrefs() {
    return primaryPrefsLazy.getValue();
  }

  /** Writes a settings flag to the primary store, then to the mirror. */
  public final void putBoolean(String key, boolean value) {
    primaryPrefs().edit().putBoolean(key, value).apply();
    mirrorPrefs.edit().putBoolean(key, value).apply();
  }

  @Override
  public final synchronized List<Cookie> loadForRequest(HttpUrl url) {
    String stored = primaryPrefs().getString("uid", null);
    String uid = stored == null ? mirrorPrefs.getString("uid", null) : stored;
    if (uid == null) {
      return Collections.emptyList();
    }
    String domain = primaryPrefs().getString("uid_domain", null);
    if (domain == null) {
      domain = mirrorPrefs.getString("uid_domain", null);
      if (domain == null) {
        domain = "app.example";
      }
    }
    Cookie cookie = new Cookie.Builder()
      .name("uid")
      .value(uid)
      .domain(domain)
      .build();
    // The cookie is built with domain(), so it also matches subdomains of the stored domain; a
    // request to any other host gets no cookie.
    if (!cookie.matches(url)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(cookie);
  }

  @Override
  public final synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    // Take the last "uid" cookie in the response.
    Cookie uid = null;
    // Walks backwards from the end so the last "uid" cookie in the response wins; an empty list or
    // one without "uid" leaves both stores unchanged.
    ListIterator<Cookie> iterator = cookies.listIterator(cookies.size());
    while (iterator.hasPrevious()) {
      Cookie candidate = iterator.previous();
      if (candidate.name().equals("uid")) {
        uid = candidate;
        break;
      }
    }
    if (uid == null) {
      return;
    }
    primaryPrefs().edit().putString("uid", uid.value()).putString("uid_domain", uid.domain()).apply();
    // The mirror write uses commit, which reaches disk before returning, while the primary write
    // above uses apply and finishes in the background.
    mirrorPrefs.edit().putString("uid", uid.value()).putString("uid_domain", uid.domain()).commit();
  }
}
