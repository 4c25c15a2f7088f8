/*
 * Defines string constants for a rendering-system key and its windows value.
 */
package pro.gravit.launcher;

public final class RenderingConstants {
    public static final String RENDERING_SYSTEM = "rendering_system";
    public static final String WINDOWS = "windows";
}
