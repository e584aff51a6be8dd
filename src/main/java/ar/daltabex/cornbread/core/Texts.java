package ar.daltabex.cornbread.core;

/** Textos de la interfaz en español o inglés, según el idioma elegido. */
public final class Texts {
    private static volatile boolean english = true;

    private Texts() {}

    /** The text in the current language. */
    public static String t(String es, String en) { return english ? en : es; }

    /** "es" selects Spanish; any other code selects English. */
    public static void setLanguage(String code) { english = !"es".equals(code); }

    public static String language() { return english ? "en" : "es"; }

    public static boolean isEnglish() { return english; }
}
