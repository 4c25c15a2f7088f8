package pro.gravit.launcher;

/**
 * Declares no members and stays package-private.
 */
class Marker {

}
