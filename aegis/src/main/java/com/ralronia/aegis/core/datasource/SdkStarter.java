package com.ralronia.aegis.core.datasource;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralronia.aegis.core.usage.ApiUsageLogger;

/**
 * The last step of the SDK's start-up: records the host app's name and version, which lead the
 * user agent, and starts counting the app's calls of the SDK's API.
 */
public final class SdkStarter {

    public static final SdkStarter instance = new SdkStarter();

    private static volatile ProductInfo productInfo = new ProductInfo("Aegis", "1.29.11");

    private SdkStarter() {
    }

    public void start(Context context) {
        String name = context.getPackageName();
        String version = "0";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = context.getApplicationInfo();
            CharSequence label = app != null ? pm.getApplicationLabel(app) : null;
            if (label != null && label.length() > 0) {
                name = label.toString();
            }
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // name and version stay at the package name and "0"
        }
        productInfo = new ProductInfo(name.replace(' ', '_'), version);
        ApiUsageLogger.getInstance(context);
    }

    public static ProductInfo getProductInfo() {
        return productInfo;
    }

    public static final class ProductInfo {
        private final String name;
        private final String version;

        ProductInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
