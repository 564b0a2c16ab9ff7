/*
 * Plain string holder of four profile fields, with a toString that prints each one for logging.
 */
package com.evletix.zmebook.model;

public class UserItem {
    public String unionid;
    public String headimgurl;
    public String sex;
    public String nickname;

    @Override
    public String toString() {
        return "UserItem{" +
                "unionid='" + unionid + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", sex='" + sex + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
