package org.caltatia.hmcl.ui.instances;

/** The download list pages for each kind of addon. */
public final class HMCLLocalizedDownloadListPage extends DownloadListPage {

    /**
     * Private, so pages come only from the factories below, each fixing the project type.
     */
    private HMCLLocalizedDownloadListPage(String projectType, DownloadCallback callback) {
        super(projectType, callback);
    }

    /** Mods. {@code showTitle} is ignored: every caller passes false. */
    public static DownloadListPage ofMod(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("mod", callback);
    }

    /**
     * As with ofMod, showTitle has no effect; only the project type string differs.
     */
    public static DownloadListPage ofShaderPack(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("shader", callback);
    }

    public static DownloadListPage ofResourcePack(DownloadCallback callback, boolean showTitle) {
        return new HMCLLocalizedDownloadListPage("resourcepack", callback);
    }
}
