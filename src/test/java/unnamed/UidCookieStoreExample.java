/*
 * Wires a UidCookieStore into an OkHttpClient as its cookie jar, lets a mock server set a uid
 * cookie on the first response, and prints the Cookie header the client sent on the second call.
 * It then writes a boolean flag through the same store and reads it back.
 */
package unnamed;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's OkHttpClient keeping its uid with UidCookieStore; MockWebServer stands in for the app's server. */
@RunWith(RobolectricTestRunner.class)
public class UidCookieStoreExample {
  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    UidCookieStore store = new UidCookieStore(context);
    OkHttpClient client = new OkHttpClient.Builder().cookieJar(store).build();
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().addHeader("Set-Cookie", "uid=u-42"));
      // This second response sets no cookie, so it leaves the kept uid unchanged.
      server.enqueue(new MockResponse());
      server.start();
      Request request = new Request.Builder().url(server.url("/")).build();
      client.newCall(request).execute().close();
      client.newCall(request).execute().close();
      // Discards the first recorded request, so the next takeRequest yields the second call, whose
      // Cookie header comes from the store.
      server.takeRequest();
      System.out.println("second call sent Cookie: " + server.takeRequest().getHeader("Cookie"));
    }
    store.putBoolean("theme_dark", true);
    System.out.println("theme_dark read back: " + store.getBoolean("theme_dark", false));
  }
}
