package pro.gravit.launcher;

/** A resource that a ResourceResolver finds for a url. */
public interface Resource extends ResourceHandle {
}
