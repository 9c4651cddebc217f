// A stand-in for the device's recovery on Robolectric (shadows android.os.RecoverySystem): not the real one.
// It shadows what the app calls: installPackage records the package and reboots into recovery through
// PowerManager (ShadowPowerManager keeps the reason); verifyPackage accepts any package that opens as a zip.
// Register with @Config(shadows = {ShadowRecoverySystem.class}).
package stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.zip.ZipFile;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    private static File lastInstalled;

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        // Unlike the real RecoverySystem, no recovery command is written before rebooting.
        lastInstalled = packageFile;
        context.getSystemService(PowerManager.class).reboot("recovery");
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        // Unlike the real one, no signature or deviceCertsZipFile check is made, and the listener
        // hears only 100.
        try (ZipFile zip = new ZipFile(packageFile)) {
            if (listener != null) {
                listener.onProgress(100);
            }
        } catch (IOException e) {
            throw new SignatureException("not a package: " + packageFile + " (" + e.getMessage() + ")");
        }
    }

    /** The package last handed to installPackage, or null. */
    public static File getLastInstalled() {
        return lastInstalled;
    }

    @Resetter
    public static void reset() {
        lastInstalled = null;
    }
}
