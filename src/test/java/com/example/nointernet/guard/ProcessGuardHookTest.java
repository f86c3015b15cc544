/*
 * Calls ProcessGuardHook.configure and check directly in this JVM, with no agent. configure is
 * used in two forms: one takes executable names and a flag, and the other takes block and allow
 * patterns and two flags. Each test calls configure before its checks.
 */
package com.example.nointernet.guard;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProcessGuardHookTest
{
   @Test
   void allowRulesWinOverBlockAll()
   {
      // With no blocked names, a null block list and the last flag true, everything is refused
      // unless the allow rule fits. Matching ignores case, since ALLOWED fits *allowed*, and a
      // null command is refused.
      ProcessGuardHook.configure(new String[0], null, new String[] {"*allowed*"}, false, true);

      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[] {"/bin/echo", "ALLOWED"}));
      assertThrows(SecurityException.class, () -> ProcessGuardHook.check(new String[] {"/bin/echo", "hi"}));
      assertThrows(SecurityException.class, () -> ProcessGuardHook.check(null));
   }

   @Test
   void blockedNamesMatchWithOrWithoutExeAndThroughPaths()
   {
      ProcessGuardHook.configure(new String[] {"CMD", "pwsh.exe"}, false);

      assertThrows(SecurityException.class, () -> ProcessGuardHook.check(new String[] {"cmd"}));
      // The test expects the first element to be matched without its quotes and its path, ignoring
      // case, so a quoted Windows path to CMD.EXE hits the stored CMD.
      assertThrows(SecurityException.class,
         () -> ProcessGuardHook.check(new String[] {"\"C:\\Windows\\System32\\CMD.EXE\"", "/c", "dir"}));
      assertThrows(SecurityException.class, () -> ProcessGuardHook.check(new String[] {"/usr/bin/pwsh.exe"}));
      // A stored "x.exe" does not cover a bare "x": the agent adds both spellings.
      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[] {"pwsh"}));
      // Only the first element is checked against names: cmdline is not cmd, and cmd as a later
      // argument does not count. An empty command passes.
      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[] {"/usr/bin/cmdline", "cmd"}));
      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[0]));
   }

   @Test
   void commandRulesUseStarAsWildcardAndEverythingElseLiterally()
   {
      ProcessGuardHook.configure(new String[0], new String[] {"*:Zone.Identifier*", "rm -rf"},
         new String[] {"*safe.sh*"}, false, false);

      // Pattern text other than * must appear literally but in any case. So x:zone.identifier
      // hits, x:ZoneXIdentifier does not, and an allow match on safe.sh lets even rm -rf through.
      assertThrows(SecurityException.class,
         () -> ProcessGuardHook.check(new String[] {"/bin/cat", "C:\\x.exe:zone.identifier"}));
      assertThrows(SecurityException.class, () -> ProcessGuardHook.check(new String[] {"sh", "-c", "rm -rf /"}));
      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[] {"/bin/cat", "x:ZoneXIdentifier"}));
      assertDoesNotThrow(() -> ProcessGuardHook.check(new String[] {"./safe.sh", "-c", "rm -rf /"}));
   }
}
