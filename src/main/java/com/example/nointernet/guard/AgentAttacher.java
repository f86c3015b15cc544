package com.example.nointernet.guard;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Standalone runner that attaches the guard agent to a target JVM (by PID)
 * using the JDK Attach API ({@code com.sun.tools.attach.VirtualMachine}).
 *
 * <p>Arguments: {@code <pid> <agentJarPath> [agentArgs]}. Exits with 0 on
 * success, {@link #EXIT_ATTACH_UNAVAILABLE} when the host refuses JVM attach,
 * and 2 on any other failure.</p>
 */
public final class AgentAttacher
{
   /** Exit code for "the injection mechanism itself cannot run here". */
   public static final int EXIT_ATTACH_UNAVAILABLE = 1;

   private AgentAttacher ()
   {
   }

   public static void main (final String[] args)
   {
      // Fewer than two arguments means no pid or jar path, so nothing can be attached; this exits
      // 2, the generic failure code.
      if (args.length < 2)
      {
         System.err.println("usage: AgentAttacher <pid> <agentJarPath> [agentArgs]");
         System.exit(2);
         // The return is never reached after System.exit, but it keeps the compiler from treating
         // pid and agentJar as possibly unset.
         return;
      }

      final String pid = args[0];
      final String agentJar = args[1];
      // A null agentArgs is passed through unchanged, so the agent's install sees null and falls
      // back to its defaults.
      final String agentArgs = args.length > 2 ? args[2] : null;

      VirtualMachine vm = null;
      try
      {
         vm = VirtualMachine.attach(pid);
         vm.loadAgent(agentJar, agentArgs);
         System.out.println("[attach] agent armed in pid " + pid);
      }
      catch (Throwable t)
      {
         // Classify the failure so the caller can tell a host that refuses
         // attach (use the watchdog fallback) from a genuine error.
         final String diagnosis = classify(t, pid);
         System.out.println("[attach] FAILED (" + diagnosis + "): "
            + t.getClass().getName() + ": " + t.getMessage());
         // Only the ENVIRONMENT diagnosis maps to exit code 1; every other failure, including a
         // bad jar path, falls through to exit 2.
         if ("ENVIRONMENT".equals(diagnosis))
         {
            System.out.println("[attach] this host refuses JVM attach (no attach-listener endpoint);"
               + " the mod will use its watchdog fallback");
            // System.exit does not return, so the stack trace below is printed only for OTHER
            // failures.
            System.exit(EXIT_ATTACH_UNAVAILABLE);
         }
         t.printStackTrace(System.out);
         System.exit(2);
      }
      finally
      {
         if (vm != null)
         {
            try
            {
               // Detach failures are swallowed so that a successful load still reaches exit 0.
               vm.detach();
            }
            catch (Throwable ignore)
            {
            }
         }
      }
      // This is reached only when attach and loadAgent both succeeded, because every failure path
      // exits inside the catch.
      System.exit(0);
   }

   /**
    * Separates a dead-end environment ("JVM attach is impossible on this box")
    * from an actionable integration bug. Walks the whole cause chain so a
    * wrapped exception cannot hide the real signal.
    *
    * <p>"ENVIRONMENT" requires <em>both</em> of:
    * <ul>
    *   <li>some frame in the chain at
    *       {@code sun.tools.attach.VirtualMachineImpl.openProcess}, and</li>
    *   <li>an access-denial message, or the {@code .java_pid} listener file is
    *       absent from the temp directory.</li>
    * </ul>
    * Requiring both keeps a genuine argument error from being misclassified.
    */
   static String classify (final Throwable t, final String pid)
   {
      // The listener file is checked once, before the walk, because it depends only on the pid and
      // not on which cause is examined.
      final boolean listenerMissing = !Files.exists(listenerFile(pid));
      for (Throwable cur = t; cur != null; cur = cur.getCause())
      {
         // openProcess is reset for each cause, so both conditions must hold on the same throwable
         // in the chain.
         boolean openProcess = false;
         for (StackTraceElement frame : cur.getStackTrace())
         {
            if ("sun.tools.attach.VirtualMachineImpl".equals(frame.getClassName())
               && "openProcess".equals(frame.getMethodName()))
            {
               openProcess = true;
               break;
            }
         }
         // A null message becomes "", so the contains checks below cannot throw.
         final String msg = cur.getMessage() == null ? "" : cur.getMessage();
         // The checks are plain substring tests; "denied" alone already covers the longer English
         // forms.
         final boolean denied = msg.contains("Access is denied") || msg.contains("\u62d2\u7edd")
            || msg.contains("AccessDenied") || msg.contains("denied");
         if (openProcess && (denied || listenerMissing))
         {
            return "ENVIRONMENT";
         }
      }
      return "OTHER";
   }

   private static Path listenerFile (final String pid)
   {
      final File tmp = new File(System.getProperty("java.io.tmpdir"));
      // For pid 1234 this resolves to <tmpdir>/.java_pid1234.
      return tmp.toPath().resolve(".java_pid" + pid);
   }
}
