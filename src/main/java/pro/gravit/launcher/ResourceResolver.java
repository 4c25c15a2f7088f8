/*
 * Returns a Resource for a URL and options; NONE always returns null.
 */
package pro.gravit.launcher;

public interface ResourceResolver {
    ResourceResolver NONE = (v, o) -> null;
    Resource get(String url, ResourceOptions options);
}
