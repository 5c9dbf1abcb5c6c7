/*
 * Checks AppInfoFiller and UpperCaseNormalizer against a Robolectric package manager holding one
 * installed app and one archive: filling in whichever of package name or path is missing, adding
 * the app name and certificate digest only when the scan options ask and the package is found, and
 * the normalizer's encoding.
 */
package com.cyroza.engine.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cyroza.engine.scan.task.AppTarget;
import com.cyroza.engine.scan.task.config.ScanOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoFillerTest {
    private static final String ARCHIVE = "/sdcard/Download/example.apk";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a PackageInfo with one signature of three fixed bytes, so the certificate digest is
     * the same on every run.
     */
    private static PackageInfo app(String packageName, String sourceDir, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.nonLocalizedLabel = label;
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        return info;
    }

    @Before
    public void setUp() {
        shadowOf(context.getPackageManager()).installPackage(app("com.example.app", "/data/app/example.apk", "Example"));
        // The archive has no sourceDir; only its package name and label are read back in the
        // tests.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(ARCHIVE, app("com.example.archive", null, "Archived"));
    }

    @Test
    public void fillsMissingSourceWhenExactlyOneIsSet() {
        AppTarget installed = new AppTarget("com.example.app", null, true);
        AppInfoFiller.fillMissingSource(context, installed);
        // Package mode with no path: the path comes from the installed app's sourceDir.
        assertEquals("/data/app/example.apk", installed.getFilePath());

        AppTarget archive = new AppTarget(null, ARCHIVE, false);
        AppInfoFiller.fillMissingSource(context, archive);
        // Archive mode with no package name: it comes from the archive's info.
        assertEquals("com.example.archive", archive.getPackageName());

        AppTarget unknown = new AppTarget("com.example.none", null, true);
        AppInfoFiller.fillMissingSource(context, unknown);
        // An uninstalled package leaves the path null rather than throwing.
        assertNull(unknown.getFilePath());
    }

    @Test
    public void fillsAppNameOnlyWithOptionAndNoName() {
        AppTarget archive = new AppTarget(null, ARCHIVE, false);
        // Option 8 alone asks only for the certificate, so no name is filled.
        AppInfoFiller.fillAppName(context, archive, new ScanOptions(8));
        assertNull(archive.getExtra("appName"));
        AppInfoFiller.fillAppName(context, archive, new ScanOptions(1));
        assertEquals("Archived", archive.getExtra("appName"));

        AppTarget named = new AppTarget("com.example.app", null, true);
        named.putExtra("appName", "Given");
        // An existing appName is kept even when option 1 asks for the name.
        AppInfoFiller.fillAppName(context, named, new ScanOptions(1));
        assertEquals("Given", named.getExtra("appName"));
    }

    @Test
    public void fillsNameAndCertByOptions() {
        AppTarget both = new AppTarget("com.example.app", null, true);
        AppInfoFiller.fillNameAndCert(context, both, new ScanOptions(1 | 8));
        assertEquals("Example", both.getExtra("appName"));
        // The same fixed digest is expected with or without option 1, since both read the one
        // signature from app().
        assertEquals("5289df737df57326fcdd22597afb1fac", both.getExtra("certMd5"));

        AppTarget certOnly = new AppTarget("com.example.app", null, true);
        AppInfoFiller.fillNameAndCert(context, certOnly, new ScanOptions(8));
        assertNull(certOnly.getExtra("appName"));
        assertEquals("5289df737df57326fcdd22597afb1fac", certOnly.getExtra("certMd5"));

        AppTarget unknown = new AppTarget("com.example.none", null, true);
        AppInfoFiller.fillNameAndCert(context, unknown, new ScanOptions(1 | 8));
        // A package that is not installed leaves both extras unset.
        assertNull(unknown.getExtra("appName"));
        assertNull(unknown.getExtra("certMd5"));
    }

    @Test
    public void normalizerUpperCasesEncoding() {
        Normalizer normalizer = new UpperCaseNormalizer();
        // Uri.encode gives "a%20b%2F%C3%A9", and the whole string is then upper-cased, letters and
        // hex alike.
        assertEquals("A%20B%2F%C3%A9", normalizer.normalize("a b/\u00e9"));
        assertNull(normalizer.normalize(null));
        assertEquals("", normalizer.normalize(""));
    }
}
