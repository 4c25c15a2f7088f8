/*
 * String constants naming debug fields: type, address, package name, class name and thread id.
 */
package pro.gravit.launcher;

public final class DebugJsonKeys {
    public static final String TYPE = "type";
    public static final String ADDRESS = "address";
    public static final String PACKAGE_NAME = "package_name";
    public static final String CLASS_NAME = "class_name";
    public static final String THREAD_ID = "thread_id";
}
