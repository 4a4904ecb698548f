/*
 * Checks the welcome screen under Robolectric: its list shows four sections, the first being "人称",
 * a click on the second opens ContentActivity with title "时间" and id "2", and each of three menu
 * items opens its own screen. Started intents are read back from the activity's shadow, one per
 * action.
 */
package org.vv.shwords;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void listsSectionsAndReachesEveryScreen() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        ListView lv = activity.findViewById(R.id.lv_sections);
        // Runs queued main-thread work before the adapter is read.
        Ui.idle();
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("人称", lv.getAdapter().getItem(0));

        shadowOf(lv).performItemClick(1);
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // later check sees only the intent from the tap just before it.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("时间", intent.getStringExtra("title"));
        assertEquals("2", intent.getStringExtra("id"));

        Ui.tapMenu(activity, R.id.action_exam);
        assertEquals(ExamDifficultyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Ui.tapMenu(activity, R.id.action_more);
        assertEquals(MyAppActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Ui.tapMenu(activity, R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
