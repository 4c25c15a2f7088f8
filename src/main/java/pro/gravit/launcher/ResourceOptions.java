package pro.gravit.launcher;

/** Options of a ResourceResolver lookup; ResourceResolver.NONE ignores them. */
public final class ResourceOptions {
}
