// Host part: lets the host's PackageManager.getPackageArchiveInfo read a real APK as a device does.
// Three Robolectric shadows, used by the host start and the tests:
// - the platform verifies v2/v3 signatures by mapping the file through a JDK-internal buffer that the
//   host's JVM won't hand out; answering that every file is incremental takes the platform's other
//   path, which reads the file plainly;
// - Robolectric's SigningInfo answers only signers set on it; this one falls back to the signers the
//   platform parsed from the APK;
// - archive info on this platform version leaves ApplicationInfo.flags (debuggable, testOnly, ...)
//   unset; this one adds the flags parsed from the manifest, as devices up to Android 13 report them.
package com.quabelix.host;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;
import com.android.internal.pm.parsing.AppInfoUtils;
import com.android.internal.pm.parsing.PackageInfoCommonUtils;
import com.android.server.pm.pkg.AndroidPackage;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

public final class ApkArchives {
  private ApkArchives() {}

  @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
  public static class IncrementalFiles {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
      return true;
    }
  }

  @Implements(SigningInfo.class)
  public static class ParsedSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo realInfo;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      return set != null ? set : reflector(SigningInfoReflector.class, realInfo).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface SigningInfoReflector {
      @Direct
      Signature[] getApkContentsSigners();
    }
  }

  @Implements(value = PackageInfoCommonUtils.class, isInAndroidSdk = false)
  public static class ManifestFlags {
    @Implementation
    protected static PackageInfo generate(AndroidPackage pkg, long flags, int userId) {
      PackageInfo info = reflector(GenerateReflector.class).generate(pkg, flags, userId);
      if (info != null && info.applicationInfo != null) {
        info.applicationInfo.flags |= AppInfoUtils.appInfoFlags(pkg);
      }
      return info;
    }

    @ForType(PackageInfoCommonUtils.class)
    interface GenerateReflector {
      @Static
      @Direct
      PackageInfo generate(AndroidPackage pkg, long flags, int userId);
    }
  }
}
