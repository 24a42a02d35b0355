/*
 * Parses JVM-style type descriptors into GenericTypeMetaData trees, and turns objects into Java
 * serialization bytes or Base64 text and back. getGenericType hands the char array to the
 * recursive getTypeMetaData. The calls share a mutable start cursor and an inclusive end bound
 * through ByRef, so each nested call leaves start just past what it consumed. Primitive letters
 * map to shared constants, '[' wraps the element type and 'T' yields a type variable. Any other
 * leading char starts a class name that ends at ';' or '<', and extractGenericArguments parses
 * what follows a '<'. The serialization methods do not use the parser.
 */
package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.ByRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SerializationUtil {

    /**
     * Resolution goes through the metadata, so a class that cannot be loaded surfaces as the
     * declared ClassNotFoundException.
     */
    public static Class<?> getClass(String typeSignature)
            throws ClassNotFoundException {
        GenericTypeMetaData generic = getGenericType(typeSignature);

        return generic.getRuntimeClass();
    }

    public static GenericTypeMetaData getGenericType(String typeSignature) {
        // The end bound is inclusive, the last index of the string, and every scan below uses i <=
        // end.
        return getTypeMetaData(typeSignature.toCharArray(), ByRef.newRef(0),
                ByRef.newRef(typeSignature.length() - 1));
    }

    private static GenericTypeMetaData getTypeMetaData(char[] typeSignature,
            ByRef<Integer> start, ByRef<Integer> end) {
        // An empty signature has no index 0, so this read throws ArrayIndexOutOfBoundsException.
        switch (typeSignature[start.value]) {
            case 'Z':
                return GenericTypeMetaData.BOOLEAN;
            case 'C':
                return GenericTypeMetaData.CHARACTER;
            case 'B':
                return GenericTypeMetaData.BYTE;
            case 'S':
                return GenericTypeMetaData.SHORT;
            case 'I':
                return GenericTypeMetaData.INTEGER;
            case 'F':
                return GenericTypeMetaData.FLOAT;
            case 'J':
                return GenericTypeMetaData.LONG;
            case 'D':
                return GenericTypeMetaData.DOUBLE;
            case 'V':
                return GenericTypeMetaData.VOID;
            // A type variable such as "TE;" yields "<T>" wrapping "E", with start moved one past the ';'.
            case 'T':
                start.value++;
                // If no ';' follows the variable name, endIndx is -1, the count below is negative
                // and the String constructor throws.
                int endIndx = findSignatureEnd(typeSignature, start.value,
                        end.value);
                String typeParameter = new String(typeSignature, start.value,
                        endIndx - start.value);
                start.value = endIndx + 1;
                return new GenericTypeMetaData("<T>",
                        new GenericTypeMetaData(typeParameter));

            case '[':
                // Only one char is consumed before recursing, so "[I" becomes "[" wrapping INTEGER
                // and "[[I" nests twice.
                start.value++;
                return new GenericTypeMetaData("[", getTypeMetaData(
                        typeSignature, start, end));
            default:
                boolean generic = false;
                // The leading char, usually 'L', is skipped. For
                // "Ljava/util/List<Ljava/lang/String;>;" start becomes 1 and '<' is found at 15.
                // No ';' lies between 1 and 15, so generic is true, the name is "java.util.List"
                // and start moves to 16.
                start.value++;
                int startIdx = findGenericTypeStart(typeSignature, start.value,
                        end.value);
                if (startIdx != -1) {
                    // A ';' before the '<' means the '<' belongs to a later part of the string, so
                    // the class ends at that ';' and is not generic.
                    int idx = findSignatureEnd(typeSignature, start.value,
                            startIdx);

                    if (idx != -1) {
                        startIdx = idx;
                    } else {
                        generic = true;
                    }
                } else {
                    // Without any '<', "Ljava/lang/String;" ends at index 17, giving
                    // "java.lang.String" with start left at 18.
                    startIdx = findSignatureEnd(typeSignature, start.value,
                            end.value);
                }

                String className = new String(typeSignature, start.value,
                        startIdx - start.value).replace('/', '.');

                GenericTypeMetaData type = new GenericTypeMetaData(className);
                start.value = startIdx + 1;

                if (generic) {
                    type.setGenericArguments(extractGenericArguments(
                            typeSignature, start, end));
                }

                return type;
        }
    }

    private static int findSignatureEnd(char[] typeSignature, int start,
            int end) {
        int i = start;
        while (i <= end) {
            if (typeSignature[i] == ';') {
                return i;
            }

            i++;
        }

        return -1;
    }

    private static int findGenericTypeStart(char[] typeSignature, int start,
            int end) {
        int i = start;
        while (i <= end) {
            if (typeSignature[i] == '<') {
                return i;
            }

            i++;
        }

        return -1;
    }

    private static int findGenericTypeEnd(char[] typeSignature, int start,
            int end) {
        int i = end;
        while (i >= start) {
            if (typeSignature[i] == '>') {
                return i;
            }

            i--;
        }

        return -1;
    }

    private static List<GenericTypeMetaData> extractGenericArguments(
            char[] typeSignature, ByRef<Integer> start, ByRef<Integer> end) {
        // end is narrowed to the last '>' at or before the current bound. In the List example it
        // moves from 35 to 34. The String argument then leaves start at 34, end drops to 33 and
        // the loop stops.
        end.value = findGenericTypeEnd(typeSignature, start.value, end.value);

        List<GenericTypeMetaData> genericArguments = new ArrayList<GenericTypeMetaData>(
                2);

        // The do-while always parses at least one argument. end is decremented after each
        // argument, and the loop stops once start is no longer below end.
        do {
            genericArguments.add(getTypeMetaData(typeSignature, start, end));
            end.value--;
        } while (start.value < end.value);

        return genericArguments;
    }

    public static <T> String serializeToString(T obj) throws IOException {
        return Base64.encodeBytes(serialize(obj));
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserializeFromString(String base64Buffer)
            throws IOException, ClassNotFoundException {
        return (T) deserialize(Base64.decode(base64Buffer));
    }

    /**
     * obj must be Serializable, or writeObject throws NotSerializableException, which is an
     * IOException.
     */
    public static <T> byte[] serialize(T obj) throws IOException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(ba);

        out.writeObject(obj);
        // Closing flushes the object stream's internal buffer into ba; reading toByteArray before
        // that could miss trailing data.
        out.close();
        return ba.toByteArray();
    }

    /**
     * The cast is unchecked, so a wrong type shows up as a ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] buffer) throws IOException,
            ClassNotFoundException {
        ByteArrayInputStream ba = new ByteArrayInputStream(buffer);
        ObjectInputStream in = new ObjectInputStream(ba);

        T obj = (T) in.readObject();
        in.close();
        return obj;
    }

}
