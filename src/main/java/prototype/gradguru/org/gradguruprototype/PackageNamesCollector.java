/*
 * Lists the package name of every installed application that the PackageManager reports, skipping
 * null names. An exception inside the query or the loop is logged, and the names gathered so far
 * are returned, so the list may be empty.
 */
package prototype.gradguru.org.gradguruprototype;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageNamesCollector {
    final String TAG = getClass().getSimpleName();
    Context context;

    public PackageNamesCollector(Context context) {
        this.context = context;
    }

    List<String> collect() {
        List<String> packageNames = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        try {
            // GET_META_DATA asks for each app's meta-data, though only packageName is read.
            List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo appInfo : applications) {
                if (appInfo.packageName != null) {
                    packageNames.add(appInfo.packageName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error encountered fetching list of package names", e);
        }
        return packageNames;
    }
}
