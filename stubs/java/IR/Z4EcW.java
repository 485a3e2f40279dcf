/*
 * Stand-in for an obfuscated outside class that is called where the banner ad would load. What
 * it does is not known; this stand-in does nothing.
 */
package IR;

public class Z4EcW {

    public static void a() {
    }
}
