/*
 * Has no members; the private constructor prevents any instances.
 */
package pro.gravit.launcher;

public final class Utils {
    private Utils() {
    }
}
