package com.example.nointernet.guard;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites a class file with ASM so that a static hook taking the method's
 * first argument, a {@code String[]}, is called at the very top of the target
 * method. The writer is built on the reader, so the constant pool and every
 * untouched method are kept as they are, as a retransformation needs.
 */
public final class ClassPatcher
{
   private static final String STRING_ARRAY_FIRST = "([Ljava/lang/String;";

   private ClassPatcher()
   {
   }

   /**
    * @return the patched class file
    * @throws IllegalStateException when the class has no method {@code targetMethod}
    *         whose first parameter is a {@code String[]}
    */
   public static byte[] prependHookCall(final byte[] classfile, final String hookOwner,
                                        final String targetMethod, final String hookMethod,
                                        final String hookDescriptor)
   {
      final ClassReader reader = new ClassReader(classfile);
      // COMPUTE_MAXS is needed because the injected ALOAD adds one slot of stack depth. Frames are
      // kept as read: code with no branch, placed at the very start, changes no frame's locals or
      // stack.
      final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      // A one-element array, because the anonymous visitor can only capture effectively final
      // locals.
      final int[] found = {0};
      reader.accept(new ClassVisitor(Opcodes.ASM9, writer)
      {
         @Override
         public MethodVisitor visitMethod(final int access, final String name,
                                          final String descriptor, final String signature,
                                          final String[] exceptions)
         {
            final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            // Only the first parameter is checked, so every overload whose first parameter is a
            // String[] is patched.
            if (!targetMethod.equals(name) || !descriptor.startsWith(STRING_ARRAY_FIRST))
            {
               return mv;
            }
            // Every matching overload is counted and gets the hook.
            found[0]++;
            // Local 0 is the first argument of a static method, local 1 of an instance method.
            final int firstArgument = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            return new MethodVisitor(Opcodes.ASM9, mv)
            {
               @Override
               public void visitCode()
               {
                  super.visitCode();
                  // The hook must take exactly this one reference and return void. A returned
                  // value would stay on the operand stack.
                  super.visitVarInsn(Opcodes.ALOAD, firstArgument);
                  super.visitMethodInsn(Opcodes.INVOKESTATIC, hookOwner, hookMethod, hookDescriptor, false);
               }
            };
         }
      }, 0);
      // The check runs after the whole class has been visited, so no patched bytes are returned
      // for a class without the target.
      if (found[0] == 0)
      {
         throw new IllegalStateException("no method " + targetMethod + STRING_ARRAY_FIRST + "...) in "
            + reader.getClassName());
      }
      return writer.toByteArray();
   }
}
