/*
 * Builds the API clients through their providers, points them at a local MockWebServer through the
 * auth.baseUrl system property, and checks what each outgoing request carries. The checks cover
 * the API key appended to a form body or added to the query, the User-Agent header, the
 * access-token header, and three one-time codes derived from a stored master token. Each test
 * makes all of its calls first and then takes the recorded requests in the same order, because
 * MockWebServer returns them in arrival order.
 */
package com.twilio.auth.internal.authy.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.database.DatabaseHelper;
import com.twilio.auth.internal.database.DeviceStore;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.token.otp.Totp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The interceptors as the providers join them, against a server that records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiInterceptorsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server on its own
     * port.
     */
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The providers are expected to take their base URL from this property. It is set here,
        // before any test builds an API, and server.url("/") gives the root of this server with
        // its chosen port.
        System.setProperty("auth.baseUrl", server.url("/").toString());
        context = RuntimeEnvironment.getApplication();
        // Each call uses up one queued reply. Three covers the most calls any test here makes.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void theApiKeyGoesAfterTheFormContentOrIntoTheQueryAndTheUserAgentIsSet() throws Exception {
        RegistrationApi api = new RegistrationApi.RegistrationApiProvider(context).createApi(Environment.PROD).getApi();
        String apiKey = new StringDecoder().decodeString();

        // The three calls are a form with every field set, a form with every field null, and a
        // call whose API key is read back from the URL query.
        api.registerDevice("token", "key", "uuid", null).execute();
        api.registerDevice(null, null, null, null).execute();
        api.getMovingFactor("7").execute();

        RecordedRequest form = server.takeRequest();
        // The API key is expected after the other form fields, which keep the order of the
        // method's arguments.
        String prefix = "registration_token=token&public_key=key&device_uuid=uuid&api_key=";
        String body = form.getBody().readUtf8();
        assertTrue(body.startsWith(prefix));
        // Form values arrive URL-encoded, so the tail is decoded before it is compared with the
        // key.
        assertEquals(apiKey, URLDecoder.decode(body.substring(prefix.length()), "UTF-8"));
        String emptyForm = server.takeRequest().getBody().readUtf8();
        // With every field null the body is expected to begin directly with api_key=, so null
        // fields are left out and no separator comes before the key.
        assertEquals(apiKey, URLDecoder.decode(emptyForm.substring("api_key=".length()), "UTF-8"));
        assertEquals(apiKey, server.takeRequest().getRequestUrl().queryParameter("api_key"));

        // Pattern.quote keeps the dots, colon and parentheses literal. Only the " Mobile" part may
        // be present or absent, between the model and the Android release and default locale.
        assertTrue(Pattern.matches(Pattern.quote("authysdk-android 1.2.9 rv:129 (" + Build.MANUFACTURER + " " + Build.MODEL)
                        + "( Mobile)?" + Pattern.quote("; Android " + Build.VERSION.RELEASE + "; " + Locale.getDefault() + ")"),
                form.getHeader("User-Agent")));
    }

    @Test
    public void theAccessTokenGoesInItsHeader() throws Exception {
        SdkApi api = new SdkApi.SdkApiProvider(context).createApiWithAccessToken(Environment.PROD, "access").getApi();

        api.getApprovalRequest("7", "uuid").execute();

        // The token given to createApiWithAccessToken is expected to travel only in this header.
        assertEquals("access", server.takeRequest().getHeader("X-Authy-Access-Token"));
    }

    @Test
    public void threeCodesOfTheMasterTokenGoInTheQuery() throws Exception {
        // Builds the same storage chain as the app, with preferences, key manager, DatabaseHelper
        // and DeviceStore wrapped in EncryptedDeviceStore. Device 7 is saved with a master token
        // so that the provider can derive codes from it.
        SharedPreferences preferences = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
        SecretKeyManager keys = SecretKeyManager.Builder.create(context, KeyPairManager.Builder.create(context));
        EncryptedDeviceStore store = new EncryptedDeviceStore(
                new DeviceStore(new DatabaseHelper(context, preferences, new AESCipher(), keys)), new AESCipher(), preferences, keys);
        Device device = new Device("7", "42");
        device.setMasterToken("master");
        store.saveDevice(device);
        SdkApi api = new SdkApi.SdkApiProvider(context).createApi(Environment.PROD, Totp.getInstance(), store).getApi();

        // The time counter can step during the request, so codes are taken both before and after
        // it. If the counter moves from n to n+1, before holds the codes for n to n+2 and after
        // holds n+1 to n+3, and the sent codes must equal one of the two lists.
        List<String> before = Totp.getInstance().generateCodes("master", 3, 7);
        api.getApprovalRequest("7", "uuid").execute();
        List<String> after = Totp.getInstance().generateCodes("master", 3, 7);

        HttpUrl url = server.takeRequest().getRequestUrl();
        // The codes are read in the order otp1, otp2, otp3 so that they line up with the
        // consecutive counters in the generated lists.
        List<String> sent = Arrays.asList(url.queryParameter("otp1"), url.queryParameter("otp2"), url.queryParameter("otp3"));
        assertTrue(sent.equals(before) || sent.equals(after));
    }
}
