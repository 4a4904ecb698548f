package org.vv.shwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** more.xml lists this app, org.vv.riddle and org.vv.proverb; the test installs org.vv.riddle. */
@RunWith(RobolectricTestRunner.class)
public class MyAppActivityTest {

    @Test
    public void listsTheAppsAndOpensOneOrItsMarketPage() throws InterruptedException {
        PackageInfo riddle = new PackageInfo();
        riddle.packageName = "org.vv.riddle";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(riddle);
        MyAppActivity activity = Robolectric.setupActivity(MyAppActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        ListView lv = activity.findViewById(R.id.lv_apps);
        // The condition is three rows, one per entry in more.xml.
        Ui.waitFor(() -> lv.getChildCount() == 3);

        View row = lv.getChildAt(1);
        assertEquals("猜谜语", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("每天一条谜语，猜猜看", ((TextView) row.findViewById(R.id.tv_intro)).getText().toString());
        // Row 1 is the installed org.vv.riddle, whose tv_install is visible; row 2 is the missing
        // org.vv.proverb, where it is gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_install).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(2).findViewById(R.id.tv_install).getVisibility());

        shadowOf(lv).performItemClick(1);
        assertEquals("org.vv.riddle.WelcomeActivity", shadow.getNextStartedActivity().getComponent().getClassName());
        shadowOf(lv).performItemClick(2);
        Intent market = shadow.getNextStartedActivity();
        assertEquals("market://details?id=org.vv.proverb", market.getDataString());

        // With checkActivities(true), startActivity fails for intents that no installed activity
        // resolves, so the market intent can no longer be opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(lv).performItemClick(2);
        assertEquals("not find any market", ShadowToast.getTextOfLatestToast());

        shadowOf(lv).performItemClick(0);
        assertTrue(activity.isFinishing());
    }
}
