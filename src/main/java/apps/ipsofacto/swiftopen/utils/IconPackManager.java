package apps.ipsofacto.swiftopen.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Finds the installed icon packs and reads their icons. A pack is an app that answers one of the
 * launcher theme intents below and ships an appfilter.xml mapping app components to its
 * drawables.
 */
public class IconPackManager {

    private static final String TAG = "IconPackManager";

    /**
     * The intents icon packs declare so launchers can find them. Packs usually declare several,
     * so the results are merged by package name.
     */
    private static final String[] ICON_PACK_ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME"
    };

    private static IconPackManager sInstance;

    private final Context mContext;
    private HashMap<String, IconPack> mIconPacks;

    private IconPackManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps the application context only, so the singleton does not hold on to an activity.
     */
    public static synchronized IconPackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconPackManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Keyed by the pack's package name, the value Prefs.setIconPack stores. The installed packs
     * are looked up once and kept; reload looks them up again, as the icon pack dialog does so a
     * pack installed meanwhile is listed. Each pack reads its appfilter.xml only when first asked
     * for an icon.
     */
    public synchronized HashMap<String, IconPack> getAvailableIconPacks(boolean reload) {
        if (mIconPacks != null && !reload) {
            return mIconPacks;
        }
        HashMap<String, IconPack> iconPacks = new HashMap<>();
        PackageManager pm = mContext.getPackageManager();
        for (String action : ICON_PACK_ACTIONS) {
            List<ResolveInfo> packs = pm.queryIntentActivities(new Intent(action), 0);
            for (ResolveInfo info : packs) {
                String packageName = info.activityInfo.packageName;
                if (!iconPacks.containsKey(packageName)) {
                    iconPacks.put(packageName, new IconPack(packageName));
                }
            }
        }
        mIconPacks = iconPacks;
        return mIconPacks;
    }

    /**
     * One installed icon pack.
     */
    public class IconPack {

        public String packageName;

        private boolean mLoaded = false;
        private Resources mPackResources;
        /**
         * appfilter's component strings, "ComponentInfo{pkg/cls}", to drawable names.
         */
        private final HashMap<String, String> mComponentDrawables = new HashMap<>();
        /**
         * The first drawable the pack gives any component of a package, for apps whose launcher
         * activity the pack does not name exactly.
         */
        private final HashMap<String, String> mPackageDrawables = new HashMap<>();

        IconPack(String packageName) {
            this.packageName = packageName;
        }

        /**
         * The pack's icon for the app's launcher activity, else for any of the app's activities,
         * else defaultDrawable (which may be null).
         */
        public synchronized Drawable getDrawableIconForPackage(String appPackageName, Drawable defaultDrawable) {
            load();
            if (mPackResources == null || appPackageName == null) {
                return defaultDrawable;
            }

            String drawableName = null;
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (launchIntent != null && launchIntent.getComponent() != null) {
                ComponentName component = launchIntent.getComponent();
                // Packs write the class either in full or, when it is inside the app's package,
                // starting with a dot.
                drawableName = mComponentDrawables.get("ComponentInfo{" + component.flattenToString() + "}");
                if (drawableName == null) {
                    drawableName = mComponentDrawables.get("ComponentInfo{" + component.flattenToShortString() + "}");
                }
            }
            if (drawableName == null) {
                drawableName = mPackageDrawables.get(appPackageName);
            }
            if (drawableName == null) {
                return defaultDrawable;
            }

            int id = mPackResources.getIdentifier(drawableName, "drawable", packageName);
            if (id == 0) {
                return defaultDrawable;
            }
            try {
                return mPackResources.getDrawable(id);
            } catch (Resources.NotFoundException e) {
                return defaultDrawable;
            }
        }

        /**
         * Reads appfilter.xml once. Packs ship it compiled in res/xml, or as a plain file in
         * assets; res/xml is tried first. A pack that is gone or unreadable just gives no icons.
         */
        private void load() {
            if (mLoaded) {
                return;
            }
            mLoaded = true;
            try {
                mPackResources = mContext.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Icon pack not installed: " + packageName);
                return;
            }

            XmlPullParser parser = null;
            InputStream assetStream = null;
            try {
                int xmlId = mPackResources.getIdentifier("appfilter", "xml", packageName);
                if (xmlId != 0) {
                    parser = mPackResources.getXml(xmlId);
                } else {
                    assetStream = mPackResources.getAssets().open("appfilter.xml");
                    parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(assetStream, "utf-8");
                }
                readAppFilter(parser);
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "No readable appfilter.xml in " + packageName, e);
            } finally {
                if (parser instanceof XmlResourceParser) {
                    ((XmlResourceParser) parser).close();
                }
                if (assetStream != null) {
                    try {
                        assetStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Only the item elements matter: component="ComponentInfo{pkg/cls}" drawable="name".
         */
        private void readAppFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    if (component != null && drawable != null) {
                        mComponentDrawables.put(component, drawable);
                        String appPackage = getPackageOfComponent(component);
                        if (appPackage != null && !mPackageDrawables.containsKey(appPackage)) {
                            mPackageDrawables.put(appPackage, drawable);
                        }
                    }
                }
                eventType = parser.next();
            }
        }

        /**
         * "ComponentInfo{com.example/com.example.Main}" gives "com.example"; anything else null.
         */
        private String getPackageOfComponent(String component) {
            int start = component.indexOf('{');
            int end = component.indexOf('/');
            if (start < 0 || end <= start + 1) {
                return null;
            }
            return component.substring(start + 1, end);
        }
    }
}
