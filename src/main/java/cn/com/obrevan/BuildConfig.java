package cn.com.obrevan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
