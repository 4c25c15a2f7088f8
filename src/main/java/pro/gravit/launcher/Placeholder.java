/*
 * Declares an empty package-private class with no fields or methods.
 */
package pro.gravit.launcher;

class Placeholder {
}
