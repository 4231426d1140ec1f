/*
 * STAND-IN for Baidu Cloud Push's PushConstants: the login type the app passes to startWork.
 */
package com.baidu.android.pushservice;

public class PushConstants {
    public static final int LOGIN_TYPE_API_KEY = 0;
}
