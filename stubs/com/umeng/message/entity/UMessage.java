// Stand-in for the Umeng push SDK (not the vendor's code): a push message and its custom text.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
