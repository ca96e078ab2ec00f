package org.caltatia.hmcl.ui.instances;

import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** The download list pages for each kind of addon, with their texts in the user's language. */
public final class HMCLLocalizedDownloadListPage extends DownloadListPage {

    private HMCLLocalizedDownloadListPage(String projectType, String titleKey, boolean showTitle, DownloadCallback callback) {
        super(projectType, title(titleKey, showTitle), callback);
    }

    @Nullable
    private static String title(String key, boolean show) {
        return show ? i18n(key) : null;
    }

    /** Mods; {@code showTitle} puts a heading above the search bar. */
    public static DownloadListPage ofMod(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("mod", "addon.type.mod", showTitle, callback);
    }

    public static DownloadListPage ofShaderPack(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("shader", "addon.type.shader", showTitle, callback);
    }

    public static DownloadListPage ofResourcePack(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("resourcepack", "addon.type.resourcepack", showTitle, callback);
    }
}
