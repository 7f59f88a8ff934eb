package com.galmetra.lib.base.api;

public final class UrlConstant {
    /** The API server; LaunchActivity sets it for the chosen environment. */
    public static String BASE_URL = "https://api.example";
}
