package pro.gravit.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Сбор системной информации стандартными средствами Java: ОС, Java, процессоры,
 * память, локаль, сетевые интерфейсы (с пометкой VPN), наличие IPv4 и тип
 * символов в имени пользователя и домашнем пути.
 *
 * Ничего не скачивается и не запрашивается извне.
 */
final class SystemInfoCollector {
    private SystemInfoCollector() {
    }

    /**
     * Regex по имени/display-имени сетевого интерфейса, по которому он
     * помечается как VPN (без учёта регистра).
     */
    private static final Pattern VPN_PATTERN = Pattern.compile(
        "vpn|tap-|tap |tap$|\\btun\\b|wintun|wireguard|\\bwg\\d|hamachi|radmin" +
            "|zerotier|openvpn|nord|proton|outline|v2ray|xray|clash" +
            "|amnezia|warp|cloudflare|softether|fortinet|cisco anyconnect" +
            "|tailscale|happ|hiddify|singbox|sing-box",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Network failures never escape: an enumeration error is stored as "netError", leaving "nets"
     * empty and "vpn" false.
     */
    static JsonObject collect() {
        JsonObject json = new JsonObject();

        json.addProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        json.addProperty("arch", System.getProperty("os.arch"));

        json.addProperty("coreJava", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        json.addProperty("cpus", Runtime.getRuntime().availableProcessors());
        json.addProperty("ramMb", MemoryInfo.totalMemory() / (1024 * 1024));
        json.addProperty("locale", Locale.getDefault().toLanguageTag());

        // Имя пользователя и путь к home-папке — только как тип символов
        // (латиница/кириллица/прочие), без самих значений.
        json.addProperty("userName", scriptType(System.getProperty("user.name", "")));
        json.addProperty("homePath", scriptType(System.getProperty("user.home", "")));

        JsonArray nets = new JsonArray();
        boolean anyVpn = false;
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    // Interfaces that are down, and loopback interfaces, are skipped entirely.
                    if (!iface.isUp() || iface.isLoopback()) continue;
                    JsonObject netObj = new JsonObject();
                    netObj.addProperty("name", iface.getName());
                    String disp = iface.getDisplayName();
                    if (disp != null && !disp.equals(iface.getName())) {
                        netObj.addProperty("display", disp);
                    }
                    if (iface.isVirtual()) {
                        netObj.addProperty("virtual", true);
                    }
                    if (iface.isPointToPoint()) {
                        netObj.addProperty("p2p", true);
                    }
                    netObj.addProperty("mtu", iface.getMTU());
                    JsonArray ips = new JsonArray();
                    for (InetAddress a : Collections.list(iface.getInetAddresses())) {
                        // hide link-local, keep global/site-local
                        if (a instanceof Inet6Address && a.isLinkLocalAddress()) continue;
                        String ip = a.getHostAddress();
                        // Keeps only the part before '%', dropping an IPv6 scope suffix from the
                        // textual address.
                        int idx = ip.indexOf('%');
                        if (idx > 0) ip = ip.substring(0, idx);
                        ips.add(ip);
                    }
                    // only include interfaces that have at least one address
                    if (ips.size() == 0) continue;
                    netObj.add("addrs", ips);
                    // A point-to-point interface counts as VPN even without a name match. find()
                    // matches substrings of "name display", so e.g. "warp" also matches inside a
                    // longer name.
                    boolean isVpn = iface.isPointToPoint() || VPN_PATTERN.matcher(iface.getName() + " " + (disp == null ? "" : disp)).find();
                    if (isVpn) {
                        netObj.addProperty("vpn", true);
                        anyVpn = true;
                    }
                    // Added last, so an exception for this interface leaves no partial entry in
                    // nets.
                    nets.add(netObj);
                } catch (Exception ignored) {
                    // single iface parsing shouldn't break whole scan
                }
            }
        } catch (Exception e) {
            json.addProperty("netError", e.toString());
        }
        json.add("nets", nets);
        json.addProperty("vpn", anyVpn);

        // Есть ли хоть один IPv4-адрес среди собранных интерфейсов.
        boolean anyIpv4 = false;
        for (JsonElement e : nets) {
            JsonObject o = e.getAsJsonObject();
            for (JsonElement a : o.getAsJsonArray("addrs")) {
                String s = a.getAsString();
                // getHostAddress puts ':' in every IPv6 address and none in IPv4, so a missing ':'
                // marks IPv4.
                if (s.indexOf(':') < 0) {
                    anyIpv4 = true;
                    break;
                }
            }
        }
        json.addProperty("ipv4", anyIpv4);
        return json;
    }

    /**
     * Тип имени/пути без сохранения самих символов: {@code latin} для
     * классического {@code a-z}, {@code cyrillic}, {@code mixed} или
     * {@code other} (любые не-ASCII); при наличии пробела добавляется {@code +space}.
     */
    static String scriptType(String text) {
        boolean cyrillic = false, latin = false, other = false;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
            // Only the basic Cyrillic block counts; letters from Cyrillic Supplement fall into
            // other.
            if (b == Character.UnicodeBlock.CYRILLIC) {
                cyrillic = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                latin = true;
            } else if (c > 0x7F) {
                other = true;
            }
        }
        // Examples: "Иван Petrov" gives "mixed+space", "José" gives "other", "" or "123" gives
        // "latin", Cyrillic plus other non-ASCII gives "cyrillic".
        String type = cyrillic && latin ? "mixed"
            : cyrillic ? "cyrillic"
            : other ? "other"
            : "latin";
        // Only the ASCII space is checked; a tab does not add +space.
        if (text.indexOf(' ') >= 0) type = type + "+space";
        return type;
    }

    private static boolean isIpv4(InetAddress a) {
        return a instanceof Inet4Address;
    }
}
