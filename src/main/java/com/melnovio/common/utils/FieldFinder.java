/*
 * Finds fields declared directly on a class whose type exactly equals a target type, and makes
 * each match accessible for reflective reads and writes. Inherited fields are not searched. Any
 * Throwable during the scan is printed and swallowed, so callers get a partial or empty list, or
 * null, rather than an exception.
 */
package com.melnovio.common.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FieldFinder {
    public static List<Field> getFieldsOfType(Class<?> inputClass, Class<?> targetType) {
        List<Field> fields = new ArrayList<Field>();
        try {
            Field[] allFields = inputClass.getDeclaredFields();
            for (Field field : allFields) {
                // Identity comparison means subclasses, interfaces and boxed or primitive
                // counterparts do not match: an int field is not found when Integer.class is the
                // target.
                if (field.getType() == targetType) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fields;
    }

    public static List<Field> getAccessibleFieldsOfType(Class<?> inputClass, Class<?> targetType) {
        List<Field> fields = new ArrayList<Field>();
        try {
            Field[] allFields = inputClass.getDeclaredFields();
            for (Field field : allFields) {
                if (field.getType() == targetType) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fields;
    }

    public static Field getFirstFieldOfType(Class<?> inputClass, Class<?> targetType) {
        try {
            Field[] allFields = inputClass.getDeclaredFields();
            for (Field field : allFields) {
                if (field.getType() == targetType) {
                    field.setAccessible(true);
                    return field;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }


}
