package scratch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.pm.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        java.nio.file.Files.copy(java.nio.file.Paths.get("target/resources.ap_"), java.nio.file.Paths.get("/tmp/x.apk"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo("/tmp/x.apk", 0);
        System.out.println("PI " + (pi == null ? null : pi.packageName + " " + pi.versionName + " " + pi.versionCode));
        PackageInstaller pkgi = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        System.out.println("PKGI " + pkgi);
    }
}
