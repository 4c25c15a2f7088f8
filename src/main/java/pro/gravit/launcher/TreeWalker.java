/*
 * Declares a single-method callback taking a directory, a name and a level.
 */
package pro.gravit.launcher;

@FunctionalInterface
public interface TreeWalker {
    pOLITcUbesDevU walked(String currentDir, String name, POlITCUbEsDevd currentLevel);
}
