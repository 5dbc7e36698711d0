/*
 * Drives the DocShare plugin through the same JavaScript bridge a page would use, and checks the
 * reply and the intent each method starts. The before-hook builds a fully set-up activity, and the
 * after-hook clears the provider's static root cache. The call helper posts a message, runs the
 * plugin looper and then the main looper, and returns the last evaluated script. The started
 * helper then pops the launched intent, or returns null when none was launched.
 */
package za.co.pelnetec.quotebook;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is an options fragment in single quotes; call turns every single quote into a double
     * quote before posting it.
     */
    private static final String PDF = "'base64':'JVBERg=='"; // "%PDF"
    /**
     * This is the expected URI prefix for files written under the cache dir's "shared" folder.
     * Tests add the stored file name to it, for example "Quote__12.pdf".
     */
    private static final String SHARED = "content://za.co.pelnetec.quotebook.fileprovider/shared/";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The host's part: a phone has a WebView package installed, Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The WebView package is set before the activity is built, so it is already in place while
        // setup() runs the lifecycle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void clearFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically; each test has a new cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection needs access. If the field is renamed, every test
        // fails here with NoSuchFieldException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Posts the page's message to "androidBridge" and returns the reply that the page gets. */
    private String call(String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                ("{'callbackId':'1','pluginId':'DocShare','methodName':'" + method + "','options':{" + options + "}}").replace('\'', '"'));
        // Plugin methods run on the "CapacitorPlugins" looper, so it is idled first. Idling the
        // main looper afterwards lets anything posted there run before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest evaluated script is returned and callbackId is always "1", so each reply
        // must be checked before the next call.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent started() {
        // This consumes one queued intent per call and returns null when nothing was started,
        // which the rejection tests rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startRegistersDocShareAndSetsUpTheWebView() {
        assertNotNull(activity.getBridge().getPlugin("DocShare"));
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
    }

    @Test
    public void whatsappSendsThePdfToTheChat() throws Exception {
        String reply = call("whatsapp", "'fileName':'Quote #12.pdf','text':'Hi','phone':'2782'," + PDF);
        assertTrue(reply, reply.contains("\"success\":true"));
        Intent wa = started();
        assertEquals(ACTION_SEND, wa.getAction());
        assertEquals("application/pdf", wa.getType());
        assertEquals("com.whatsapp", wa.getPackage());
        // The space and the '#' in "Quote #12.pdf" each became an underscore, giving
        // "Quote__12.pdf".
        assertEquals(Uri.parse(SHARED + "Quote__12.pdf"), wa.getParcelableExtra(EXTRA_STREAM));
        assertEquals("%PDF", new String(Files.readAllBytes(new File(activity.getCacheDir(), "shared/Quote__12.pdf").toPath())));
        assertEquals("Hi", wa.getStringExtra(EXTRA_TEXT));
        // The phone "2782" gets the "@s.whatsapp.net" suffix added.
        assertEquals("2782@s.whatsapp.net", wa.getStringExtra("jid"));
        // The receiving app needs this read grant to open the content URI.
        assertTrue((wa.getFlags() & FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareFileOffersTheFileWithItsMimeType() {
        assertTrue(call("shareFile", PDF + ",'mime':'text/csv'").contains("\"success\":true"));
        Intent chooser = started();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // No fileName was passed, so the default "records.zip" is used even though the mime type
        // is text/csv.
        assertEquals(Uri.parse(SHARED + "records.zip"), send.getParcelableExtra(EXTRA_STREAM));
    }

    @Test
    public void viewPdfOpensTheViewer() {
        assertTrue(call("viewPdf", PDF).contains("\"success\":true"));
        Intent view = started();
        assertEquals(ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without a fileName, viewPdf stores the file as "document.pdf".
        assertEquals(Uri.parse(SHARED + "document.pdf"), view.getData());
    }

    @Test
    public void emailAttachesTheFile() {
        assertTrue(call("email", "'to':'a@b.za','subject':'Quote','text':'Hi'," + PDF).contains("\"success\":true"));
        // The email intent comes wrapped in a chooser, so the inner intent is taken from
        // EXTRA_INTENT.
        Intent email = started().getParcelableExtra(EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] { "a@b.za" }, email.getStringArrayExtra(EXTRA_EMAIL));
        assertEquals("Quote", email.getStringExtra(EXTRA_SUBJECT));
        assertEquals("Hi", email.getStringExtra(EXTRA_TEXT));
        assertEquals(Uri.parse(SHARED + "document.pdf"), email.getParcelableExtra(EXTRA_STREAM));
    }

    @Test
    public void rejectsWhenNoAppCanOpenItAndFallsBackToWhatsAppBusiness() throws Exception {
        // With activity checking on, a start that no registered activity resolves fails, so all
        // three methods reject.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("whatsapp", PDF).contains("\"message\":\"WhatsApp not installed\""));
        assertTrue(call("viewPdf", PDF).contains("\"message\":\"No PDF viewer found\""));
        assertTrue(call("email", PDF).contains("\"message\":\"No email app found\""));
        assertNull(started());
        ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Send");
        IntentFilter filter = new IntentFilter(ACTION_SEND, "application/pdf");
        // The filter needs the DEFAULT category as well as the action and type, or the implicit
        // send does not resolve to it.
        filter.addCategory(CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(business);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(business, filter);
        call("whatsapp", PDF);
        Intent wa = started();
        assertEquals("com.whatsapp.w4b", wa.getPackage());
        // This call passed no phone, so no "jid" extra is expected.
        assertFalse(wa.hasExtra("jid"));
    }

    @Test
    public void badBase64RejectsAndStartsNothing() {
        for (String method : new String[] { "whatsapp", "shareFile", "viewPdf", "email" }) {
            // Every method must reject input that is not base64 with a message starting "Could not
            // ", and must start nothing.
            String reply = call(method, "'base64':'not base64!'");
            assertTrue(reply, reply.contains("\"message\":\"Could not "));
            assertNull(started());
        }
    }
}
