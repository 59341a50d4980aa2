/*
 * Robolectric tests that drive MainActivity as the manifest launches it (through Start.launch) and
 * check what it hands to the WebView, the system and the page. Each test launches a fresh
 * activity, then acts through the ShadowWebView's clients, listener and JavaScript bridges, and
 * reads back loaded URLs, evaluated JavaScript, started intents, toasts, dialogs and views. Tests
 * that change Build.VERSION.SDK_INT do it after launch, so only the behaviour under test sees the
 * lower level, and restoreSdk puts the original level back after every test. Snackbars and posted
 * toasts appear only once the main looper is idled.
 */
package es.drameren.campusmasterditalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.R.id;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected campus URL is built from this base, so a link's path such as
     * "cursos/index.htm" must come out as CAMPUS followed by that path.
     */
    private static final String CAMPUS = "https://learning.example/campusvirtual/";
    /**
     * Read when JUnit creates the test instance, before any test body can lower SDK_INT, so it
     * holds the real level for restoreSdk.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    /**
     * The intent a home-screen launcher sends; Start.launch still resolves it against the manifest
     * before starting the activity.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Robolectric runs SDK 35 alone: a test lowers SDK_INT for its own run, and @After sets it back. */
    private static void setSdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    /**
     * Runs after each test, also after a failed assertion, so a lowered SDK_INT never leaks into
     * the next test.
     */
    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    @Test
    public void startLoadsTheCampusWithBothBridges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
        MainActivity activity = Start.launch(launcher());
        ShadowWebView web = shadowOf(activity.web);

        assertEquals(CAMPUS, web.getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        // The suffix starts with a space, so the marker must be appended to the user agent string
        // rather than replace it.
        assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" AppESCampusMD"));
        assertTrue(web.getJavascriptInterface("AndroidFunction") instanceof MainActivity.funcionesLlamadasDesdeCampus);
        assertTrue(web.getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(web.getWebChromeClient() != null && web.getWebViewClient() != null && web.getDownloadListener() != null);
        // The WebView must be the first child of the content view, where the snackbar code looks
        // for the screen's content.
        assertSame(activity.web, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void deepLinksOpenTheirCampusPage() {
        // A custom-scheme link and a plain http link must both end on the https campus page for
        // the same path.
        for (String link : new String[]{"campusmasterd://cursos/index.htm", "http://learning.example/campusvirtual/cursos/index.htm"}) {
            MainActivity activity = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(CAMPUS + "cursos/index.htm", shadowOf(activity.web).getLastLoadedUrl());
        }
    }

    @Test
    public void secondLaunchFinishesTheCopyAndBringsTheAppToFront() {
        // The static flag is cleared first so the first launch starts from a known value whatever
        // an earlier test left in it.
        MainActivity.activityStartedBucle = false;
        MainActivity first = Start.launch(launcher());
        MainActivity copy = Robolectric.buildActivity(MainActivity.class,
                launcher().setClass(first, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).create().get();

        // The copy must finish itself and leave the first activity running, then ask for
        // MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT.
        assertTrue(copy.isFinishing());
        assertFalse(first.isFinishing());
        Intent front = shadowOf(copy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void linksAreRoutedInsideOrOutsideTheApp() {
        MainActivity activity = Start.launch(launcher());
        WebView web = activity.web;
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning true with the URL loaded in the same WebView means campus pages stay inside
        // the app.
        assertTrue(client.shouldOverrideUrlLoading(web, CAMPUS + "cursos.htm"));
        assertEquals(CAMPUS + "cursos.htm", shadowOf(web).getLastLoadedUrl());
        // False lets the WebView load this sign-in URL itself, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://accounts.youtube.com/accounts/SetSID"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A calendar page, any other site and a PDF whose extension is in capitals all leave the
        // app as ACTION_VIEW intents carrying the same URL.
        for (String outside : new String[]{"https://calendar.google.com/calendar/r", "https://www.example.org/", "https://files.example/temario.PDF"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, outside));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }

        // With no app that answers this intent URI, the client must send the user to the store
        // page of the package it names.
        String jitsi = "intent://meet.example/sala#Intent;scheme=org.jitsi.meet;package=org.jitsi.meet;end";
        client.shouldOverrideUrlLoading(web, jitsi);
        assertEquals("https://play.google.com/store/apps/details?id=org.jitsi.meet",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Registering an activity for the intent that the URI parses into makes the second call
        // start that app's package instead of the store.
        ResolveInfo jitsiApp = new ResolveInfo();
        jitsiApp.activityInfo = new ActivityInfo();
        jitsiApp.activityInfo.packageName = "org.jitsi.meet";
        jitsiApp.activityInfo.name = "org.jitsi.meet.MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("org.jitsi.meet://meet.example/sala")).setPackage("org.jitsi.meet")
                .addCategory(Intent.CATEGORY_BROWSABLE), jitsiApp);
        client.shouldOverrideUrlLoading(web, jitsi);
        assertEquals("org.jitsi.meet", shadowOf(activity).getNextStartedActivity().getPackage());

        // A blob URL can't be loaded by the app, so it is handed back to the page's getBlobPdfApp
        // with the URL in double quotes.
        assertTrue(client.shouldOverrideUrlLoading(web, "blob:" + CAMPUS + "1234"));
        assertEquals("javascript: getBlobPdfApp(\"blob:" + CAMPUS + "1234\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The snackbar shows its text and action in the given colours and goes when its action is clicked. */
    private static void assertSnackbar(Activity activity, String text, String action, int textColor, int actionColor, int background) {
        // Snackbar.show posts its work, so the main looper has to run before the views exist.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(id.snackbar_text);
        TextView button = activity.findViewById(id.snackbar_action);
        assertEquals(text, message.getText().toString());
        assertEquals(textColor, message.getCurrentTextColor());
        assertEquals(action, button.getText().toString());
        assertEquals(actionColor, button.getCurrentTextColor());
        // The background colour is read from the bar that holds the message, which must be a
        // ColorDrawable for the cast to work.
        assertEquals(background, ((ColorDrawable) ((View) message.getParent()).getBackground()).getColor());
        button.performClick();
        // After the click the text view is gone, which shows the bar was removed from the screen.
        assertNull(activity.findViewById(id.snackbar_text));
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookieAndUserAgent() throws InterruptedException {
        MainActivity activity = Start.launch(launcher());
        CookieManager.getInstance().setCookie(CAMPUS, "JSESSIONID=abc");
        shadowOf(activity.web).getDownloadListener().onDownloadStart(CAMPUS + "descarga?id=7", "Agente AppESCampusMD",
                "attachment; filename=\"temario.pdf\"", "application/pdf", 10);

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Polls up to 100 times at 50 ms, about five seconds, and stops as soon as one request is
        // seen.
        for (int i = 0; i < 100 && downloads.getRequestCount() == 0; i++) Thread.sleep(50);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(CAMPUS + "descarga?id=7"), request.getUri());
        assertEquals("temario.pdf", request.getTitle());
        // The file name comes from the Content-Disposition header and is used both as title and as
        // the name in public Downloads.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/temario.pdf"));
        // The cookie set for the campus above and the agent passed to the listener must both
        // travel as request headers.
        assertTrue(request.getRequestHeaders().toString().contains("cookie JSESSIONID=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent Agente AppESCampusMD"));
        // After enqueuing, the page is told to close its download iframe; the snackbar then shows
        // white text and action on 0xFF3875D7.
        assertEquals("javascript: cerrarIframeCustomApp()", shadowOf(activity.web).getLastEvaluatedJavascript());
        assertSnackbar(activity, "La descarga ha comenzado", "ACEPTAR", 0xFFFFFFFF, 0xFFFFFFFF, 0xFF3875D7);

        // A blob download goes to the page's JavaScript instead, so the DownloadManager count
        // stays at one.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("blob:" + CAMPUS + "99", "", "", "application/pdf", 10);
        assertEquals("javascript: getBlobPdfApp(\"blob:" + CAMPUS + "99\")", shadowOf(activity.web).getLastEvaluatedJavascript());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void downloadWithoutStoragePermissionBeforeAndroid10OpensOutside() {
        MainActivity activity = Start.launch(launcher());
        // Lowered to Android 9 after launch, with no storage permission granted in this test, so
        // the download can't be saved by the app.
        setSdk(Build.VERSION_CODES.P);
        shadowOf(activity.web).getDownloadListener().onDownloadStart(CAMPUS + "temario.pdf", "", "", "application/pdf", 10);

        // The user is asked by toast to accept permissions and the file's URL is opened outside
        // the app instead.
        assertEquals(activity.getString(R.string.acepta_permisos), ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(CAMPUS + "temario.pdf", view.getDataString());
    }

    @Test
    public void blobPdfFromThePageIsSavedInDownloads() throws Exception {
        MainActivity activity = Start.launch(launcher());
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(activity.web).getJavascriptInterface("Android");
        // A tiny PDF in ASCII; the bridge cuts the data URL after its first comma and decodes the
        // rest, line breaks included.
        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".getBytes("US-ASCII");
        String dataUrl = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.DEFAULT);

        // The bridge is called from a thread other than main, as the page calls it; join makes
        // both writes finish before the looper runs the posted toast.
        Thread page = new Thread(() -> {
            try {
                bridge.getBase64FromBlobData(dataUrl);
                bridge.getBase64FromBlobData(dataUrl);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.endsWith(".pdf"));
        // Two calls with the same data give two files, since each gets a new temporary name in
        // Downloads.
        assertEquals(2, saved.length);
        for (File file : saved) assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        assertEquals(activity.getString(R.string.descargando), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the page's file chooser and answers it: gives what the page received, then the camera's photo. */
    private static Uri[][] choose(MainActivity activity, int resultCode, Intent data) {
        // received[0] starts as an empty array, so a null in it proves the page's callback was
        // called with null.
        Uri[][] received = {new Uri[0], null};
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, uris -> received[0] = uris, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera intent is the chooser's first initial intent; its EXTRA_OUTPUT is where a
        // photo would be written.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        received[1] = new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)};
        // Answers the chooser as the system would, with the given result code and data.
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        return received;
    }

    @Test
    public void fileChooserHandsThePickedFilesPhotoOrNothingToThePage() {
        MainActivity activity = Start.launch(launcher());
        Uri first = Uri.parse("content://docs/1"), second = Uri.parse("content://docs/2");
        assertArrayEquals(new Uri[]{first}, choose(activity, Activity.RESULT_OK, new Intent().setData(first))[0]);

        Intent two = new Intent();
        // Several picked files come in ClipData, and all of them must reach the page in order.
        two.setClipData(ClipData.newRawUri("", first));
        two.getClipData().addItem(new ClipData.Item(second));
        assertArrayEquals(new Uri[]{first, second}, choose(activity, Activity.RESULT_OK, two)[0]);

        // OK with no data means the camera was used, so the page gets the camera's output URI.
        Uri[][] photo = choose(activity, Activity.RESULT_OK, null);
        assertArrayEquals(photo[1], photo[0]);
        // A cancelled chooser must still call back, with null, so the page's file input isn't left
        // waiting.
        assertNull(choose(activity, Activity.RESULT_CANCELED, null)[0]);
    }

    private static boolean[] askPermission(WebChromeClient chrome, String origin) {
        // Index 0 records a grant and index 1 a denial; the request asks only for video capture.
        boolean[] grantedDenied = new boolean[2];
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { grantedDenied[0] = true; }
            @Override public void deny() { grantedDenied[1] = true; }
        });
        return grantedDenied;
    }

    @Test
    public void cameraAndMicrophoneAreGrantedToLocalFilesOnly() {
        WebChromeClient chrome = shadowOf(Start.launch(launcher()).web).getWebChromeClient();
        // Local files get the camera, any other origin is denied.
        assertArrayEquals(new boolean[]{true, false}, askPermission(chrome, "file:///"));
        assertArrayEquals(new boolean[]{false, true}, askPermission(chrome, "https://other.example/"));
    }

    @Test
    public void backGoesBackExceptOnTheIndexPage() {
        MainActivity activity = Start.launch(launcher());
        // With going back always possible, only the current URL decides whether back goes back.
        shadowOf(activity.web).setCanGoBack(true);
        activity.web.loadUrl(CAMPUS + "cursos.htm");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());

        // On the index page back must not call goBack, so the count stays at one.
        activity.web.loadUrl(CAMPUS + "index.htm");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
    }

    @Test
    public void loginPageAsksForStorageOnlyTheFirstTime() {
        MainActivity activity = Start.launch(launcher());
        // Android 12L, API 32, below the level where the app stops asking for write storage.
        setSdk(Build.VERSION_CODES.S_V2);
        WebViewClient client = shadowOf(activity.web).getWebViewClient();

        client.onPageFinished(activity.web, CAMPUS + "loginform.jsp");
        Object asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A second visit to the login page must not request again, so the last request is the same
        // object.
        client.onPageFinished(activity.web, CAMPUS + "loginform.jsp");
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void campusBridgeShowsDialogSettingsAndSnackbar() throws InterruptedException {
        MainActivity activity = Start.launch(launcher());
        MainActivity.funcionesLlamadasDesdeCampus campus =
                (MainActivity.funcionesLlamadasDesdeCampus) shadowOf(activity.web).getJavascriptInterface("AndroidFunction");

        // The negative button must close the dialog without finishing the activity; the positive
        // one must finish it.
        campus.mostrarDialogoCerrarApp("Salir", "¿Cerrar la app?", "Sí", "No");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("¿Cerrar la app?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());
        campus.mostrarDialogoCerrarApp("Salir", "¿Cerrar la app?", "Sí", "No");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Even an empty argument opens the settings page of this app's own package.
        campus.abrirDetallesAplicacion("");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Called from a thread other than main; the snackbar must take the page's colours for
        // text, action and background.
        Thread page = new Thread(() -> campus.generarSnackBarDesdeCampus("Guardado", "OK", "#FF000000", "#FFFF0000", "#FFFFFF00"));
        page.start();
        page.join();
        assertSnackbar(activity, "Guardado", "OK", 0xFF000000, 0xFFFF0000, 0xFFFFFF00);
    }
}
