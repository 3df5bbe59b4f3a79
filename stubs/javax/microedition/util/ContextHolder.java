package javax.microedition.util;

import java.io.InputStream;

/**
 * Stand-in for the resource helper of the Android J2ME runner the game was built against. It
 * opens a resource from the game's own class path; the given class is ignored, since a class
 * of the bootstrap loader (such as String) would see none of the game's resources.
 */
public final class ContextHolder {

    private ContextHolder() {
    }

    public static InputStream getResourceAsStream(Class unused, String path) {
        return ContextHolder.class.getResourceAsStream(path);
    }
}
