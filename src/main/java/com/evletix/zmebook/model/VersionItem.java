/*
 * Plain holder of a version response: a nested UpdateItem plus several string values. The static
 * versionItem field lets one parsed instance be shared across the app.
 */
package com.evletix.zmebook.model;

public class VersionItem {
    public UpdateItem update;

    public String pid;
    public String w;
    public String defname;
    public String uimage;
    public String starturl;
    public String marketid;
    public String cm;

    /**
     * Shared across the class rather than per instance, and null until assigned.
     */
    public static VersionItem versionItem = null;

    @Override
    public String toString() {
        return "VersionItem{" +
                "update=" + update +
                ", pid='" + pid + '\'' +
                ", w='" + w + '\'' +
                ", defname='" + defname + '\'' +
                ", uimage='" + uimage + '\'' +
                ", starturl='" + starturl + '\'' +
                ", marketid='" + marketid + '\'' +
                ", cm='" + cm + '\'' +
                '}';
    }
}
