package mdd.libs.gtpos.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;

/**
 * Example: GTConnectLaunch starts the launcher activity of the bank app "by.a3c.gtpos" for
 * result, with the order as a Serializable extra.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GTConnectLaunchExampleTest {

    @Test
    public void orderGoesToTheLauncherActivityOfTheBankApp() {
        // setup() brings the activity to resumed, so it can start another activity for result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // stand-in of the installed bank app: one launcher activity
        ComponentName launcher = new ComponentName("by.a3c.gtpos", "by.a3c.gtpos.StandInMainActivity");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity alone is not enough: with the MAIN/LAUNCHER filter it resolves as the bank
        // app's launcher activity.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        HashMap<String, String> map = new HashMap<>();
        // The operType constant's value is what is read back below under the literal key
        // "OperationType".
        map.put(GTConnectField.operType, "Sale");
        map.put("Amount", "1234");
        map.put("Currency", "BYN");
        new GTConnectLaunch(activity).start(new GTConnectOrder(map));

        // Returns the intent that was started together with its request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GTConnectLaunch.requestCode, started.requestCode);
        assertEquals(launcher, started.intent.getComponent());
        // The order is read back out of the intent it was sent with, so this checks what actually
        // went out.
        GTConnectOrder sent = GTConnectOrder.getOrder(started.intent);
        assertEquals("Sale", sent.getMap().get("OperationType"));
        assertEquals("1234", sent.getMap().get("Amount"));
    }
}
