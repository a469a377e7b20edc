// Stands in for the system package installer's session (PackageInstaller.Session): a Robolectric
// shadow that keeps the status receiver the app commits with in committed, so a run can answer as
// the installer would. A test takes it with @Config(shadows = InstallerSession.class).

package stubs.installer;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {

    public static volatile IntentSender committed;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        // This only keeps the receiver and installs nothing. The real commit hands the session to
        // the system installer, which reports its status through this receiver.
        committed = statusReceiver;
    }
}
