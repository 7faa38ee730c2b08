package ai.nreal.launcherproxy;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
