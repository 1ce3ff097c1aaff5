package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

/**
 * A utiility class that contains functions for invoking static/dynamic methods,
 * getting static fields, creating new instances using reflection etc
 */
public abstract class MRGSReflection {

    /**
     * A flag to determine whether to throw exceptions or to simply report them and return nulls
     */
    static boolean THROW_EXCEPTIONS = false;

    /**
     * An object that stores the created instance and applies invocatiions to it
     */
    public static class Instance {
        private Object mInstance = null;

        /** @hide */
        Instance() {

        }

        /**
         * Returns original instance that was created using reflection
         * @return original instance
         */
        public Object getOriginalInstance() {
            return mInstance;
        }

        /**
         * @hide
         * Create an instance of the class using default constructor
         */
        private void create(Class clazz) {
            try {
                mInstance = clazz.newInstance();
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Create an instance of the declared class using declared constructor
         */
        private void createDeclared(Class clazz) {
            try {
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                // setAccessible allows a private constructor. Any failure, including an exception
                // thrown by the constructor, reaches createDeclaredInstance unchanged.
                ctor.setAccessible(true);
                mInstance = ctor.newInstance();
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Invoke a method with specified name and passed args
         */
        public Object invokeMethod(String methodName, Class[] argTypes, Object... args) {
            if (args != null && args.length != argTypes.length) {
                throw new RuntimeException(String.format(
                        "Number of passed types (%d) does not match number of passed arguments (%d)",
                        argTypes.length,
                        args.length));
            }

            // The size check above runs first, so a mismatched call throws even on a null
            // instance.
            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                return null;
            }

            try {
                Object result = mInstance.getClass().getMethod(methodName, argTypes).invoke(mInstance, args);
                return result;
            } catch (Exception e) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
                        mInstance.getClass().getName(), methodName), e);
                if (THROW_EXCEPTIONS) {
                    throw new RuntimeException(e);
                } else {
                    return null;
                }
            }
        }

        /** Rethrows any throwable without wrapping it */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked exception pass out of a method that declares
            // no throws. The caller sees the original exception unwrapped.
            throw (T) thrown;
        }
    }

    /**
     * Internal cache of retrieved classes
     */
    static abstract class ReflectionCache {
        /** Mapping from Java qualified class name to Class */
        private static final Map<String, Class> sClassCache = new Hashtable<>();

        /**
         * Only successful lookups are cached, so a missing class is looked up again on every call.
         * The Hashtable makes single get and put calls synchronized. A race can still call forName
         * twice, and the later put wins.
         */
        static Class getClass(String qualifiedClassName) throws ClassNotFoundException {
            // first try the classname map
            if (sClassCache.containsKey(qualifiedClassName)) {
                return sClassCache.get(qualifiedClassName);
            }

            Class cl = null;
            try {
                cl = Class.forName(qualifiedClassName);
                sClassCache.put(qualifiedClassName, cl);
            } catch (Throwable e) {
                // A ClassNotFoundException from forName is rethrown unwrapped. isClassExists
                // relies on this to tell a missing class from other failures.
                throw rethrow(e);
            }

            return cl;
        }

        /** Rethrows any throwable without wrapping it */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** Checks whether the specified qualified class name exists */
    public static boolean isClassExists(String qualifiedClassName) {
        // Loading the class through forName also runs its static initialiser. An error thrown
        // there is logged and reported as false, not propagated.
        try {
            ReflectionCache.getClass(qualifiedClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable e) {
            MRGSLog.error("MRGSReflection isClassExists error: " + e.getMessage());
            return false;
        }
    }

    public static Object invokeDynamicMethod(Object instance, String methodName) {
        return invokeDynamicMethod(instance, methodName, new Class[0]);
    }

    public static Object invokeDynamicMethod(Object instance, String methodName, Class[] argTypes, Object... args) {
        // A null args array skips this check. A shorter or longer args array than argTypes fails
        // at once, even when THROW_EXCEPTIONS is false.
        if (args != null && args.length != argTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                    argTypes.length, args.length));
        }

        Throwable error = null;
        try {
            // A null instance throws NullPointerException here. It is caught below and logged
            // without a class name.
            Object result = instance.getClass().getMethod(methodName, argTypes).invoke(instance, args);
            return result;
        } catch (Exception e) {
            error = e;
        }

        if (instance != null) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
                    instance.getClass().getName(), methodName), error);
        } else {
            MRGSLog.error("[REFLECTION] Fail to invoke dynamic method via reflection", error);
        }

        if (THROW_EXCEPTIONS) {
            throw new RuntimeException(error);
        } else {
            return null;
        }
    }

    public static Object invokeStaticMethodWithResult(String qualifiedClassName, String methodName) {
        return invokeStaticMethodWithResult(qualifiedClassName, methodName, new Class[0]);
    }

    public static Object invokeStaticMethodWithResult(String qualifiedClassName, String methodName, Class[] argTypes, Object... args) {
        if (args != null && args.length != argTypes.length) {
            throw new RuntimeException(String.format(
                    "Number of passed types (%d) does not match number of passed arguments (%d)",
                    argTypes.length,
                    args.length));
        }

        try {
            // A null receiver is correct for static methods. getMethod finds only public methods,
            // including inherited ones.
            Object result = ReflectionCache.getClass(qualifiedClassName).getMethod(methodName, argTypes).invoke(null, args);
            return result;
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection",
                    qualifiedClassName, methodName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            } else {
                return null;
            }
        }
    }

    public static Object getStaticField(String qualifiedClassName, String fieldName) {
        try {
            // getField finds only public fields. An instance field here fails with a
            // NullPointerException, which is caught and logged.
            Object result = ReflectionCache.getClass(qualifiedClassName).getField(fieldName).get(null);
            return result;
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection",
                    qualifiedClassName, fieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            } else {
                return null;
            }
        }
    }

    /**
     * Create instance of specified qualified class name using accessible default constructor
     *
     * @param qualifiedClassName qualified class name
     * @return new Instance object
     */
    public static Instance createInstance(String qualifiedClassName) {
        Instance instance = new Instance();

        try {
            // On failure this still returns a non-null Instance whose getOriginalInstance() is
            // null. Callers must check that, not the return value.
            instance.create(ReflectionCache.getClass(qualifiedClassName));
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection",
                    qualifiedClassName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Create instance of specified qualified class name using declared (possibly non-public) default constructor
     *
     * @param qualifiedClassName qualified class name
     * @return new Instance object
     */
    public static Instance createDeclaredInstance(String qualifiedClassName) {
        Instance instance = new Instance();

        try {
            instance.createDeclared(ReflectionCache.getClass(qualifiedClassName));
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection",
                    qualifiedClassName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

}
