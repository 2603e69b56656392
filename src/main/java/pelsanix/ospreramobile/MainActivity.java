/*
 * Hosts one full-screen WebView that starts behind a splash image, shows the page once loading
 * reaches 100 percent, and switches to an error layout when the main frame cannot be reached.
 * onCreate clears cookies and cache, requests camera and storage permissions, checks connectivity,
 * configures the WebView and its clients, then loads either the intent's data URI or a fixed start
 * page. Page file inputs pass through onShowFileChooser, the permission callback, openFileChooser
 * and onActivityResult, which share the filePathCallback field. Links go to the dialer, back into
 * the WebView or to other apps, and downloads go to the system DownloadManager.
 */
package pelsanix.ospreramobile;

import resources.R;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;

/**
 * filePathCallback holds the page's pending file request between the chrome client and the result
 * callbacks. While it is non-null the page is waiting, and each path that answers it resets it to
 * null so it is answered once. pendingPhotoUri keeps the camera output location, because a capture
 * result may carry no data URI. progressBar is assigned in onCreate before the chrome client uses
 * it.
 */
public class MainActivity extends Activity
{
    /** Ruta del archivo para la instancia WebView. */
    public ValueCallback filePathCallback;
    /** ProgressBar para la instancia WebView. */
    ProgressBar progressBar;
    /** Etiqueta para los mensajes de log. */
    public String logTag = "log";
    /// URI para el último archivo pendiente a obtener.
    private Uri pendingPhotoUri = null;

    // region Métodos.
    private File createImageFile() throws IOException
    {
        // The timestamp gives each capture a readable prefix. createTempFile still appends its own
        // unique digits before the .jpg suffix, so two captures in the same second do not collide.
        // The file lives in the app-specific Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    private Certificate convertCertificate(SslCertificate sslCertificate)
    {
        // SslCertificate exposes no X.509 object, so the encoded bytes are read from its saved
        // Bundle under the x509-certificate key and parsed with a standard factory. It returns
        // null when the bytes are missing or unparseable, and onReceivedSslError cancels in that
        // case.
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        Certificate cert = null;

        if (bytes == null) return null;

        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            cert = certificateFactory.generateCertificate(inputStream);
        }
        catch(CertificateException e)
        {
            return null;
        }

        return cert;
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
    {
        DownloadManager.Request request;
        try {request = new DownloadManager.Request(Uri.parse(url));}
        catch (IllegalArgumentException e) {return;} // DownloadManager sólo descarga enlaces HTTP y HTTPS.
        request.setMimeType(mimetype);

        //------------------------COOKIE!!------------------------
        String cookies = CookieManager.getInstance().getCookie(url);
        // DownloadManager fetches the file outside the WebView, so the WebView's cookies for this
        // URL and the page's user agent are copied onto the request to keep the same session.
        request.addRequestHeader("cookie", cookies);
        //------------------------User-Agent------------------------
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Descargando archivo...");
        // guessFileName builds a name from the Content-Disposition header or the URL, using the
        // MIME type for the extension. It is called again below with the same arguments, so the
        // notification title matches the saved file name.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The app-specific Downloads directory needs no storage permission. enqueue returns at
        // once, so the toast only reports that the download was queued.
        request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
        DownloadManager dm    = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "Descargando archivo", Toast.LENGTH_LONG).show();
    }

    private void clearCookiesAndCache()
    {
        // removeAllCookies runs asynchronously and flush writes the cookie store to disk. The
        // WebView cache is shared by every WebView in the app, so clearing it through a throwaway
        // instance also empties it for the layout's WebView; the true argument includes disk
        // files.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        android.webkit.CookieManager.getInstance().flush();
        WebView tmpWebView = new WebView(getApplicationContext());
        tmpWebView.clearCache(true);
        tmpWebView.clearHistory();
        Log.d(logTag, "Cookies y caché limpiados en modo debug");
    }

    private void showConnectionError()
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder("Revise su conexión a internet.");
        // The span covers characters 0 to 30, which is the whole 30-character message, so all of
        // it is drawn at 1.35 times normal size; a new message needs a matching end index.
        ssb.setSpan(new RelativeSizeSpan(1.35f), 0, 30, 0);
        Toast toast = Toast.makeText(getApplicationContext(), ssb, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void openFileChooser()
    {
        try
        {
            // The camera option is prepared only when an app can handle it. A temporary file is
            // created first, exposed through the FileProvider authority formed from the package
            // name plus .provider, and passed as the camera's output location.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            {
                File photoFile = createImageFile();
                pendingPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent storageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            storageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            storageIntent.setType("image/*");
            // The document picker is the chooser's main target and is limited to images. The
            // persistable flag allows onActivityResult to keep read access to the picked URI.
            storageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(storageIntent, "Seleccionar imagen");
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // EXTRA_INITIAL_INTENTS places the camera next to the document picker inside the
                // same chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            }

            if (chooserIntent.resolveActivity(getPackageManager()) != null) {
                // Request code 100 ties this launch to onActivityResult, which hands the chosen or
                // captured URI to the page.
                startActivityForResult(chooserIntent, 100);
            } else {
                Toast.makeText(this, "No hay aplicaciones disponibles para manejar esta acción", Toast.LENGTH_SHORT).show();
                // With no chooser target, the page's callback gets null so the file input is
                // released. Clearing the field marks the request as answered.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, "Error al abrir selector: " + e.getMessage());
            // Any failure here, such as createImageFile throwing IOException or FileProvider
            // rejecting the path, also answers a pending request with null, so the page is not
            // left waiting.
            if (filePathCallback != null)
            {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    private void showErrorLayout()
    {
        WebView webView               = findViewById(R.id.webwiew_client);
        Button errorRefresh           = findViewById(R.id.refresh_btn);
        ImageView errorRefreshIcon    = findViewById(R.id.error_icon);

        // The refresh button calls recreate, which rebuilds the activity with the same intent.
        // onCreate then runs again: it clears cookies and cache, requests permissions and reloads.
        webView.setVisibility(View.INVISIBLE);
        errorRefreshIcon.setVisibility(View.VISIBLE);
        errorRefresh.setVisibility(View.VISIBLE);
        errorRefresh.setOnClickListener(v -> recreate());
    }

    public void showWebView()
    {
        // Called by the chrome client at full progress. Only visibility changes here, so the
        // loaded page keeps its state.
        WebView webView      = findViewById(R.id.webwiew_client);
        ImageView splashView = findViewById(R.id.pelsanix_brand);

        webView.setVisibility(View.VISIBLE);
        splashView.setVisibility(View.INVISIBLE);
    }

    public void showSplashView()
    {
        // Called from onCreate before the first load, so the page stays hidden until it finishes
        // loading.
        WebView webView      = findViewById(R.id.webwiew_client);
        ImageView splashView = findViewById(R.id.pelsanix_brand);

        webView.setVisibility(View.INVISIBLE);
        splashView.setVisibility(View.VISIBLE);
    }
    // endregion

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request 100 are handled, and only while a page request is pending. A
        // cancelled chooser, or RESULT_OK with neither a data URI nor a stored photo URI, delivers
        // null.
        if (requestCode == 100 && filePathCallback != null) {
            Uri[] results = null;

            if (resultCode == RESULT_OK) {
                // A picked document arrives as the data URI, and its read permission is made
                // persistable. When the result has no data URI, as with a capture written to
                // EXTRA_OUTPUT, the stored photo URI is used instead.
                if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                    // Mantener permiso
                    getContentResolver().takePersistableUriPermission(
                            results[0],
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                } else if (pendingPhotoUri != null) {
                    results = new Uri[]{pendingPhotoUri};
                }
            }

            // Each onShowFileChooser call is answered exactly once. Null tells the page that
            // nothing was chosen.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override public void onBackPressed()
    {
        WebView webView = findViewById(R.id.webwiew_client);
        // getUrl is null-checked first because contains and equals would otherwise throw. The task
        // moves to the background, without finishing the activity, when no URL is loaded, when the
        // URL contains the port string checked here, or when the fixed start page is shown.
        // Anywhere else, back steps through WebView history, and does nothing when there is no
        // history.
        if (webView.getUrl() == null || webView.getUrl().contains(":44310"))
        {
            moveTaskToBack(true);
        }
        else
        {
            if (webView.getUrl().equals("https://app.example:5043/#/"))
            {moveTaskToBack(true);}
            else
            {if (webView.canGoBack()) webView.goBack();}
        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs before any load, so each creation of the activity starts without stored
        // cookies or cached pages.
        clearCookiesAndCache();

        // The permission set depends on the API level. Android 13 and later ask for
        // READ_MEDIA_IMAGES, Android 11 and 12 ask for READ_EXTERNAL_STORAGE, and older versions
        // also ask for WRITE_EXTERNAL_STORAGE. Request code 101 is shared with the chooser's
        // permission request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            String[] permissions = new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_MEDIA_IMAGES
            };
            requestPermissions(permissions, 101);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            String[] permissions = new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            };
            requestPermissions(permissions, 101);
        }
        else
        {
            String[] permissions = new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permissions, 101);
        }

        try
        {
            // Cargar todos los certificados
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certLocalhost = getApplicationContext().getResources().openRawResource(R.raw.localhost);
            InputStream certMain = getApplicationContext().getResources().openRawResource(R.raw.cert);
            InputStream certLocalhostAlt = getApplicationContext().getResources().openRawResource(R.raw.localhost_alt);
            InputStream certLocalhost_arg = getApplicationContext().getResources().openRawResource(R.raw.localhost_argentina);
            InputStream certMain_arg = getApplicationContext().getResources().openRawResource(R.raw.cert_argentina);
            InputStream certLocalhostAlt_arg = getApplicationContext().getResources().openRawResource(R.raw.localhost_alt_argentina);

            InputStream caLocalhostInput = new BufferedInputStream(certLocalhost);
            InputStream caMainInput = new BufferedInputStream(certMain);
            InputStream caLocalhostAltInput = new BufferedInputStream(certLocalhostAlt);
            InputStream caLocalhostInput_arg = new BufferedInputStream(certLocalhost_arg);
            InputStream caMainInput_arg = new BufferedInputStream(certMain_arg);
            InputStream caLocalhostAltInput_arg = new BufferedInputStream(certLocalhostAlt_arg);

            Certificate caLocalhost;
            Certificate caMain;
            Certificate caLocalhostAlt;
            Certificate caLocalhost_arg;
            Certificate caMain_arg;
            Certificate caLocalhostAlt_arg;

            try
            {
                caLocalhost = cf.generateCertificate(caLocalhostInput);
                caMain = cf.generateCertificate(caMainInput);
                caLocalhostAlt = cf.generateCertificate(caLocalhostAltInput);
                caLocalhost_arg = cf.generateCertificate(caLocalhostInput_arg);
                caMain_arg = cf.generateCertificate(caMainInput_arg);
                caLocalhostAlt_arg = cf.generateCertificate(caLocalhostAltInput_arg);
            }
            finally
            {
                // The finally block closes every buffered stream, and with it the raw resource
                // underneath, even when one certificate fails to parse.
                caLocalhostInput.close();
                caMainInput.close();
                caLocalhostAltInput.close();
                caLocalhostInput_arg.close();
                caMainInput_arg.close();
                caLocalhostAltInput_arg.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", caLocalhost);
            keyStore.setCertificateEntry("ca2", caMain);
            keyStore.setCertificateEntry("ca3", caLocalhostAlt);
            keyStore.setCertificateEntry("ca4", caLocalhost_arg);
            keyStore.setCertificateEntry("ca5", caMain_arg);
            keyStore.setCertificateEntry("ca6", caLocalhostAlt_arg);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // When the launching intent carries a data URI, it replaces the fixed start page at the
        // end of onCreate.
        Uri url        = getIntent().getData();
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A toast appears when the connectivity service is missing, when there is no active
        // network, or when the active network lacks the INTERNET capability. Null capabilities
        // show nothing. Loading goes ahead in every case.
        if (connectivityManager != null)
        {
            Network network = connectivityManager.getActiveNetwork();

            if (network != null)
            {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null)
                {
                    boolean hasInternet          = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    if (hasInternet == false) {showConnectionError();}
                }
            }
            else {showConnectionError();}
        }
        else {showConnectionError();}

        WebView webView                   = findViewById(R.id.webwiew_client);
        progressBar                       = findViewById(R.id.progressBar);
        // mutate gives this ProgressBar its own drawable state, so the white tint does not reach
        // other views that share the same resource drawable.
        Drawable whiteProgressBar         = progressBar.getProgressDrawable().mutate();
        whiteProgressBar.setTint(Color.WHITE);
        whiteProgressBar.setTintMode(PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(whiteProgressBar);

        WebSettings webSettings           = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when expired and uses the network
        // only for missing ones.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setBackgroundColor(Color.parseColor("#0C734B"));

        try
        {
            // The anonymous client parses the six raw certificates in its field initializers
            // during construction. If any parse throws, the outer catch receives the exception and
            // setWebViewClient is never called.
            webView.setWebViewClient(new WebViewClient()
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream certLocalhost = getResources().openRawResource(R.raw.localhost);
                InputStream certMain = getResources().openRawResource(R.raw.cert);
                InputStream certLocalhostAlt = getResources().openRawResource(R.raw.localhost_alt);
                InputStream certLocalhost_arg = getResources().openRawResource(R.raw.localhost_argentina);
                InputStream certMain_arg = getResources().openRawResource(R.raw.cert_argentina);
                InputStream certLocalhostAlt_arg = getResources().openRawResource(R.raw.localhost_alt_argentina);

                final Certificate caLocalhost = cf.generateCertificate(certLocalhost);
                final Certificate caMain = cf.generateCertificate(certMain);
                final Certificate caLocalhostAlt = cf.generateCertificate(certLocalhostAlt);
                final Certificate caLocalhost_arg = cf.generateCertificate(certLocalhost_arg);
                final Certificate caMain_arg = cf.generateCertificate(certMain_arg);
                final Certificate caLocalhostAlt_arg = cf.generateCertificate(certLocalhostAlt_arg);

                @Override
                public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
                {
                    // Subresource failures are ignored here. Among main-frame errors, only
                    // timeout, host lookup, file-not-found and connect failures show the error
                    // layout; the others are only logged.
                    if (request.isForMainFrame())
                    {
                        int errorCode   = error.getErrorCode();
                        String description  = error.getDescription().toString();

                        if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || errorCode == WebViewClient.ERROR_CONNECT)
                        {showErrorLayout();}
                        Log.e("WebView Error", "Error Code: " + errorCode + ", Description: " + description);
                    }
                    super.onReceivedError(webView, request, error);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    Certificate certServer    = convertCertificate(error.getCertificate());

                    // The handshake is cancelled when the server certificate cannot be converted,
                    // when both localhost certificates are null, or when neither the main and
                    // alternate pair nor its _arg counterpart pair is complete.
                    if ((certServer == null) || (caLocalhost == null && caLocalhost_arg == null) || ((caMain == null || caLocalhostAlt == null) && (caMain_arg == null || caLocalhostAlt_arg == null)))
                    {
                        handler.cancel();
                    }
                    else
                    {
                        try
                        {
                            // verify throws unless the server certificate's signature checks
                            // against the chosen public key. The localhost certificate is
                            // preferred, and its _arg counterpart is used only when the first is
                            // null. A failed check cancels the load; a passed one proceeds.
                            if (caLocalhost != null)
                            {certServer.verify(caLocalhost.getPublicKey());}
                            else
                            {certServer.verify(caLocalhost_arg.getPublicKey());}
                            handler.proceed();
                        }
                        catch (Exception e)
                        {
                            handler.cancel();
                            e.printStackTrace();
                        }
                    }
                }

                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request)
                {
                    Uri url = request.getUrl();
                    String urlString = url.toString();

                    // Every branch returns true, so the WebView never navigates on its own. tel:
                    // links open the dialer with the number filled in. HTTPS links to the two
                    // allowed hosts are loaded explicitly into this WebView. Everything else,
                    // including plain HTTP to those hosts, goes to another app.
                    if (urlString.startsWith("tel:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(urlString));
                        try {startActivity(intent);}
                        catch (ActivityNotFoundException e) {} // Ninguna app abre el enlace.
                        return true;
                    }
                    else if("https".equals(url.getScheme()) && ("selfservice.example".equals(url.getHost()) || "app.example".equals(url.getHost())))
                    {
                        v.loadUrl(urlString);
                        return true;
                    }

                    // ACTION_VIEW lets the system pick an app for the link; when none exists, the
                    // click is consumed with no visible effect.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    try {startActivity(intent);}
                    catch (ActivityNotFoundException e) {} // Ninguna app abre el enlace.
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        showSplashView();

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress runs from 0 to 100. At 100 the bar is removed from the layout with GONE
                // and the splash gives way to the page; nothing here makes the bar visible again
                // for later loads.
                progressBar.setProgress(newProgress);
                if (newProgress >= 100)
                {
                    progressBar.setVisibility(View.GONE);
                    showWebView();
                }
            }

            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams)
            {
                // Returning true means the app owns this request and has to answer the callback.
                // Storing it on the activity lets openFileChooser, onActivityResult or
                // onRequestPermissionsResult answer later. Without the permissions, the chooser
                // opens only after the permission result arrives.
                MainActivity.this.filePathCallback = filePathCallback;

                if (hasCameraPermission()) {
                    MainActivity.this.openFileChooser();
                } else {
                    requestCameraPermissions();
                }
                return true;
            }

            private boolean hasCameraPermission()
            {
                // Both the camera permission and the storage permission for the API level must be
                // granted. Before Android 11 the storage check is WRITE_EXTERNAL_STORAGE, matching
                // the set that requestCameraPermissions asks for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES)
                                    == PackageManager.PERMISSION_GRANTED;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED;
                } else {
                    return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED;
                }
            }

            private void requestCameraPermissions()
            {
                String[] permissions;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_MEDIA_IMAGES
                    };
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissions = new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                } else {
                    permissions = new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                }

                // Request code 101 sends the answer to onRequestPermissionsResult, which then
                // opens the chooser or answers the pending callback with null.
                androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, permissions, 101);
            }
        });

        // Without intent data the fixed start page loads; otherwise the intent's data URI is
        // loaded as given.
        if (url == null) {webView.loadUrl("https://app.example:5043/#/");}
        else {webView.loadUrl(url.toString());}

        // Downloads started by the page are passed to startDownload with the same arguments.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> startDownload(downloadUrl, userAgent, contentDisposition, mimetype, contentLength));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for request 101 come both from onCreate and from requestCameraPermissions, so
        // either one can complete a file request that is still pending.
        if (requestCode == 101)
        {
            // Every entry must be granted. For example, [GRANTED, DENIED] sets the flag to false,
            // shows the toast and answers a pending file request with null.
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (!allPermissionsGranted) {
                Toast.makeText(this, "Se requieren todos los permisos para la funcionalidad completa", Toast.LENGTH_LONG).show();
            }

            // Un selector de archivos que esperaba los permisos se abre o recibe su respuesta vacía.
            if (filePathCallback != null) {
                // An empty grantResults, which happens when the request is interrupted, leaves the
                // flag true but fails the length check. The pending request is then answered with
                // null and no toast appears.
                if (allPermissionsGranted && grantResults.length > 0) {
                    openFileChooser();
                } else {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
    }
}
