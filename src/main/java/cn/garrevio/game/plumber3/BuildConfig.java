package cn.garrevio.game.plumber3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
