package ir.mileren.nativeplugin;

public final class R {
    private R() {}
}
