package pro.gravit.launcher;

import org.jetbrains.annotations.NotNull;

interface Command {

    /**
     * @param input current command input
     */
    void execute(@NotNull TWlaUNCHERnRgq input);
}
