/*
 * Robolectric tests that drive MainActivity through its WebView. start() launches the activity
 * with or without a VIEW deep link, and page() hands custom-scheme URLs straight to the
 * WebViewClient as if the page had followed them. loaded() reads back the last URL the shadow
 * WebView was told to load. Accounts saved by storelink and verify outlive the activity, which
 * loadOnNewStart relies on. Toasts, started intents and permission requests are checked through
 * Robolectric shadows.
 */
package com.torlato.tech.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.zxing.client.android.Intents;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every page URL the activity is expected to load, so it has to match the host
     * MainActivity builds its URLs from.
     */
    private static final String BASE = "https://mobile-ui.example";
    /**
     * Data URL whose base64 payload the download test expects to find, decoded, in the written
     * file.
     */
    private static final String PDF = "data:application/pdf;base64,JVBERi0xLjQ=";
    /**
     * Holds the controller from the most recent start(), so the rotation test can recreate that
     * same activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs before each test so the activity reads a fixed Android ID, which device() expects back
     * as deviceid=dev1.
     */
    @Before
    public void setAndroidId() {
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "dev1");
    }

    private MainActivity start(String data) {
        // A null argument gives a launcher-style MAIN intent; otherwise the string arrives as VIEW
        // data, the way a deep link such as torlato:verify:u1&code1 reaches the activity.
        Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // setup() drives the activity through create, start and resume, so its first page load has
        // already happened when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static boolean page(Activity activity, String url) {
        // Calls the client directly, so nothing is navigated here; the result is
        // shouldOverrideUrlLoading's answer, where false means the WebView loads the URL itself.
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static void download(Activity activity, String url) {
        // Fires the activity's download listener as the WebView would, with empty user agent and
        // content disposition, a PDF MIME type and zero length.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 0);
    }

    // Starts MainActivity anew, so that only the saved accounts count, and returns what load: loads
    private String loadOnNewStart() {
        MainActivity activity = start(null);
        page(activity, "load:");
        return loaded(activity);
    }

    private static String device() throws Exception {
        // Query tail that load: is expected to append after has=. URLEncoder turns spaces into
        // plus signs, so a model of "Pixel 5" gives devicename=Pixel+5.
        return "&deviceid=dev1&devicetype=1&fcmid=UrlEncodingFailed&devicename=" + URLEncoder.encode(Build.MODEL, "utf-8");
    }

    @Test
    public void launchLoadsLandingAndAsksForStorage() {
        MainActivity activity = start(null);
        // The plain launch shows the landing page with 0 in its path and asks for write storage
        // under request code 1.
        assertEquals(BASE + "/mobile/0/landing", loaded(activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void loadSendsDeviceWithoutAccounts() throws Exception {
        MainActivity activity = start(null);
        // A stored link that was never verified does not count: load reports has=0 with no account
        // fields.
        page(activity, "storelink:u1,key1,a@x.com");
        page(activity, "load:");
        assertEquals(BASE + "/mobile/1/landing?has=0" + device(), loaded(activity));
    }

    @Test
    public void verifyActivatesAccountThatLoadSends() throws Exception {
        MainActivity activity = start(null);
        page(activity, "storelink:u1,key1,a@x.com");
        page(activity, "storelink:u2,key2,b@x.com");
        // verify answers with the /mobile/0/landing page and marks u2 active. A later load lists
        // only that verified account, form-encoded: @ becomes %40 and the space in the bearer
        // becomes +.
        page(activity, "verify:u2,bear 2");
        assertEquals(BASE + "/mobile/0/landing", loaded(activity));
        assertEquals(BASE + "/mobile/1/landing?has=1" + device() + "&email0=b%40x.com&bearer0=bear+2&isactive0=1", loadOnNewStart());
    }

    @Test
    public void storelinkAddsOrUpdatesAndDeepLinkUsesItsKey() {
        MainActivity activity = start(null);
        page(activity, "storelink:u1,key1,a@x.com");
        // A second storelink for the same user id u1 replaces the stored key instead of adding an
        // entry. The deep link then sends the new key, encoded as key+2.
        page(activity, "storelink:u1,key 2,b@x.com");
        assertEquals(BASE + "/mobile/connect?authcode=code1&privatekey=key+2", loaded(start("torlato:verify:u1&code1")));
    }

    @Test
    public void deepLinkForUnknownUserOrTask() {
        // With no stored key for the user, the connect page is loaded with no query. An unknown
        // task falls back to landing and toasts the text after the task name.
        assertEquals(BASE + "/mobile/connect", loaded(start("torlato:verify:nobody&code1")));
        assertEquals(BASE + "/mobile/0/landing", loaded(start("torlato:foo:bar")));
        assertEquals("Unknown Request: bar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlinkRemovesThoseAccounts() throws Exception {
        MainActivity activity = start(null);
        for (String id : new String[]{"a", "b", "c"}) {
            page(activity, "storelink:" + id + ",k," + id + "@x.com");
            page(activity, "verify:" + id + ",t" + id);
        }
        // unlink takes a comma-separated list of emails and answers with the landing page carrying
        // 2 in its path; only b is left for the next load to send.
        page(activity, "unlink:a@x.com,c@x.com");
        assertEquals(BASE + "/mobile/2/landing", loaded(activity));
        assertEquals(BASE + "/mobile/1/landing?has=1" + device() + "&email0=b%40x.com&bearer0=tb&isactive0=1", loadOnNewStart());
    }

    @Test
    public void showalertToasts() {
        page(start(null), "showalert:Hello there");
        assertEquals("Hello there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telMailtoAndExternalLinkStartTheirApps() {
        MainActivity activity = start(null);
        // tel: is dialled with the same URI rather than loaded in the WebView.
        page(activity, "tel:0123");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        // The mailto query is split into subject, body and cc extras, and the recipient becomes a
        // one-element array.
        page(activity, "mailto:a@x.com?subject=Hi&body=Text&cc=c@x.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"a@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"c@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // The externallink: prefix is stripped and the rest is opened with ACTION_VIEW.
        page(activity, "externallink:https://other.example/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
    }

    @Test
    public void scanResultNavigatesAndCancelToasts() {
        MainActivity activity = start(null);
        page(activity, "storelink:u1,key1,a@x.com");
        page(activity, "scan:");
        // scan: starts the zxing scanner for a result: QR only, camera 0, no beep, no barcode
        // image, orientation locked.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        assertEquals(0, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        assertFalse(scan.getBooleanExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, true));
        assertTrue(scan.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, false));

        // A scanned deep link is handled like one from an intent and uses the stored key1. Other
        // text is toasted as an unknown request, and a cancel gives its own toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "torlato:verify:u1&c9"));
        assertEquals(BASE + "/mobile/connect?authcode=c9&privatekey=key1", loaded(activity));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        assertEquals("Unknown Request: hello", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scan Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfDownloadAsksForPermissionThenIsWrittenAndOpened() throws Exception {
        MainActivity activity = start(null);
        String[] storage = {permission.WRITE_EXTERNAL_STORAGE};
        // A refused storage grant only toasts; nothing is downloaded at that point.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("In order to open an pdf a device write permission is required", ShadowToast.getTextOfLatestToast());
        page(activity, "setdocumentname:doc.pdf");
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        download(activity, PDF);
        // With a rationale due, a PDF download requests the permission again, giving a new request
        // object, and writes nothing.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        File file = new File(Environment.getExternalStorageDirectory(), "doc.pdf");
        assertFalse(file.exists());

        // Once the grant arrives, the same download writes the decoded bytes under the name set by
        // setdocumentname. A VIEW of the PDF is then expected on the application's shadow, through
        // the app's content provider URI.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        download(activity, PDF);
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(file.toPath())));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.torlato.tech.android.provider/external_files/doc.pdf", open.getDataString());

        // A name that climbs out with ../ is expected to leave no x.pdf in the storage directory's
        // parent.
        page(activity, "setdocumentname:../x.pdf");
        download(activity, PDF);
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "x.pdf").exists());
    }

    @Test
    public void pdfLinksAndWebLinksAreLeftToTheWebView() {
        MainActivity activity = start(null);
        // Both links return false, so the WebView loads them itself.
        assertFalse(page(activity, BASE + "/files/document.pdf"));
        assertFalse(page(activity, "https://other.example/page"));
    }

    @Test
    public void rotationRestoresThePageWithoutLoadingLanding() {
        // Storage is granted up front, and the launch uses an unknown deep link so that exactly
        // one toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start("torlato:foo:bar");
        shadowOf(web(activity)).pushEntryToHistory(BASE + "/mobile/2/landing");
        controller.recreate();
        assertNotSame(activity, controller.get());
        // After recreate, the new instance shows the history entry, not the landing page, and the
        // toast count staying at 1 shows the deep link was not handled a second time.
        assertEquals(BASE + "/mobile/2/landing", web(controller.get()).getUrl());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pushTokenFromFcmIsSentByLoad() throws Exception {
        FirebaseMessagingService service = Robolectric.setupService(SmsServ.class);
        // A token given to the service before the activity starts is what load sends,
        // form-encoded: tok:1 becomes tok%3A1.
        service.onNewToken("tok:1");
        MainActivity activity = start(null);
        page(activity, "load:");
        assertTrue(loaded(activity).contains("&fcmid=tok%3A1&"));
    }
}
