/*
 * Reflection helpers that look up annotations, annotated members and marker values across a class,
 * its superclasses and all their interfaces. Every hierarchy search walks the ordered set from
 * getInheritance, so the class itself is checked first, then its superclasses, then interfaces,
 * and the first match wins. The method and parameter lookups check the given Method directly
 * before they search supertypes. They then look for a public method with the same name and
 * parameter types in each supertype, and skip any supertype that lacks one. The supported
 * parameter annotation array is built once at class initialization from Param plus whichever
 * JAX-RS parameter annotations the class loader can load.
 */
package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnnotationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(AnnotationUtils.class);
    /**
     * This initializer must stay below LOG, because getSupportedParamAnnotations logs while the
     * class is initializing and LOG must already be set.
     */
    private static Class<? extends Annotation>[] supportedParamAnnotations = getSupportedParamAnnotations(AnnotationUtils.class.getClassLoader());

    private AnnotationUtils() {
    }

    /**
     * Iterate through super class to find annotation for class
     *
     * @param clazz
     * @param annotationClazz
     * @param <A>
     * @return
     */
    public static <A extends Annotation> A findAnnotation(Class clazz, Class<A> annotationClazz) {
        // The order is the class, its superclass chain up to Object, then interfaces, so an
        // annotation on the class itself shadows one on a superclass or interface. Returns null if
        // no type carries it.
        Set<Class<?>> classHierarchy = getInheritance(clazz);
        for (Class<?> theClass : classHierarchy) {
            if (theClass.isAnnotationPresent(annotationClazz)) {
                return theClass.getAnnotation(annotationClazz);
            }
        }
        return null;
    }

    /**
     * Iterate through super class to find method annotation
     *
     * @param clazz
     * @param m
     * @param annotationClazz
     * @param <A>
     * @return
     */
    public static <A extends Annotation> A findAnnotation(Class clazz, Method m, Class<A> annotationClazz) {
        if (m.isAnnotationPresent(annotationClazz)) {
            return m.getAnnotation(annotationClazz);
        }
        Set<Class<?>> classHierarchy = getInheritance(clazz);
        // The given class is dropped because the direct check on m already covered it.
        classHierarchy.remove(clazz);
        for (Class<?> theClass : classHierarchy) {
            try {
                // getMethod finds only public methods, including inherited ones, so non-public
                // methods in supertypes are never found.
                Method superMethod = theClass.getMethod(m.getName(), m.getParameterTypes());
                if (!superMethod.isAnnotationPresent(annotationClazz)) {
                    continue;
                }
                return superMethod.getAnnotation(annotationClazz);
            } catch (NoSuchMethodException e) {
                // A supertype without a matching method is normal; it is logged at trace level and
                // the search continues.
                LOG.trace("Annotation {} not found in class {} for method {}",
                          annotationClazz.getName(),
                          clazz.getName(),
                          m.getName());
                LOG.trace(e.getMessage(),
                          e);
            }
        }
        return null;
    }

    /**
     * Iterate through super class to find parameter annotation for a given method
     *
     * @param clazz           - to iterate
     * @param m               - for class to inspect
     * @param paramIndex      - parameter index to search for annotation
     * @param annotationClazz - annotation to search
     * @param <A>
     * @return
     */
    public static <A extends Annotation> A findAnnotation(Class clazz, Method m, int paramIndex, Class<A> annotationClazz) {
        // This guard keeps getParameterAnnotations from being indexed past the method's parameter
        // count; for example, index 2 on a one-parameter method returns null.
        if (paramIndex >= m.getParameterTypes().length) {
            return null;
        }
        A annotation = getDirectParamAnnotation(m, paramIndex, annotationClazz);
        if (annotation != null) {
            return annotation;
        }

        Set<Class<?>> classHierarchy = getInheritance(clazz);
        classHierarchy.remove(clazz);
        for (Class<?> theClass : classHierarchy) {
            try {
                Method superMethod = theClass.getMethod(m.getName(), m.getParameterTypes());
                annotation = getDirectParamAnnotation(superMethod, paramIndex, annotationClazz);
                if (annotation == null) {
                    continue;
                }
                return annotation;
            } catch (NoSuchMethodException e) {
                LOG.trace("Annotation {} not found in class {} for method {} and parameter {}",
                          annotationClazz.getName(),
                          clazz.getName(),
                          m.getName(),
                          paramIndex);
                LOG.trace(e.getMessage(),
                          e);
            }
        }

        return null;
    }

    /**
     * Within one method the annotation types are tried in the given order, but a nearer class wins
     * over that order. For example, searching (Param, QueryParam) returns a QueryParam that sits
     * directly on m, even when a supertype's method has Param.
     */
    public static Annotation findAnnotation(Class clazz, Method m, int paramIndex, Class<? extends Annotation>... annotationClazzes) {
        if (paramIndex >= m.getParameterTypes().length) {
            return null;
        }
        Annotation paramAnnotation = getFirstDirectParamAnnotation(m, paramIndex, annotationClazzes);
        if (paramAnnotation != null) {
            return paramAnnotation;
        }

        Set<Class<?>> classHierarchy = getInheritance(clazz);
        classHierarchy.remove(clazz);
        for (Class<?> theClass : classHierarchy) {
            try {
                paramAnnotation = getFirstDirectParamAnnotation(theClass.getMethod(m.getName(), m.getParameterTypes()),
                                                               paramIndex,
                                                               annotationClazzes);
                if (paramAnnotation == null) {
                    continue;
                }
                return paramAnnotation;
            } catch (NoSuchMethodException e) {
                LOG.trace("Annotation {} not found in classes {} for method {} and parameter {}",
                          Arrays.toString(annotationClazzes),
                          clazz.getName(),
                          m.getName(),
                          paramIndex);
                LOG.trace(e.getMessage(),
                          e);
            }
        }

        return null;
    }

    /**
     * Returns the first of the requested annotation types present on the parameter, or null.
     */
    private static Annotation getFirstDirectParamAnnotation(Method m, int paramIndex, Class<? extends Annotation>[] annotationClazzes) {
        for (Class<? extends Annotation> annotation : annotationClazzes) {
            Annotation paramAnnotation = getDirectParamAnnotation(m, paramIndex, annotation);
            if (paramAnnotation != null) {
                return paramAnnotation;
            }
        }

        return null;
    }

    /**
     * Inspects a method for a parameter index if an annotation is present
     *
     * @param m               method to inspect
     * @param paramIndex      to inspect
     * @param annotationClazz annotation to search
     * @param <A>
     * @return
     */
    public static <A extends Annotation> A getDirectParamAnnotation(Method m, int paramIndex, Class<A> annotationClazz) {
        if (paramIndex >= m.getParameterTypes().length) {
            return null;
        }
        A annotation = null;
        Annotation[] paramAnnotations = m.getParameterAnnotations()[paramIndex];
        for (Annotation ann : paramAnnotations) {
            // The match is on the exact annotation type, and the first match is taken.
            if (ann.annotationType() == annotationClazz) {
                annotation = annotationClazz.cast(ann);
                break;
            }
        }
        return annotation;
    }

    /**
     * For each type in the hierarchy, the first annotated declared method is invoked with no
     * arguments. Only if that yields null is the first annotated declared field read. Any
     * exception, including an annotated method that needs arguments, ends the whole search with
     * null and is not passed on.
     */
    public static Object findValueForMarkerAnnotation(Object object, Class<? extends Annotation> annotationClazz) {
        Set<Class<?>> classHierarchy = getInheritance(object.getClass());
        for (Class<?> theClass : classHierarchy) {
            try {
                Object methodValue = findAndInvokeMethod(object,
                                               annotationClazz,
                                               theClass);
                if (methodValue != null) {
                    return methodValue;
                }
            } catch (Exception e) {
                LOG.trace("Failed to invoke method with annotation {} not found in class {}",
                          annotationClazz.getName(),
                          object.getClass().getName());
                LOG.trace(e.getMessage(),
                          e);
                return null;
            }
            try {
                Object fieldValue = findAndGetFieldValue(object,
                                                annotationClazz,
                                                theClass);
                if (fieldValue == null) {
                    continue;
                }
                return fieldValue;
            } catch (Exception e) {
                LOG.trace("Failed to get value of field with annotation {} not found in class {}",
                          annotationClazz.getName(),
                          object.getClass().getName());
                LOG.trace(e.getMessage(),
                          e);
                return null;
            }
        }
        return null;
    }

    private static Object findAndGetFieldValue(Object object, Class<? extends Annotation> annotationClazz, Class<?> theClass) throws IllegalAccessException {
        for (Field f : theClass.getDeclaredFields()) {
            if (f.isAnnotationPresent(annotationClazz)) {
                // Access checks are lifted so that private fields can be read.
                f.setAccessible(true);
                // Only the first annotated field that getDeclaredFields lists is read, even if its
                // value is null.
                return f.get(object);
            }
        }
        return null;
    }

    private static Object findAndInvokeMethod(Object object,
                                              Class<? extends Annotation> annotationClazz,
                                              Class<?> theClass) throws IllegalAccessException, InvocationTargetException {
        for (Method m : theClass.getDeclaredMethods()) {
            if (m.isAnnotationPresent(annotationClazz)) {
                m.setAccessible(true);
                // Returns after the first annotated method, even if it yields null, so later
                // annotated methods in the same type are not tried.
                return m.invoke(object);
            }
        }
        return null;
    }

    public static Set<Method> findAnnotatedMethods(Object object, Class<? extends Annotation> annotationClazz) {
        // A HashSet gives no order. Overridden and overriding versions are both kept, because each
        // declaring type has its own Method object.
        Set<Method> annotatedMethods = new HashSet<>();
        Set<Class<?>> classHierarchy = getInheritance(object.getClass());
        for (Class<?> theClass : classHierarchy) {
            // Declared methods include private ones but not inherited ones; inherited ones come
            // from visiting each supertype.
            for (Method m : theClass.getDeclaredMethods()) {
                if (m.isAnnotationPresent(annotationClazz)) {
                    annotatedMethods.add(m);
                }
            }
        }

        return annotatedMethods;
    }

    public static Set<Class<?>> getInheritance(Class<?> clazz) {
        // A LinkedHashSet keeps the insertion order that the find methods rely on, and drops
        // duplicates.
        LinkedHashSet<Class<?>> result = new LinkedHashSet<>();

        Class<?> aClass = clazz;
        while (aClass != null) {
            result.add(aClass);
            aClass = aClass.getSuperclass();
        }

        // second iteration for interfaces
        ArrayList<Class<?>> theClasses = new ArrayList<>(result);
        // The loop runs over a snapshot of the class chain so that addInterfaces can add to result
        // without a ConcurrentModificationException.
        for (Class<?> theClass : theClasses) {
            // For B extends A implements I, with A implements J and J extends K, the result is [B,
            // A, Object, I, J, K].
            addInterfaces(theClass,
                          result);
        }
        return result;

    }

    public static <T, A extends Annotation> T invokeNoArgsMethod(A annotation, String methodName, Class<T> returnClazz) {
        if (annotation == null) {
            return null;
        }
        try {
            // The annotation object's runtime class still exposes each attribute as a public
            // no-argument method.
            Method method = annotation.getClass().getMethod(methodName);
            // The return type must match exactly: asking for Object from a String attribute
            // returns null.
            if (method.getReturnType() != returnClazz) {
                return null;
            }
            return returnClazz.cast(method.invoke(annotation));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassCastException e) {
            // All reflection and cast failures end in null, logged at debug level.
            LOG.debug("Method {} not found on annotation {}",
                      methodName,
                      annotation.getClass().getName());
            LOG.trace(e.getMessage(),
                      e);
        }
        return null;
    }

    public static Class<? extends Annotation>[] getSupportedParamAnnotations(ClassLoader classLoader) {
        ArrayList<Class<? extends Annotation>> result = new ArrayList<>();
        // Param is always present and always first; the JAX-RS types follow in fixed order, each
        // only if it can be loaded.
        result.add(Param.class);

        // optionally add the JAX-RS annotations if they are on the classpath
        addAnnotationToList(result,
                             classLoader,
                             "javax.ws.rs.FormParam");
        addAnnotationToList(result,
                             classLoader,
                             "javax.ws.rs.QueryParam");
        addAnnotationToList(result,
                             classLoader,
                             "javax.ws.rs.PathParam");
        addAnnotationToList(result,
                             classLoader,
                             "javax.ws.rs.CookieParam");
        addAnnotationToList(result,
                             classLoader,
                             "javax.ws.rs.MatrixParam");

        // A raw Class array is used because Java cannot create a generic array directly.
        final Class<? extends Annotation>[] arr = new Class[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = result.get(i);
        }

        return arr;
    }

    public static Class<? extends Annotation>[] getSupportedParamAnnotations() {
        // Returns the array built at class initialization with this class's loader, not a new
        // array.
        return supportedParamAnnotations;
    }

    private static void addAnnotationToList(List<Class<? extends Annotation>> result, ClassLoader classLoader, String className) {
        try {
            // Loading goes through the given class loader, so whether the JAX-RS types are found
            // depends on that loader's classpath.
            result.add((Class<? extends Annotation>) classLoader.loadClass(className));
        } catch (ClassCastException | ClassNotFoundException e) {
            LOG.debug("Failed to load class {}",
                      className);
            LOG.trace("Failed to load class",
                      e);
        }
    }

    private static void addInterfaces(Class<?> clazz, Set<Class<?>> result) {
        // Interfaces are added depth-first, each followed by its superinterfaces; already seen
        // ones are walked again but not added twice.
        for (Class<?> iface : clazz.getInterfaces()) {
            result.add(iface);
            addInterfaces(iface, result);
        }
    }

}
