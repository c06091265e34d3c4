/*
 * Builds a class loader for an SDK file kept in the app's files directory, and offers reflection
 * helpers that work on classes it loads. createDexLoaderChecked first lets
 * SdkFileChecker.ensureFile verify or reinstall the file. It then wraps the file in a
 * DexClassLoader whose parent is the app's class loader. The helpers look up constructors and
 * methods and call them. Each method catches exceptions and returns null instead, so callers must
 * test every result.
 */
package com.qihoo360.mobilesafe.dynamicdex;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class DexLoader {

    public static DexClassLoader createDexLoader(final Context context,
            final String sdkFileName, final String tag) {
        // Defaults to verifying the file's MD5.
        return createDexLoaderChecked(context, sdkFileName, tag, true);
    }

    public static DexClassLoader createDexLoaderChecked(
            final Context context, final String sdkFileName,
            final String tag, final boolean isMd5Checked) {
        DexClassLoader result = null;
        try {
            String filesDir = context.getFilesDir().getAbsolutePath();
            File file = new File(context.getFilesDir(), sdkFileName);
            // The file name is passed both as the tag and as the file name, and the folder is the
            // files directory.
            if (SdkFileChecker.ensureFile(context,
                            sdkFileName, filesDir,
                            sdkFileName, isMd5Checked, null)) {
                if (file.exists()) {
                    // The files directory also receives the optimized dex output. No native
                    // library path is given.
                    result = new DexClassLoader(file.getAbsolutePath(), 
                            filesDir,null,context.getClassLoader());
                }
            }
        } catch (Exception localException) {
        }
        return result;
    }

    public static final Object invokeMethod(final Object object, final Method method,
            final Object... params) {
        Object re = null;
        try {
            // Exceptions thrown inside the target method are caught here too. A null result
            // therefore means either a failure or a method that returns void or null.
            re = method.invoke(object, params);
        } catch (Exception localException) {
        }

        return re;
    }

    @SuppressWarnings("rawtypes")
    public static Object newInstance(final Constructor constructor,
            final Object... params) {
        Object re = null;
        try {
            re = constructor.newInstance(params);
        } catch (Exception localException) {
        }
        return re;
    }

    @SuppressWarnings("rawtypes")
    public static Constructor getConstructor(final ClassLoader dexClassLoader,
            final String className, final Class... parameterTypes) {
        Constructor constructor = null;
        try {
            // getDeclaredConstructor also finds non-public constructors but does not make them
            // accessible. newInstance on such a constructor may then fail and return null.
            constructor = dexClassLoader.loadClass(className).getDeclaredConstructor(parameterTypes);
        } catch (Exception e) {
        }
        return constructor;
    }

    @SuppressWarnings("rawtypes")
    public static final Method getMethod(final DexClassLoader dexClassLoader,
            final String className, final String methodName,
            final Class... parameterTypes) {
        Method localMethod = null;
        try {
            Class localClass = dexClassLoader.loadClass(className);
            // Walks up the superclasses until it reaches Object, so an inherited method is found.
            // For example, a method declared only in the parent of className is found on the
            // second pass. Methods declared on Object itself are never returned.
            while (localClass != Object.class) {
                try {
                    localMethod = localClass.getDeclaredMethod(methodName, parameterTypes);
                    // Makes non-public methods callable through invokeMethod.
                    localMethod.setAccessible(true);
                    return localMethod;
                } catch (Exception e) {
                }
                localClass = localClass.getSuperclass();
            }
        } catch (Exception e) {
        }
        return null;
    }

}
