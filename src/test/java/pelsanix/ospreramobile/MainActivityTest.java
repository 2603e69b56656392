/*
 * Robolectric tests of MainActivity, an activity that shows a web app in a WebView behind a splash
 * screen. Each test builds the activity through its full lifecycle, takes the WebViewClient,
 * WebChromeClient and download listener the activity installed on the WebView, and fires their
 * callbacks directly as the browser would. Results are read back from shadows: view visibility,
 * the last loaded URL, started intents, permission requests, toasts and queued downloads. Started
 * intents are drained in order with getNextStartedActivity, so a test that expects a particular
 * intent first removes the permission request the activity issues at start.
 */
package pelsanix.ospreramobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import resources.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Page loaded when the launch intent carries no data; the SSL and load-error checks reuse it
     * as the failing URL.
     */
    private static final String HOME = "https://app.example:5043/#/";

    /**
     * Robolectric's application, whose package manager and system services are shadowed to stage
     * permissions, resolvable intents and network state.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    // region Ayudantes.
    private static MainActivity start(Intent intent)
    {
        // setup() runs create, start, postCreate, resume and visible, so on return the WebView
        // callbacks are installed and the start-time permission request and any toast have already
        // happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start()
    {
        // A launch intent without data, which must make the activity load HOME.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static WebView webView(Activity activity)
    {
        return activity.findViewById(R.id.webwiew_client);
    }

    private static WebViewClient client(Activity activity)
    {
        // The shadow exposes the client the activity registered, letting tests fire its callbacks
        // without loading real pages.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity activity)
    {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    private static boolean visible(Activity activity, int id)
    {
        // Both INVISIBLE and GONE count as not visible; checks that need to tell them apart
        // compare getVisibility directly.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static WebResourceRequest request(String url, boolean mainFrame)
    {
        // Only the URL and the main-frame flag vary; the request is always a non-redirect GET with
        // a gesture and no headers.
        return new WebResourceRequest()
        {
            @Override public Uri getUrl() {return Uri.parse(url);}
            @Override public boolean isForMainFrame() {return mainFrame;}
            @Override public boolean isRedirect() {return false;}
            @Override public boolean hasGesture() {return true;}
            @Override public String getMethod() {return "GET";}
            @Override public Map<String, String> getRequestHeaders() {return Map.of();}
        };
    }

    private static WebResourceError error(int code)
    {
        return new WebResourceError()
        {
            @Override public int getErrorCode() {return code;}
            @Override public CharSequence getDescription() {return "error " + code;}
        };
    }

    /** Lo que el manejador de SSL respondió: "proceed", "cancel" o null. */
    private static String sslAnswer(Activity activity, SslCertificate certificate)
    {
        AtomicReference<String> answer = new AtomicReference<>();
        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override public void proceed() {answer.set("proceed");}
            @Override public void cancel() {answer.set("cancel");}
        };
        // The error is always SSL_UNTRUSTED on HOME, so the client's answer depends only on the
        // certificate passed in.
        client(activity).onReceivedSslError(webView(activity), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, HOME));
        return answer.get();
    }

    private SslCertificate certificate(int rawId) throws Exception
    {
        // Parses a bundled raw resource as an X.509 certificate; try-with-resources closes the
        // stream once parsing is done.
        try (InputStream in = context.getResources().openRawResource(rawId))
        {
            return new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    private void resolvable(String action)
    {
        // Registers a stub handler for the bare action so that intent resolution for it finds an
        // activity; the package name is built from the action, giving each registered action its
        // own entry.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app." + action;
        info.activityInfo.name = "Handler";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private static AtomicReference<Object> askFile(MainActivity activity)
    {
        // Seeded with a non-null marker so a test can tell a callback that was never called from
        // one that was called with null.
        AtomicReference<Object> received = new AtomicReference<>("nada");
        ValueCallback<Uri[]> callback = received::set;
        // The file chooser parameters are null here, so the activity must not depend on them.
        chrome(activity).onShowFileChooser(webView(activity), callback, null);
        return received;
    }

    /** Responde como Android la solicitud de permisos pendiente. */
    private static void answerPermissions(ShadowActivity shadow, int result)
    {
        // The results array holds two entries because the activity requests exactly two
        // permissions, camera and media images, as checked further down.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadow.getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        // Robolectric records requestPermissions as a started activity; returning a result to that
        // intent with these extras delivers onRequestPermissionsResult to the activity.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, answer);
    }
    // endregion

    @Test
    public void startLoadsHomeOrIntentUrlAndShowsSplashUntilLoaded()
    {
        // A plain launch loads HOME, with the brand view shown and the WebView hidden until the
        // page finishes.
        MainActivity activity = start();
        assertEquals(HOME, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(visible(activity, R.id.pelsanix_brand));
        assertFalse(visible(activity, R.id.webwiew_client));

        // At 60 percent the splash and progress bar stay; only progress 100 hides the bar as GONE,
        // shows the WebView and hides the brand view.
        chrome(activity).onProgressChanged(webView(activity), 60);
        assertTrue(visible(activity, R.id.pelsanix_brand));
        assertTrue(visible(activity, R.id.progressBar));
        chrome(activity).onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(visible(activity, R.id.webwiew_client));
        assertFalse(visible(activity, R.id.pelsanix_brand));

        // The data URL of a VIEW intent replaces HOME as the first page.
        MainActivity withUrl = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://selfservice.example/x")));
        assertEquals("https://selfservice.example/x", shadowOf(webView(withUrl)).getLastLoadedUrl());
    }

    @Test
    public void connectionToastOnlyWithoutInternet()
    {
        // Robolectric's default connectivity reports no network capabilities, so the first launch
        // must show the connection toast.
        start();
        assertEquals("Revise su conexión a internet.", ShadowToast.getTextOfLatestToast());

        // Reset clears the latest toast, so a null afterwards proves the second launch showed none
        // once the active network reports internet.
        ShadowToast.reset();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        start();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameLoadErrorsShowErrorScreenAndRefreshRestarts()
    {
        // Each of these main-frame errors must show the error icon and refresh button and make the
        // WebView INVISIBLE, not GONE.
        int[] shown = {WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_FILE_NOT_FOUND, WebViewClient.ERROR_CONNECT};
        for (int code : shown)
        {
            MainActivity activity = start();
            client(activity).onReceivedError(webView(activity), request(HOME, true), error(code));
            assertTrue(visible(activity, R.id.error_icon));
            assertTrue(visible(activity, R.id.refresh_btn));
            assertEquals(View.INVISIBLE, webView(activity).getVisibility());
        }

        MainActivity other = start();
        // A bad URL on the main frame and a timeout on a subresource are both ignored, leaving the
        // error screen hidden.
        client(other).onReceivedError(webView(other), request(HOME, true), error(WebViewClient.ERROR_BAD_URL));
        client(other).onReceivedError(webView(other), request(HOME + "logo.png", false), error(WebViewClient.ERROR_TIMEOUT));
        assertFalse(visible(other, R.id.error_icon));
        assertFalse(visible(other, R.id.refresh_btn));

        // The controller is kept because after refresh it hands back the recreated activity;
        // idling the main looper runs the queued restart before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity failed = controller.get();
        client(failed).onReceivedError(webView(failed), request(HOME, true), error(WebViewClient.ERROR_CONNECT));
        failed.findViewById(R.id.refresh_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity restarted = controller.get();
        // A new instance that loads HOME again with no error screen shows that refresh restarts
        // the activity.
        assertNotSame(failed, restarted);
        assertEquals(HOME, shadowOf(webView(restarted)).getLastLoadedUrl());
        assertFalse(visible(restarted, R.id.error_icon));
    }

    @Test
    public void serverCertificateProceedsOnlyWhenSignedByBundledLocalhost() throws Exception
    {
        MainActivity activity = start();
        // Only the bundled localhost certificate is accepted; another bundled certificate and one
        // built from names alone, with no X.509 behind it, are both cancelled.
        assertEquals("proceed", sslAnswer(activity, certificate(R.raw.localhost)));
        assertEquals("cancel", sslAnswer(activity, certificate(R.raw.cert)));
        assertEquals("cancel", sslAnswer(activity, new SslCertificate("app.example", "emisor", "2026-01-01", "2027-01-01")));
    }

    @Test
    public void linksDialLoadInsideOrOpenOutside()
    {
        MainActivity activity = start();
        WebView webView = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Drains the permission request issued at start so the next started intent is the one the
        // link produces.
        shadow.getNextStartedActivity(); // la solicitud de permisos del arranque

        // A tel link is consumed and turned into a DIAL intent carrying the same URI.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("tel:08001234", true)));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:08001234"), dial.getData());

        // The app's own pages and the self-service host are consumed by loading them in the same
        // WebView, so no intent is started for them.
        for (String inside : new String[]{"https://app.example:5043/#/turnos", "https://selfservice.example/pago"})
        {
            assertTrue(client(activity).shouldOverrideUrlLoading(webView, request(inside, true)));
            assertEquals(inside, shadowOf(webView).getLastLoadedUrl());
        }
        assertNull(shadow.getNextStartedActivity());

        // A different host must open outside with a VIEW intent even though its name begins with
        // the app host's name.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("https://app.example.otro.example/", true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://app.example.otro.example/"), view.getData());

        // With unresolvable intents now failing to start, a tel link and an unknown scheme must
        // still be consumed without the failure escaping the callback.
        shadowOf(context).checkActivities(true); // ninguna app abre estos enlaces
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("tel:08001234", true)));
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, request("otroesquema:x", true)));
    }

    @Test
    public void backMovesTaskOnHomeOrLoginElseGoesBack()
    {
        // On HOME, back moves the task to the background.
        MainActivity home = start();
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());

        // A login page, on a different port from HOME, gets the same treatment.
        MainActivity login = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example:44310/login")));
        login.onBackPressed();
        assertTrue(shadowOf(login).isTaskMovedToBack());

        // Any other page with history goes back once in the WebView and leaves the task in front.
        MainActivity page = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example:5043/#/turnos")));
        shadowOf(webView(page)).setCanGoBack(true);
        page.onBackPressed();
        assertFalse(shadowOf(page).isTaskMovedToBack());
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
    }

    @Test
    public void fileChooserOffersCameraAndReturnsChosenOrPhotoUri()
    {
        // Permissions are granted and both the camera and chooser actions made resolvable
        // beforehand, so the request goes straight to the chooser without a prompt.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        resolvable(MediaStore.ACTION_IMAGE_CAPTURE);
        resolvable(Intent.ACTION_CHOOSER);
        MainActivity activity = start();

        AtomicReference<Object> chosen = askFile(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://pelsanix.ospreramobile.provider/"));

        Uri document = Uri.parse("content://documentos/foto.jpg");
        // A result with data returns exactly that URI as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, (Uri[]) chosen.get());

        AtomicReference<Object> taken = askFile(activity);
        // An OK result without data means the camera was used, so the callback receives the photo
        // URI the activity prepared.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(((Uri[]) taken.get())[0].toString().startsWith("content://pelsanix.ospreramobile.provider/"));

        AtomicReference<Object> cancelled = askFile(activity);
        // Cancelling must still answer the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get());
    }

    @Test
    public void fileChooserWithoutAppOrPermissions()
    {
        MainActivity denied = start();
        ShadowActivity shadow = shadowOf(denied);
        ShadowActivity.PermissionsRequest atStart = shadow.getLastRequestedPermission();
        // Cancels the start-time request so that the next recorded request is the one the file
        // chooser makes.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null); // la solicitud del arranque
        // Without permissions the chooser first asks again with request code 101 and leaves the
        // callback untouched until the answer arrives.
        AtomicReference<Object> refused = askFile(denied);
        assertNotSame(atStart, shadow.getLastRequestedPermission());
        assertEquals(101, shadow.getLastRequestedPermission().requestCode);
        assertEquals("nada", refused.get());
        // A denial answers the callback with null.
        answerPermissions(shadow, PackageManager.PERMISSION_DENIED);
        assertNull(refused.get());

        AtomicReference<Object> granted = askFile(denied);
        // Permissions are granted before answering so the outcome hinges only on the missing
        // chooser handler, which yields null and the no-apps toast.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        answerPermissions(shadow, PackageManager.PERMISSION_GRANTED);
        assertNull(granted.get());
        assertEquals("No hay aplicaciones disponibles para manejar esta acción", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsRequestedAtStartAndDenialShowsToast()
    {
        MainActivity activity = start();
        // The start-time request uses code 101 and lists camera, then media images, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);

        // With both granted no new toast appears, so the latest is still the connection toast from
        // start; a single denial is enough for the permissions toast.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Revise su conexión a internet.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Se requieren todos los permisos para la funcionalidad completa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsEnqueuedWithCookiesAndUserAgent()
    {
        MainActivity activity = start();
        String url = "https://app.example:5043/api/informe";
        CookieManager.getInstance().setCookie(url, "sesion=abc");
        // A blob download is skipped, so only the second call must be queued.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("blob:" + url, "Agente/1.0", "", "application/pdf", 10);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "Agente/1.0", "attachment; filename=informe.pdf", "application/pdf", 10);

        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        // The file name from the Content-Disposition header becomes the title and the destination
        // under Download, and the request forwards the cookie stored for the URL and the given
        // user agent.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("informe.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/informe.pdf"));
        assertTrue(request.getRequestHeaders().contains(new android.util.Pair<>("cookie", "sesion=abc")));
        assertTrue(request.getRequestHeaders().contains(new android.util.Pair<>("User-Agent", "Agente/1.0")));
        assertEquals("Descargando archivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startClearsCookies()
    {
        // A cookie stored before launch must be gone afterwards, so each start begins with no
        // session.
        CookieManager.getInstance().setCookie("https://app.example:5043/", "sesion=vieja");
        start();
        assertNull(CookieManager.getInstance().getCookie("https://app.example:5043/"));
    }
}
