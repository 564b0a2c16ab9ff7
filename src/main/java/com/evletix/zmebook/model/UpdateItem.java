/*
 * Plain string holder that VersionItem nests in its update field; toString prints every field,
 * quoted, for logging.
 */
package com.evletix.zmebook.model;

public class UpdateItem {
    public String update_type;
    public String version;
    public String iconurl;
    public String memo;
    public String size;
    public String apkname;
    public String apkurl;

    @Override
    public String toString() {
        return "UpdateItem{" +
                "update_type='" + update_type + '\'' +
                ", version='" + version + '\'' +
                ", iconurl='" + iconurl + '\'' +
                ", memo='" + memo + '\'' +
                ", size='" + size + '\'' +
                ", apkname='" + apkname + '\'' +
                ", apkurl='" + apkurl + '\'' +
                '}';
    }
}
