/*
 * Provides type-matching rules for choosing among reflective method or constructor signatures.
 * isAssignable decides whether a value of one class can be passed as another, following widening
 * and subclass rules and, when enabled, boxing; isApplicable applies it to whole parameter lists.
 * matchScore gives a cost for converting actual argument types to a signature, and compareMatch
 * uses it to order two candidate signatures. The primitive and wrapper maps built at class load
 * support both.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReflectionUtils {
    /**
     * The order matchScore uses for widening, where each step to the next entry costs 0.1; boolean
     * is absent, so it never widens.
     */
    public static final Class<?>[] PRIMITIVE_TYPES = {Byte.TYPE, Short.TYPE, Character.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};
    public static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER;
    public static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE;

    static {
        PRIMITIVE_TO_WRAPPER = new HashMap();
        PRIMITIVE_TO_WRAPPER.put(Boolean.TYPE, Boolean.class);
        PRIMITIVE_TO_WRAPPER.put(Byte.TYPE, Byte.class);
        PRIMITIVE_TO_WRAPPER.put(Character.TYPE, Character.class);
        PRIMITIVE_TO_WRAPPER.put(Short.TYPE, Short.class);
        PRIMITIVE_TO_WRAPPER.put(Integer.TYPE, Integer.class);
        PRIMITIVE_TO_WRAPPER.put(Long.TYPE, Long.class);
        PRIMITIVE_TO_WRAPPER.put(Double.TYPE, Double.class);
        PRIMITIVE_TO_WRAPPER.put(Float.TYPE, Float.class);
        // void maps to itself, and the loop below leaves such self-mapped entries out of the
        // reverse map.
        PRIMITIVE_TO_WRAPPER.put(Void.TYPE, Void.TYPE);
        WRAPPER_TO_PRIMITIVE = new HashMap();
        Iterator iterator = PRIMITIVE_TO_WRAPPER.keySet().iterator();

        while (iterator.hasNext()) {
            Class<?> primitiveType = (Class) iterator.next();
            Class<?> wrapperType = PRIMITIVE_TO_WRAPPER.get(primitiveType);
            if (!primitiveType.equals(wrapperType)) {
                WRAPPER_TO_PRIMITIVE.put(wrapperType, primitiveType);
            }
        }

    }

    /**
     * Lower is better, and zero means every type matches exactly; targetTypes must be at least as
     * long as sourceTypes, since both are indexed by the same position.
     */
    public static float matchScore(final Class<?>[] sourceTypes, final Class<?>[] targetTypes) {
        float totalCost = 0.0F;

        for (int i = 0; i < sourceTypes.length; ++i) {
            Class<?> source = sourceTypes[i];
            Class<?> target = targetTypes[i];
            float cost = 0.0F;
            if (target.isPrimitive()) {
                if (!source.isPrimitive()) {
                    // Unboxing costs 0.1; a class that is not a wrapper maps to null here, so the
                    // widening loop then finds no match.
                    source = WRAPPER_TO_PRIMITIVE.get(source);
                    cost += 0.1F;
                }

                // each widening step costs 0.1
                for (int j = 0; source != target && j < PRIMITIVE_TYPES.length; ++j) {
                    if (source == PRIMITIVE_TYPES[j]) {
                        cost += 0.1F;
                        if (j < PRIMITIVE_TYPES.length - 1) {
                            source = PRIMITIVE_TYPES[j + 1];
                        }
                    }
                }
            } else {
                // Each superclass step costs 1.0; an interface target the class implements adds
                // 0.25 and stops, so ArrayList to List costs 0.25 and ArrayList to Object costs
                // 3.0.
                for (; source != null && !target.equals(source); source = source.getSuperclass()) {
                    if (target.isInterface() && isAssignable(source, target, true)) {
                        cost += 0.25F;
                        break;
                    }

                    cost += 1.0F;
                }

                // Walking past the top of the hierarchy, or starting from a null class, adds 1.5.
                if (source == null) {
                    cost += 1.5F;
                }
            }
            totalCost += cost;
        }

        return totalCost;
    }

    /**
     * Returns -1 when left fits actual more cheaply, 1 when right does, and 0 on a tie.
     */
    public static int compareMatch(Class<?>[] left, Class<?>[] right, Class<?>[] actual) {
        float leftCost = matchScore(actual, left);
        float rightCost = matchScore(actual, right);
        if (leftCost < rightCost) {
            return -1;
        } else {
            return rightCost < leftCost ? 1 : 0;
        }
    }

    public static boolean isAssignable(Class<?> cls, Class<?> toClass, boolean autoboxing) {
        if (toClass == null) {
            return false;
        } else if (cls == null) {
            // A null class stands for a null argument, which fits any reference type but no
            // primitive.
            return !toClass.isPrimitive();
        } else {
            // With autoboxing, a primitive is boxed or a wrapper unboxed to match the target's
            // kind, and a class with no mapping fails.
            if (autoboxing) {
                if (cls.isPrimitive() && !toClass.isPrimitive()) {
                    cls = PRIMITIVE_TO_WRAPPER.get(cls);
                    if (cls == null) {
                        return false;
                    }
                }

                if (toClass.isPrimitive() && !cls.isPrimitive()) {
                    cls = WRAPPER_TO_PRIMITIVE.get(cls);
                    if (cls == null) {
                        return false;
                    }
                }
            }

            if (cls.equals(toClass)) {
                return true;
            } else if (!cls.isPrimitive()) {
                return toClass.isAssignableFrom(cls);
            } else if (!toClass.isPrimitive()) {
                return false;
            } else if (Integer.TYPE.equals(cls)) {
                return Long.TYPE.equals(toClass) || Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass);
            } else if (Long.TYPE.equals(cls)) {
                return Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass);
            } else if (Boolean.TYPE.equals(cls)) {
                return false;
            } else if (Double.TYPE.equals(cls)) {
                return false;
            } else if (Float.TYPE.equals(cls)) {
                return Double.TYPE.equals(toClass);
            } else if (Character.TYPE.equals(cls)) {
                return Integer.TYPE.equals(toClass) || Long.TYPE.equals(toClass) || Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass);
            } else if (Short.TYPE.equals(cls)) {
                return Integer.TYPE.equals(toClass) || Long.TYPE.equals(toClass) || Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass);
            } else {
                return Byte.TYPE.equals(cls) && (Short.TYPE.equals(toClass) || Integer.TYPE.equals(toClass) || Long.TYPE.equals(toClass) || Float.TYPE.equals(toClass) || Double.TYPE.equals(toClass));
            }
        }
    }

    /**
     * Returns true only when setAccessible succeeds on a public member whose declaring class has
     * none of the public, private or protected bits (mask 7); null, already accessible and every
     * other case return false.
     */
    public static boolean makeAccessible(AccessibleObject accessibleObject) {
        if (accessibleObject != null && !accessibleObject.isAccessible()) {
            Member member = (Member) accessibleObject;
            // public member declared in a package-private class
            if (!accessibleObject.isAccessible() && Modifier.isPublic(member.getModifiers())
                    && (member.getDeclaringClass().getModifiers() & 7) == 0) {
                try {
                    accessibleObject.setAccessible(true);
                    return true;
                } catch (SecurityException e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isApplicable(Class<?>[] classArray, Class<?>[] toClassArray, boolean autoboxing) {
        // The lengths must agree, with null treated like an empty array: null against an empty
        // array passes, but null against a non-empty array fails.
        if ((classArray != null || toClassArray == null || toClassArray.length <= 0) && (toClassArray != null || classArray == null || classArray.length <= 0) && (classArray == null || toClassArray == null || classArray.length == toClassArray.length)) {
            if (classArray == null) {
                classArray = ArgUtils.EMPTY_CLASS_ARRAY;
            }

            if (toClassArray == null) {
                toClassArray = ArgUtils.EMPTY_CLASS_ARRAY;
            }

            for (int i = 0; i < classArray.length; ++i) {
                if (!isAssignable(classArray[i], toClassArray[i], autoboxing)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
