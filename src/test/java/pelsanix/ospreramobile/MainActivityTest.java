package pelsanix.ospreramobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity start(Intent intent)
    {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity)
    {
        return activity.findViewById(R.id.webwiew_client);
    }

    private static int visibility(MainActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startLoadsHomeOrIntentUrlAndShowsSplash()
    {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://app.example:5043/#/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.pelsanix_brand));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.webwiew_client));

        MainActivity withUrl = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://selfservice.example/x")));
        assertEquals("https://selfservice.example/x", shadowOf(webView(withUrl)).getLastLoadedUrl());
    }
}
