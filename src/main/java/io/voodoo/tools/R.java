package io.voodoo.tools;

public final class R {
    private R() {}
}
