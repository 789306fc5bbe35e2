package com.lorritec.launcher.mode.layout3;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.lorritec.launcher.R;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.LayoutConfig;
import com.lorritec.launcher.provider.LauncherIdManager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the workspace of the first start from res/xml/default_workspace.xml.
 */
public class WorkspaceLoader {
    private final Context context;

    public WorkspaceLoader(Context context) {
        this.context = context;
    }

    public LayoutConfig load() {
        LayoutConfig config = new LayoutConfig();
        XmlResourceParser parser = context.getResources().getXml(R.xml.default_workspace);
        FolderInfo folder = null;
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                String tag = parser.getName();
                if (type == XmlPullParser.END_TAG && "folder".equals(tag)) {
                    folder = null;
                } else if (type == XmlPullParser.START_TAG) {
                    ItemInfo item = createItem(parser, tag);
                    if (item == null) {
                        continue;
                    }
                    if (folder != null) {
                        folder.addWithoutNotify((AppInfo) item);
                        continue;
                    }
                    int screen = parser.getAttributeIntValue(null, "screen", 0);
                    if (LauncherIdManager.getScreenCount() <= screen) {
                        LauncherIdManager.insertScreen(context, screen, false);
                    }
                    item.screen = LauncherIdManager.getScreenId(screen);
                    item.cellX = parser.getAttributeIntValue(null, "x", 0);
                    item.cellY = parser.getAttributeIntValue(null, "y", 0);
                    item.spanX = parser.getAttributeIntValue(null, "spanX", 1);
                    item.spanY = parser.getAttributeIntValue(null, "spanY", 1);
                    item.container = -100L;
                    config.allItems.add(item);
                    if (item instanceof FolderInfo) {
                        folder = (FolderInfo) item;
                        config.folders.add(folder);
                    } else if (item instanceof DigitalClockInfo) {
                        config.customItems.add((DigitalClockInfo) item);
                    } else if ("trinket".equals(tag)) {
                        config.desktopItems.add((AppInfo) item);
                    } else {
                        if ("hotseat".equals(tag)) {
                            item.container = -101L;
                            item.cellY = 0;
                            config.hotseatItems.add(item);
                        }
                        config.componentMap.put(((AppInfo) item).componentName, (AppInfo) item);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            parser.close();
        }
        return config;
    }

    private ItemInfo createItem(XmlResourceParser parser, String tag) {
        String name = parser.getAttributeValue(null, "name");
        if ("gadget".equals(tag)) {
            return GadgetLookup.findGadgetByName(context, name);
        } else if ("trinket".equals(tag)) {
            return TrinketLookup.findTrinketApp(context, name);
        } else if ("shortcut".equals(tag)) {
            return QuickSwitchLookup.findQuickSwitchApp(context, name);
        } else if ("folder".equals(tag)) {
            FolderInfo folder = new FolderInfo();
            folder.category = parser.getAttributeIntValue(null, "category", -8);
            folder.setTitle(context.getResources().getResourceName(
                    context.getResources().getIdentifier(parser.getAttributeValue(null, "title"), "string", context.getPackageName())));
            return folder;
        } else if ("hotseat".equals(tag)) {
            AppInfo app = new AppInfo();
            app.intent = new Intent(parser.getAttributeValue(null, "action"));
            String uri = parser.getAttributeValue(null, "uri");
            if (uri != null) {
                app.intent.setData(Uri.parse(uri));
            } else {
                app.intent.setType(parser.getAttributeValue(null, "type"));
            }
            return IntentResolver.resolveAppInfo(context, app);
        }
        return null;
    }
}
