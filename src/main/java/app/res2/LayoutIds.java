package app.res2;

public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131558870;
    }
}
