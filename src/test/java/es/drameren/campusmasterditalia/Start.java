package es.drameren.campusmasterditalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its host, Robolectric: the launcher's intent, or a VIEW intent for the link given
 * as -Dlink=..., goes to the activity that the manifest names for it, and the screen's WebView prints
 * the URL it loaded. Run it by name: mvn -q test -Dtest=Start [-Dlink=campusmasterd://index.htm]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // With no -Dlink, the launcher's intent is used.
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        MainActivity activity = launch(intent);
        System.out.println(shadowOf(activity.web).getLastLoadedUrl());
    }

    /** Opens the intent as Android does: in the activity that the manifest's intent filters give it. */
    static MainActivity launch(Intent intent) {
        // Restricting the intent to this package keeps other apps' filters out of the resolution.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no filter matches, resolveActivity gives null and the next line throws.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // setup runs the whole start, up to a resumed, visible activity, so the first page is
        // already loading.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
