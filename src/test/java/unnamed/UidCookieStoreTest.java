/*
 * Robolectric tests for UidCookieStore that inspect its three SharedPreferences files directly:
 * "app_prefs" as primary, "uid_mirror" as mirror and "cookies" as legacy. Each test builds a store
 * over the application context and checks how saveFromResponse keeps a uid, how loadForRequest
 * sends it back, what the constructor migrates or restores between the files, and how the boolean
 * flag helpers read and write them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UidCookieStoreTest {
  /**
   * Cookies parsed against this URL without a Domain attribute get the host-only domain
   * api.app.example.
   */
  private static final HttpUrl API = HttpUrl.get("https://api.app.example/login");

  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences primary = prefs("app_prefs");
  private final SharedPreferences mirror = prefs("uid_mirror");
  private final SharedPreferences legacy = prefs("cookies");

  private SharedPreferences prefs(String name) {
    return context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Parses each Set-Cookie string against API, keeping the argument order so tests can check which
   * uid wins.
   */
  private static List<Cookie> cookies(String... setCookies) {
    Cookie[] parsed = new Cookie[setCookies.length];
    for (int i = 0; i < setCookies.length; i++) {
      parsed[i] = Cookie.parse(API, setCookies[i]);
    }
    return Arrays.asList(parsed);
  }

  /**
   * A kept uid is the pair of keys "uid" and "uid_domain"; both must match.
   */
  private static void assertUid(SharedPreferences prefs, String uid, String domain) {
    assertEquals(uid, prefs.getString("uid", null));
    assertEquals(domain, prefs.getString("uid_domain", null));
  }

  @Test
  public void saveKeepsLastUidOfResponseInBothStores() {
    // Of the two uid cookies, the later one with Domain=app.example is kept, and the sid cookie is
    // not stored as a uid.
    new UidCookieStore(context).saveFromResponse(
      API, cookies("uid=first", "uid=last; Domain=app.example", "sid=s1"));
    assertUid(primary, "last", "app.example");
    assertUid(mirror, "last", "app.example");
  }

  @Test
  public void saveWithoutUidLeavesBothStores() {
    UidCookieStore store = new UidCookieStore(context);
    store.saveFromResponse(API, cookies("uid=u1"));
    // Neither a response without a uid cookie nor an empty list clears the uid kept from the first
    // call.
    store.saveFromResponse(API, cookies("sid=s1"));
    store.saveFromResponse(API, Collections.emptyList());
    assertUid(primary, "u1", "api.app.example");
    assertUid(mirror, "u1", "api.app.example");
  }

  @Test
  public void loadSendsKeptUidToItsDomainAndSubdomainsOnly() {
    UidCookieStore store = new UidCookieStore(context);
    store.saveFromResponse(API, cookies("uid=u1; Domain=app.example"));
    // app.example matches the kept domain exactly, API's host is a subdomain and also gets the
    // cookie, and other.example gets none.
    List<Cookie> sent = store.loadForRequest(HttpUrl.get("https://app.example/"));
    assertEquals(1, sent.size());
    assertEquals("uid", sent.get(0).name());
    assertEquals("u1", sent.get(0).value());
    assertEquals(1, store.loadForRequest(API).size());
    assertTrue(store.loadForRequest(HttpUrl.get("https://other.example/")).isEmpty());
  }

  @Test
  public void loadSendsNothingWithoutUidAndFallsBackToMirror() {
    UidCookieStore store = new UidCookieStore(context);
    assertTrue(store.loadForRequest(API).isEmpty());
    // Only the mirror gets a uid here; primary stays empty, so the next load must read the mirror.
    mirror.edit().putString("uid", "m1").putString("uid_domain", "app.example").commit();
    List<Cookie> sent = store.loadForRequest(API);
    assertEquals("m1", sent.get(0).value());
    assertEquals("app.example", sent.get(0).domain());
  }

  @Test
  public void startMovesLegacyUidIntoPrimaryAndMirror() {
    // With no uid in primary, the constructor copies the legacy pair into both stores and removes
    // it from legacy.
    legacy.edit().putString("uid", "old").putString("uid_domain", "legacy.example").commit();
    new UidCookieStore(context);
    assertUid(primary, "old", "legacy.example");
    assertUid(mirror, "old", "legacy.example");
    assertFalse(legacy.contains("uid"));
  }

  @Test
  public void startLeavesLegacyStoreWhenPrimaryHasUid() {
    // A uid already in primary blocks the migration, so both values stay where they are.
    primary.edit().putString("uid", "own").commit();
    legacy.edit().putString("uid", "old").commit();
    new UidCookieStore(context);
    assertEquals("own", primary.getString("uid", null));
    assertEquals("old", legacy.getString("uid", null));
  }

  @Test
  public void startRestoresLostPrimaryUidFromMirror() {
    // Only the mirror holds a uid, and the constructor copies the pair back into primary.
    mirror.edit().putString("uid", "m1").putString("uid_domain", "m.example").commit();
    new UidCookieStore(context);
    assertUid(primary, "m1", "m.example");
  }

  @Test
  public void putBooleanWritesBothStores() {
    new UidCookieStore(context).putBoolean("secure_mode", true);
    assertTrue(primary.getBoolean("secure_mode", false));
    assertTrue(mirror.getBoolean("secure_mode", false));
  }

  @Test
  public void getBooleanReadsPrimaryThenMirrorThenDefault() {
    UidCookieStore store = new UidCookieStore(context);
    // secure_mode is false in primary and true in mirror, so primary wins. theme_dark exists only
    // in mirror, and app_lock_enabled is in neither store, so its default comes back.
    primary.edit().putBoolean("secure_mode", false).commit();
    mirror.edit().putBoolean("secure_mode", true).putBoolean("theme_dark", true).commit();
    assertFalse(store.getBoolean("secure_mode", true));
    assertTrue(store.getBoolean("theme_dark", false));
    assertTrue(store.getBoolean("app_lock_enabled", true));
  }

  @Test
  public void startSyncsFlagsPrimaryFirst() {
    // At construction, a primary value overwrites the mirror, a mirror-only key is copied into
    // primary, and a key absent from both is written to neither.
    primary.edit().putBoolean("secure_mode", false).commit();
    mirror.edit().putBoolean("secure_mode", true).putBoolean("theme_dark", true).commit();
    new UidCookieStore(context);
    assertFalse(mirror.getBoolean("secure_mode", true));
    assertTrue(primary.getBoolean("theme_dark", false));
    assertFalse(primary.contains("app_lock_enabled") || mirror.contains("app_lock_enabled"));
  }
}
