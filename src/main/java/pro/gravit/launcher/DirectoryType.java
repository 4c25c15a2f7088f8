/*
 * Lists four directory kinds: Java, assets, client and launch.
 */
package pro.gravit.launcher;

public enum DirectoryType {
    JAVA, ASSETS, CLIENT, LAUNCH
}
