package com.example.nointernet.guard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Process-creation guard: a call to {@link #check(String[])} is woven into the
 * very top of {@code java.lang.ProcessImpl.start}. It decides, per process
 * creation, whether the new process is allowed to begin, and throws a
 * {@link SecurityException} when it is not.
 *
 * <p>The class is loaded by the bootstrap loader, so it refers only to JDK
 * types and keeps the default block list inline.</p>
 */
public final class ProcessGuardHook
{
   /**
    * Executable image names blocked by default: the Windows shells and the
    * script hosts commonly used to launch one.
    */
   public static final String[] DEFAULT_BLOCKED = {
      "cmd.exe", "cmd",
      "powershell.exe", "powershell",
      "pwsh.exe", "pwsh",
      "wscript.exe", "cscript.exe", "mshta.exe"
   };

   /** Active block set (lower-cased). Defaults until {@link #configure} is called. */
   private static volatile String[] blockedNames = normalise(DEFAULT_BLOCKED);

   /** Active complete-command rules, kept as entered for logs. */
   private static volatile String[] blockedRuleSources = new String[0];

   /**
    * Active complete-command rules, compiled once in {@link #configure} rather
    * than on every check.
    */
   private static volatile Pattern[] blockedPatterns = new Pattern[0];

   private static volatile String[] allowedRuleSources = new String[0];
   private static volatile Pattern[] allowedPatterns = new Pattern[0];

   /** Block every new process except commands explicitly allowed by rule. */
   private static volatile boolean blockAll = false;

   /** Echo each decision to stdout. */
   private static volatile boolean verbose = false;

   /** Count of intercepted launches. */
   private static volatile long intercepted = 0L;

   private ProcessGuardHook()
   {
   }

   /** Installs the block list; no complete-command rules. */
   public static void configure(final String[] names, final boolean blockEverything)
   {
      configure(names, false, blockEverything);
   }

   /** Installs the block list and announces the bound loader / hook state. */
   public static void configure(final String[] names, final boolean verbose,
                                final boolean blockEverything)
   {
      configure(names, null, null, verbose, blockEverything);
   }

   /** Installs block names plus complete-command rules. */
   public static void configure(final String[] names, final String[] blockedCommands,
                                final String[] allowedCommands, final boolean verbose,
                                final boolean blockEverything)
   {
      // Each field is a separate volatile write, so a concurrent check may briefly see a mix of
      // old and new settings.
      blockedNames = normalise(names);
      blockedRuleSources = cleanRules(blockedCommands);
      // Patterns are built from the cleaned sources, so index i of sources and patterns line up
      // unless a compile fails.
      blockedPatterns = compile(blockedRuleSources);
      allowedRuleSources = cleanRules(allowedCommands);
      allowedPatterns = compile(allowedRuleSources);
      ProcessGuardHook.verbose = verbose;
      blockAll = blockEverything;

      final StringBuilder sb = new StringBuilder();
      for (String n : blockedNames)
      {
         if (sb.length() > 0) sb.append(',');
         sb.append(n);
      }
      System.out.println("[hook] configured blocked=[" + sb + "]"
         + " blockCommands=" + renderRules(blockedRuleSources)
         + " allowCommands=" + renderRules(allowedRuleSources)
         + " blockAll=" + blockAll
         + " verbose=" + verbose
         + " (loader=" + loaderName() + ")");
   }

   /** Always reports {@code true}. */
   public static boolean isConfigured()
   {
      // This returns true unconditionally, even before configure has run.
      return true;
   }

   /** Count of intercepted launches. */
   public static long interceptedCount()
   {
      return intercepted;
   }

   public static boolean isBlockAll()
   {
      return blockAll;
   }

   private static String loaderName()
   {
      final ClassLoader cl = ProcessGuardHook.class.getClassLoader();
      return cl == null ? "bootstrap" : cl.getClass().getName();
   }

   private static String[] normalise(final String[] in)
   {
      if (in == null) return new String[0];
      final String[] out = new String[in.length];
      for (int i = 0; i < in.length; i++)
      {
         // Null entries become "", and check skips empty names, so they never match.
         out[i] = in[i] == null ? "" : in[i].trim().toLowerCase(Locale.ROOT);
      }
      return out;
   }

   /**
    * Called from {@code ProcessImpl.start} before the child process begins.
    *
    * @param cmdarray the command array; {@code null} and empty arrays are tolerated
    * @throws SecurityException when the launch is blocked
    */
   public static void check(final String[] cmdarray)
   {
      // The increment on a volatile field is not atomic, so concurrent launches may undercount.
      intercepted++;
      final String raw0 = (cmdarray == null || cmdarray.length == 0) ? null : cmdarray[0];
      final String normalised = normaliseExecutable(raw0);
      // The command line is lower-cased for matching, although the patterns are already
      // case-insensitive.
      final String commandLine = render(cmdarray).toLowerCase(Locale.ROOT);

      if (verbose)
      {
         System.out.println("[hook] thread=" + Thread.currentThread().getName()
            + " intercepted cmdarray=" + render(cmdarray)
            + " normalised0=" + (normalised == null ? "<none>" : normalised));
      }

      // Allow rules are checked first, so they override both blockAll and the name list.
      final String allowed = firstMatch(allowedPatterns, allowedRuleSources, commandLine);
      if (allowed != null)
      {
         if (verbose)
         {
            System.out.println("[hook] allowed by command rule \"" + allowed + "\"");
         }
         return;
      }

      if (blockAll)
      {
         throw new SecurityException(
            "[NoInternet] process creation blocked (blockAll): " + render(cmdarray));
      }

      if (normalised != null)
      {
         for (String blocked : blockedNames)
         {
            if (blocked.isEmpty())
            {
               continue;
            }
            // This matches "pwsh" and "pwsh.exe" against a stored "pwsh". A stored "x.exe" does
            // not match a bare "x" here, which is why the agent pre-expands names.
            if (normalised.equals(blocked) || normalised.equals(blocked + ".exe"))
            {
               throw new SecurityException(
                  "[NoInternet] process creation blocked: " + normalised);
            }
         }
      }

      final String hit = firstMatch(blockedPatterns, blockedRuleSources, commandLine);
      if (hit != null)
      {
         throw new SecurityException(
            "[NoInternet] process creation blocked: command matches \"" + hit
               + "\" -> " + render(cmdarray));
      }
   }

   private static String[] cleanRules(final String[] patterns)
   {
      if (patterns == null)
      {
         return new String[0];
      }
      final LinkedHashSet<String> rules = new LinkedHashSet<String>();
      for (String raw : patterns)
      {
         if (raw == null)
         {
            continue;
         }
         final String rule = raw.trim();
         if (!rule.isEmpty())
         {
            rules.add(rule);
         }
      }
      return rules.toArray(new String[0]);
   }

   /** Compiles rules where {@code *} matches anything and every other character is literal. */
   private static Pattern[] compile(final String[] patterns)
   {
      if (patterns == null)
      {
         return new Pattern[0];
      }
      final ArrayList<Pattern> compiled = new ArrayList<Pattern>();
      for (String pattern : patterns)
      {
         final StringBuilder regex = new StringBuilder();
         for (int i = 0; i < pattern.length(); i++)
         {
            final char c = pattern.charAt(i);
            if (c == '*')
            {
               // For example, the rule "*curl*" becomes .*\Qc\E... and find() matches it anywhere
               // in the command line.
               regex.append(".*");
            }
            else
            {
               regex.append(Pattern.quote(String.valueOf(c)));
            }
         }
         try
         {
            compiled.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE));
         }
         catch (Throwable t)
         {
            System.out.println("[hook] ignoring invalid command rule \""
               + pattern + "\": " + t);
         }
      }
      return compiled.toArray(new Pattern[0]);
   }

   private static String firstMatch(final Pattern[] patterns, final String[] sources,
                                    final String commandLine)
   {
      for (int i = 0; i < patterns.length; i++)
      {
         try
         {
            if (patterns[i].matcher(commandLine).find())
            {
               // If an earlier rule failed to compile, indexes shift and the reported source may
               // name the wrong rule.
               return i < sources.length ? sources[i] : patterns[i].pattern();
            }
         }
         catch (Throwable ignore)
         {
         }
      }
      return null;
   }

   private static String renderRules(final String[] rules)
   {
      final StringBuilder sb = new StringBuilder("[");
      for (String rule : rules)
      {
         if (sb.length() > 1) sb.append("; ");
         sb.append('"').append(rule).append('"');
      }
      return sb.append(']').toString();
   }

   /**
    * Extracts a lower-case executable image name from a command element.
    * Handles a bare name, a full path and a quoted path.
    */
   public static String normaliseExecutable(final String raw)
   {
      if (raw == null) return null;
      String s = raw.trim();
      // Strip one pair of wrapping double quotes, repeatedly, for nested quoting.
      while (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
      {
         s = s.substring(1, s.length() - 1).trim();
      }
      // Keep only the executable file name (the segment after the last / or \).
      int cut = -1;
      for (int i = 0; i < s.length(); i++)
      {
         final char c = s.charAt(i);
         if (c == '/' || c == '\\')
         {
            cut = i;
         }
      }
      // A trailing slash leaves s whole, so "C:\dir\" is kept as it is.
      if (cut >= 0 && cut + 1 < s.length())
      {
         s = s.substring(cut + 1);
      }
      // Re-strip any quotes wrapped around the final segment.
      s = s.trim();
      while (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
      {
         s = s.substring(1, s.length() - 1).trim();
      }
      // For example, "\"C:\\Windows\\System32\\CMD.EXE\"" becomes "cmd.exe".
      return s.toLowerCase(Locale.ROOT);
   }

   private static String render(final String[] cmdarray)
   {
      if (cmdarray == null) return "null";
      final StringBuilder sb = new StringBuilder("String[")
         .append(cmdarray.length).append("]{");
      for (int i = 0; i < cmdarray.length; i++)
      {
         if (i > 0) sb.append(", ");
         sb.append('"').append(cmdarray[i]).append('"');
      }
      return sb.append('}').toString();
   }
}
