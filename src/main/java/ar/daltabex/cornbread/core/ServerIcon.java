package ar.daltabex.cornbread.core;

import java.util.Base64;

/** Decodes a status ping favicon. */
public final class ServerIcon {
    private static final String PREFIX = "data:image/png;base64,";

    private ServerIcon() {}

    /** The PNG bytes of a data:image/png;base64 favicon, or null for anything else. Line breaks are allowed. */
    public static byte[] decode(String favicon) {
        if (favicon == null || !favicon.startsWith(PREFIX)) return null;
        try {
            return Base64.getMimeDecoder().decode(favicon.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
