/*
 * Names the three sign-in providers the app tells apart.
 */
package melnevex.lib.config;

public enum LoginProvider {
    Facebook, Melnevex, Samsung;
}
