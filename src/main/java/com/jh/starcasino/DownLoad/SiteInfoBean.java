package com.jh.starcasino.DownLoad;

/**
 * What SiteFileFetch downloads: the URL, the folder and file name it lands in, and the number of
 * parts to fetch it in.
 */
public class SiteInfoBean {

    public final String siteURL;
    public final String filePath;
    public final String fileName;
    public final int splitter;

    public SiteInfoBean(String siteURL, String filePath, String fileName, int splitter) {
        this.siteURL = siteURL;
        this.filePath = filePath;
        this.fileName = fileName;
        this.splitter = splitter;
    }
}
