package pelsanix.ospreramobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import resources.R;

/**
 * Arranque de la app: Robolectric hace de Android y lanza MainActivity con el intent del launcher
 * (o con la URL de -Durl=... como dato del intent) e imprime lo que muestra la pantalla.
 * Su nombre no coincide con los patrones de surefire: se ejecuta con mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        // The launcher category mirrors launching from the app icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        // When -Durl is unset the intent has no data, so the default page loads.
        if (url != null) {intent.setData(Uri.parse(url));}

        // setup() runs the full start-up, so the output reflects state after the first load is
        // issued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webwiew_client);

        System.out.println("URL cargada: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash visible: " + visible(activity, R.id.pelsanix_brand));
        System.out.println("WebView visible: " + visible(activity, R.id.webwiew_client));
        System.out.println("Error visible: " + visible(activity, R.id.error_icon) + ", botón Reintentar visible: " + visible(activity, R.id.refresh_btn));
        // Null when start-up showed no toast.
        System.out.println("Último toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static boolean visible(MainActivity activity, int id)
    {
        // INVISIBLE and GONE both print false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
