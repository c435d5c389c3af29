package com.syrorio.rt.util;

import java.util.HashMap;

/**
 * A parsed command line of one-letter switches ("-v", "-m file"). Flag
 * switches may be grouped ("-dv"); a switch that takes a value takes the
 * rest of its argument, or else the next argument (when neither holds a
 * value, the switch counts as not given).
 */
public class AgoCmdLine
{
    private HashMap<Character, String> m_switches = new HashMap<Character, String>();

    /**
     * Parses args; flags lists the switches without a value and valued the
     * switches that take one. Other switches and arguments are ignored.
     */
    public static AgoCmdLine getCmdLine(String[] args, String flags, String valued)
    {
        AgoCmdLine cmdline = new AgoCmdLine();
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            // Arguments that do not start with "-" are skipped; a lone "-" holds no letters.
            if (!arg.startsWith("-"))
                continue;
            for (int j = 1; j < arg.length(); j++)
            {
                char c = arg.charAt(j);
                // Valued switches are tested first, so a letter listed in both takes a value.
                if (valued.indexOf(c) >= 0)
                {
                    String value = arg.substring(j + 1);
                    // The next argument is taken even when it starts with "-": "-m -v" gives m the
                    // value "-v".
                    if (value.length() == 0 && i + 1 < args.length)
                        value = args[++i];
                    if (value.length() > 0)
                        cmdline.m_switches.put(Character.valueOf(c), value);
                    // The rest of this argument was the value, so no more letters are read from
                    // it.
                    break;
                }
                if (flags.indexOf(c) >= 0)
                    cmdline.m_switches.put(Character.valueOf(c), "");
            }
        }
        return cmdline;
    }

    public boolean hasSwitch(char c)
    {
        return m_switches.containsKey(Character.valueOf(c));
    }

    /** Returns the value of a switch, or null when it was not given. */
    public String getSwitchString(char c)
    {
        return m_switches.get(Character.valueOf(c));
    }
}
