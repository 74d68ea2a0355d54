/*
 * Launches another app by package name, or opens its store page when the package has no launcher
 * activity. execute checks existsPackage, then either starts the intent from
 * getExecutePackageIntent or calls installPackageFromStore. installPackageFromUrl opens any URL
 * with a view intent.
 */
package com.zentetor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;

public class LaunchUtils {

    /**
     * This is an instance method, unlike the rest. The launch intent is built only after
     * existsPackage finds a launcher activity for the package.
     */
    public void execute(final Context context, final String packageName) {
        if (existsPackage(context, packageName) == false) {
            installPackageFromStore(context ,packageName);
        } else {
            context.startActivity(getExecutePackageIntent(context, packageName));
        }
    }

    /**
     * Matches the exact package name among launcher activities, the one that
     * getExecutePackageIntent launches. Packages without a launcher activity count as absent.
     */
    public static boolean existsPackage(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        Intent mIntent = new Intent(android.content.Intent.ACTION_MAIN, null);
        mIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        boolean bExists = false;
        List<ResolveInfo> activityInfos = pm.queryIntentActivities(mIntent,0);
        try{
            Iterator<ResolveInfo> iter = activityInfos.iterator();
            while(iter.hasNext()) {
                ActivityInfo activityInfo = iter.next().activityInfo;
                String name = activityInfo.packageName;//전체 패키지명
                if(name.equals(pkg)) // 파라미터로 넘어온 패키지가 설치되어 있는지 확인
                {
                    bExists = true;
                    break;
                }
            }
        } catch(Exception e){
            bExists = false;
        }
        return bExists;
    }

    public static Intent getExecutePackageIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // The new-task flag lets the intent start from a context that is not an activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void installPackageFromStore(Context context, String packageName) {
        // The installed store app handles the market scheme; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        String marketURL = "market://details?id=" + packageName;
        Intent installApp = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
        context.startActivity(installApp);
    }

    public static void installPackageFromUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
