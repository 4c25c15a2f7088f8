/*
 * Module setup that picks one of two runtime modes from connection environment variables. Without
 * both a port and a token, it only registers a config callback that hands a new fiNeMiNEyk4qkW to
 * FinEMINeqr8wJV. With both, it sets the external runtime property and registers RuntimeJsonObject
 * and its type adapter. It then installs a connection object built from the port and token, and
 * blanks the connection variables in the configured environment map.
 */
package pro.gravit.launcher;

import pro.gravit.utils.Version;

public class ExternalRuntimeModule extends fiNEMiNeby8MgE {
     static final String STD_RUNTIME = "stdruntime";

    public static final Version VERSION = new Version(0, 4, 0);

    static final String EXTERNAL_RUNTIME_PROPERTY = "finemine.externalRuntime";

    /** FM_LINK_* — основное имя параметра подключения. */
    public static final String PORT_ENV = "FM_LINK_PORT";
    public static final String TOKEN_ENV = "FM_LINK_TOKEN";

    public ExternalRuntimeModule() {
        super(new FInEMIneMDs4fD("FineMineLink", VERSION, 100));
    }

    /**
     * Returns the first named variable that is set and non-empty, so an FM_LINK_* name wins over
     * its FM_BRIDGE_* fallback; returns null if none is.
     */
    private static String getFirstEnv(String... names) {
        for (String name : names) {
            String value = System.getenv(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void FiNEmiNeyCxJDA(FINeMiNedUJh7s context) {
        final String portEnv = getFirstEnv(PORT_ENV, "FM_BRIDGE_PORT");
        final String tokenEnv = getFirstEnv(TOKEN_ENV, "FM_BRIDGE_TOKEN");
        if (portEnv == null || portEnv.isEmpty() || tokenEnv == null || tokenEnv.isEmpty()) {
            //External runtime is disabled
            FiNEmiNeyCxJDA((cfg) -> {
                FinEMINeqr8wJV.FiNEmiNeyCxJDA(new fiNeMiNEyk4qkW());
            }, FINeMinEunhImO.class);
            return;
        }
        System.setProperty(EXTERNAL_RUNTIME_PROPERTY, "true");
        FinemiNE7J3yWZ.FiNEmiNeyCxJDA.register(STD_RUNTIME, RuntimeJsonObject.class);
        FiNEmiNeyCxJDA((builder) -> {
            builder.FinEMINEMhXSt5.registerTypeAdapter(RuntimeJsonObject.class, new fINemiNEuqhwhB());
        }, FInEMinEbw3woR.class);
        fiNeMINESdUtUS.FiNEmiNeyCxJDA();
        FiNEmiNeyCxJDA((cfg) -> {
            // The port is parsed only when this callback runs, and a non-numeric value then throws
            // NumberFormatException.
            int port = Integer.parseInt(portEnv);
            cfg.FinEMINEMhXSt5 = new fineMINeotQw6f(port, tokenEnv);
        }, FINeMinEunhImO.class);
        // Затираем переменные подключения в окружении конфигурации.
        FiNEmiNeyCxJDA((cfg) -> {
            // All four names are set to empty strings rather than removed, whichever pair supplied
            // the values.
            String[] secretEnvs = { PORT_ENV, TOKEN_ENV, "FM_BRIDGE_PORT", "FM_BRIDGE_TOKEN" };
            for (String env : secretEnvs) {
                cfg.FinEMINEMhXSt5.FinEMiNeZ8bIy1.put(env, "");
            }
        }, fIneMIneVa6xYw.class);

    }
}
