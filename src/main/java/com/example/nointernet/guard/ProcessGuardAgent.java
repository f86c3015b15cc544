package com.example.nointernet.guard;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.jar.JarFile;

/**
 * java.instrument agent entry point that weaves {@link ProcessGuardHook#check}
 * into {@code java.lang.ProcessImpl.start}.
 *
 * <p><b>Bootstrap injection.</b> {@code java.lang.ProcessImpl} is loaded by the
 * bootstrap class loader, so the hook it calls must be resolvable from there.
 * The agent appends its own jar to the bootstrap search path, loads the hook
 * through the bootstrap loader, verifies that its {@code getClassLoader()} is
 * {@code null}, and configures it via reflection.</p>
 *
 * <p><b>Failure contract.</b> If anything goes wrong we rethrow, which propagates
 * out of {@code premain} / {@code agentmain}. Running <em>without</em> the guard
 * while it is believed to be active would be the worst outcome.</p>
 *
 * <p>Arguments: {@code &lt;guardJar&gt;|&lt;mode&gt;|&lt;names&gt;|&lt;blockCommands&gt;|&lt;allowCommands&gt;}.
 * The first element is the path the bootstrap loader may search.</p>
 */
public final class ProcessGuardAgent
{
   private static final String HOOK_CLASS = "com.example.nointernet.guard.ProcessGuardHook";

   private static final String ARG_SEPARATOR = "\\|";
   private static final String MODE_ALL = "all";
   private static final String EXE_SUFFIX = ".exe";

   private ProcessGuardAgent()
   {
   }

   /** Called by the JVM before {@code main}. */
   public static void premain(final String args, final Instrumentation inst)
   {
      install(args, inst, "premain");
   }

   /** Called by the JDK Attach API. */
   public static void agentmain(final String args, final Instrumentation inst)
   {
      install(args, inst, "agentmain");
   }

   public static void install(final String args, final Instrumentation inst, final String phase)
   {
      try
      {
         // The limit of -1 keeps trailing empty fields, so "jar||" yields three parts instead of
         // one. An empty or null args still yields a single empty part.
         final String[] parts = (args == null ? "" : args).split(ARG_SEPARATOR, -1);
         final String rawJar = parts.length > 0 ? parts[0].trim() : "";
         // A missing mode defaults to "shell"; only "all", in any case, turns on blockAll.
         final String mode = parts.length > 1 ? parts[1].trim() : "shell";
         final String rawNames = parts.length > 2 ? parts[2].trim() : "";
         final String rawBlockedCommands = parts.length > 3 ? parts[3].trim() : "";
         final String rawAllowedCommands = parts.length > 4 ? parts[4].trim() : "";

         final boolean blockAll = MODE_ALL.equalsIgnoreCase(mode);
         // An empty names field falls back to the hook's defaults, expanded with their .exe
         // counterparts.
         final String[] blocked = expand(rawNames.isEmpty()
                                          ? ProcessGuardHook.DEFAULT_BLOCKED
                                          : rawNames.split(","));
         final String[] blockedCommands = expandCommands(rawBlockedCommands);
         final String[] allowedCommands = expandCommands(rawAllowedCommands);
         // The path is resolved before any instrumentation call, so a bad path fails before the
         // JVM is changed.
         final String jarPath = resolveJarPath(rawJar);

         // 1. Make the guard jar visible to the bootstrap loader.
         inst.appendToBootstrapClassLoaderSearch(new JarFile(jarPath));

         // 2. Load the hook explicitly from the bootstrap loader (null), then
         //    push the configuration in via reflection.
         final Class<?> hook = loadBootstrapHook();
         final ClassLoader hookLoader = hook.getClassLoader();
         // If an application loader had loaded the hook, ProcessImpl in java.base could not
         // resolve it, and the patch would fail at the first process launch.
         if (hookLoader != null)
         {
            throw new IllegalStateException("hook class was not loaded by the bootstrap loader ("
                                             + hookLoader.getClass().getName() + ");"
                                             + " java.base could not link it");
         }

         final Method configure = hook.getMethod("configure",
            String[].class, String[].class, String[].class, boolean.class, boolean.class);
         // verbose is always passed as false from the agent. The call order matches the
         // five-argument configure overload.
         configure.invoke(null,
            blocked, blockedCommands, allowedCommands, Boolean.FALSE, blockAll);

         // 3. Register and enable the retransform-capable transformer.
         final ProcessGuardTransformer transformer = new ProcessGuardTransformer();
         inst.addTransformer(transformer, true);
         // enabled is set only after the hook is configured, so the transformer never weaves a
         // call to an unconfigured hook.
         ProcessGuardTransformer.enabled = true;

         // 4. Patch java.lang.ProcessImpl. If it is not loaded yet, loading it
         //    here goes through the transformer; retransform covers the case
         //    where it was already loaded.
         final Class<?> processImpl = Class.forName("java.lang.ProcessImpl");
         // When the class has just been loaded by forName and already transformed, patched can
         // still be counted again here.
         inst.retransformClasses(processImpl);

         // patched counts successful rewrites. A transformer error returns null rather than
         // throwing, so this check is what turns a silent failure into a thrown error.
         if (ProcessGuardTransformer.patched <= 0)
         {
            throw new IllegalStateException("java.lang.ProcessImpl was not patched"
               + " (transformCalls=" + ProcessGuardTransformer.transformCalls
               + ", lastError=" + ProcessGuardTransformer.lastError + ")");
         }

         System.out.println("[NoInternet/Guard] agent armed (" + phase + ")"
            + " patched=" + ProcessGuardTransformer.patched
            + " blockAll=" + blockAll
            + " blocked=" + Arrays.toString(blocked)
            + " blockCommands=" + Arrays.toString(blockedCommands)
            + " allowCommands=" + Arrays.toString(allowedCommands));
      }
      catch (Throwable t)
      {
         System.out.println("[NoInternet/Guard] agent arming FAILED (" + phase + "): " + t);
         t.printStackTrace(System.out);
         // The exception is rethrown so that premain aborts JVM startup and agentmain fails the
         // attach call. The JVM never runs unguarded while the guard is believed active.
         throw new IllegalStateException("[NoInternet/Guard] agent arming failed in " + phase, t);
      }
   }

   /** Parses the semicolon-separated command-rule argument. */
   private static String[] expandCommands(final String raw)
   {
      if (raw == null || raw.trim().isEmpty())
      {
         return new String[0];
      }

      final LinkedHashSet<String> rules = new LinkedHashSet<String>();
      // Duplicates are dropped but first-seen order is kept, so later rule indexes stay stable.
      for (String part : raw.split(";", -1))
      {
         final String rule = part.trim();
         if (!rule.isEmpty())
         {
            rules.add(rule);
         }
      }
      return rules.toArray(new String[0]);
   }

   /**
    * Loads the hook class from the bootstrap loader. Resolves once the jar is
    * appended to the bootstrap search path.
    */
   private static Class<?> loadBootstrapHook() throws ClassNotFoundException
   {
      // Passing a null loader asks for the bootstrap loader. With initialize set to true, the
      // static initialiser runs now, not inside ProcessImpl.start.
      return Class.forName(HOOK_CLASS, true, null);
   }

   /** Adds the {@code .exe}-stripped / {@code .exe}-appended counterpart. */
   private static String[] expand(final String[] names)
   {
      final LinkedHashSet<String> expanded = new LinkedHashSet<String>();
      for (String raw : names)
      {
         if (raw == null)
         {
            continue;
         }
         final String name = raw.trim().toLowerCase(Locale.ROOT);
         if (name.isEmpty())
         {
            continue;
         }
         if (name.endsWith(EXE_SUFFIX))
         {
            // Both forms are added, so "cmd.exe" and "cmd" each block the other spelling too.
            expanded.add(name);
            expanded.add(name.substring(0, name.length() - EXE_SUFFIX.length()));
         }
         else
         {
            expanded.add(name);
            expanded.add(name + EXE_SUFFIX);
         }
      }
      return expanded.toArray(new String[0]);
   }

   /**
    * Uses the agent jar path from the arguments when given; otherwise derives
    * it from this agent class's CodeSource.
    */
   private static String resolveJarPath(final String rawJar)
   {
      if (rawJar != null && !rawJar.trim().isEmpty())
      {
         final File file = new File(rawJar.trim());
         if (!file.isFile())
         {
            throw new IllegalArgumentException("agent jar path does not exist: " + file);
         }
         return file.getAbsolutePath();
      }

      try
      {
         final ProtectionDomain domain = ProcessGuardAgent.class.getProtectionDomain();
         final CodeSource source = domain == null ? null : domain.getCodeSource();
         final URL location = source == null ? null : source.getLocation();
         if (location == null)
         {
            throw new IllegalStateException("no CodeSource location");
         }

         // toURI decodes escaped characters such as %20 in the jar location.
         final File file = new File(location.toURI());
         if (!file.isFile())
         {
            throw new IllegalStateException("CodeSource location is not a jar file: " + file);
         }
         return file.getAbsolutePath();
      }
      catch (Exception e)
      {
         throw new IllegalStateException("agent arguments did not contain the jar path"
            + " and it could not be derived from the CodeSource", e);
      }
   }
}
