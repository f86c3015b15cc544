/*
 * Tries guard-agent.jar in separate JVMs. main is the program under test: it starts sh and prints
 * started or blocked. One test starts a JVM with the jar as -javaagent and the argument |shell|sh,
 * then expects the agent's premain message and blocked as the last output. The other test runs
 * AgentAttacher with pid -1 and expects exit code 2.
 */
package com.example.nointernet.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Job 7: the guard-agent.jar on its own, as -javaagent and through AgentAttacher. */
class GuardAgentTest
{
   /** The program the agent is tried on: starts sh and says what happened. */
   public static void main(final String[] args) throws Exception
   {
      try
      {
         new ProcessBuilder("sh", "-c", "true").start().waitFor();
         System.out.println("started");
      }
      catch (SecurityException e)
      {
         System.out.println("blocked");
      }
   }

   @Test
   void premainArmsTheGuardBeforeMain() throws Exception
   {
      final String out = run(java(), "-javaagent:" + agentJar() + "=|shell|sh",
         "-cp", Path.of(GuardAgentTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
         GuardAgentTest.class.getName());

      assertTrue(out.contains("agent armed (premain)"), out);
      // endsWith also shows that nothing was printed after main's answer.
      assertTrue(out.endsWith("blocked\n"), out);
   }

   @Test
   void attacherExitsTwoForABadPid() throws Exception
   {
      final Process attacher = new ProcessBuilder(java(), "-cp", agentJar(), AgentAttacher.class.getName(),
         "-1", agentJar()).redirectErrorStream(true).start();
      // The output is read to the end before waitFor, so a full pipe cannot hold the child back
      // from exiting.
      attacher.getInputStream().readAllBytes();

      assertEquals(2, attacher.waitFor());
   }

   private static String run(final String... command) throws Exception
   {
      // redirectErrorStream merges stderr into the captured text, so agent messages on either
      // stream are seen.
      final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
   }

   private static String java()
   {
      return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   }

   private static String agentJar() throws Exception
   {
      return Path.of(GuardAgentTest.class.getResource("/META-INF/nointernet-guard/guard-agent.jar").toURI()).toString();
   }
}
