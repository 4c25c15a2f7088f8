package pro.gravit.launcher;

/** A warning that the server sends beside a NetworkBody. */
public final class NetworkWarning {
}
