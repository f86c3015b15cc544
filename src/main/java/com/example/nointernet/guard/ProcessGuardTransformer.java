package com.example.nointernet.guard;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Weaves a call to {@link ProcessGuardHook#check} into the start of
 * {@code java.lang.ProcessImpl.start} so that any attempt by this JVM to create
 * a blocked process throws a {@link SecurityException} <em>before</em> the
 * child process is spawned. The bytecode is rewritten by {@link ClassPatcher}.
 */
public final class ProcessGuardTransformer implements ClassFileTransformer
{
   /** JVMS-internal name, compared against the {@code className} argument. */
   public static final String TARGET_CLASS_INTERNAL = "java/lang/ProcessImpl";

   public static final String TARGET_METHOD = "start";

   public static final String HOOK_OWNER = "com/example/nointernet/guard/ProcessGuardHook";
   public static final String HOOK_METHOD = "check";
   public static final String HOOK_DESCRIPTOR = "([Ljava/lang/String;)V";

   /** Off until {@link ProcessGuardAgent#install} arms it. */
   public static volatile boolean enabled = false;

   /** Diagnostic counters checked by {@link ProcessGuardAgent#install}. */
   public static volatile int transformCalls = 0;
   public static volatile int patched = 0;
   public static volatile String lastError = null;

   @Override
   public byte[] transform(final ClassLoader loader, final String className,
                           final Class<?> classBeingRedefined,
                           final ProtectionDomain protectionDomain,
                           final byte[] classfileBuffer) throws IllegalClassFormatException
   {
      // Until the agent arms the transformer, every class passes through unchanged.
      if (!enabled) return null;
      if (className == null) return null;
      if (!TARGET_CLASS_INTERNAL.equals(className)) return null;

      // The counter is incremented before patching, so a gap between transformCalls and patched
      // shows how many attempts failed.
      transformCalls++;
      try
      {
         // Insert the hook call at the start of ProcessImpl.start.
         final byte[] out = ClassPatcher.prependHookCall(classfileBuffer,
            HOOK_OWNER, TARGET_METHOD, HOOK_METHOD, HOOK_DESCRIPTOR);
         patched++;
         System.out.println("[guard] patched " + className + "." + TARGET_METHOD
            + " : " + classfileBuffer.length + " -> " + out.length + " bytes"
            + " (+" + (out.length - classfileBuffer.length) + ")");
         // Returning the new bytes replaces the class definition. Returning null keeps the
         // original bytes.
         return out;
      }
      catch (Throwable t)
      {
         // Never throw out of a transformer; log and let the JVM keep the
         // original bytes. lastError records the failure for the agent.
         lastError = t.getClass().getName() + ": " + t.getMessage();
         System.out.println("[guard] FAILED to patch " + className + ": " + lastError);
         t.printStackTrace(System.out);
         // Returning null keeps ProcessImpl unguarded. The agent detects this through patched and
         // lastError and aborts.
         return null;
      }
   }
}
