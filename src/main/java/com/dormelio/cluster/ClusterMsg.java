package com.dormelio.cluster;

import com.hazelcast.core.IQueue;
import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A ClusterMsg is the base class for all cluster messages. A ClusterMsg is
 * simply a dictionary that contains a set of named fields.  Each field contains
 * a value of a known data type and may optionally contain either a single value
 * or an array of values.  All elements in a field are of the same data type.
 *
 * The field names are shorts and thus limited to the range -32k to +32k.  The
 * field names are inherent in the subclass code to save bandwidth by removing
 * the need to send field names with the data.  Thus, subclasses need to define
 * symbolic names for their field ID's.  Negative field ID's are reserved by
 * this base class.
 *
 * Fields have a data "type" described by the byte constants CLUSTER_FIELD_*.
 * Each field instance defines its type.
 *
 * Comparison by equals() and hashCode() compare the field values.
 *
 * Subclasses should have a non-parametrized public constructor that simply
 * calls the protected parametrized constructor passing in the parameters they
 * want.  So,
 *
 *     public FooMsg() { super(); }
 *
 *     protected FooMsg(String name, long id) {
 *         super((short) 1);
 *         setName(name);
 *         setID(id);
 *     }
 *
 *     public String getName() { return getFieldAsString((short) 10); }
 *     private void setName(String s) { setField((short) 10, s); }
 *
 *     public long getID() { return getFieldAsLong((short) 11); }
 *     private void setID(long id) { setField((short) 11, id); }
 *
 * Subclasses should also override toString() to make logged messages more
 * readable.
 */
public class ClusterMsg implements DataSerializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Version 1 messages hold scalar string, long and boolean fields.
    */
    public static final byte CLUSTER_MSG_V1 = 1;

    /**
     * Version 2 messages extend version 1 with the following capabilities,
     *     - arrays of strings
     *     - arrays of longs and booleans
     *     - composite messages and arrays of composite messages
     */
    public static final byte CLUSTER_MSG_V2 = 2;

    /**
     * This is the message version supported by this implementation.
     */
    public static final byte CLUSTER_MSG_VERSION = CLUSTER_MSG_V2;

    /**
     * This is the field type of string fields.
     */
    public static final byte CLUSTER_FIELD_STRING  = 0x01;

    /**
     * This is the field type of boolean fields.
     */
    public static final byte CLUSTER_FIELD_BOOL    = 0x02;

    /**
     * This is the field type of long fields.
     */
    public static final byte CLUSTER_FIELD_LONG    = 0x03;

    /**
     * This is the field type of int fields (coerced to long fields).
     */
    public static final byte CLUSTER_FIELD_INT     = 0x04;

    /**
     * This is the field type of short fields (coerced to long fields).
     */
    public static final byte CLUSTER_FIELD_SHORT   = 0x05;

    /**
     * This is the field type of byte fields (coerced to long fields).
     */
    public static final byte CLUSTER_FIELD_BYTE    = 0x06;

    /**
     * This is the field type of composite Message fields.
     */
    public static final byte CLUSTER_FIELD_MSG     = 0x07;

    /**
     * This is the field type of array fields.  The array flag code (0x08) is
     * followed by the array length and the type of the elements.
     *
     * The maximum array size is 2^31-1 elements, or ~2 billion.
     */
    public static final byte CLUSTER_FIELD_ARRAY   = 0x08;

    /**
     * This is the field ID used to store the message's return queue.
     */
    private static final short RETURN_QUEUE = -1;

    /**
     * This is the field ID used to store the requestID.
     */
    private static final short REQUEST_ID = -2;

    /**
     * This structure is the beating heart of the ClusterMsg serializer.
     * All message data is store as a set of name-value pairs where the value
     * fields are subclasses of the abstract Field class.
     */
    private Map<Short,Field> fields = new TreeMap<Short,Field>();

    /**
     * The application-defined message version; negative for instances that
     * are created only to read a message from the wire.
     */
    private short amVer = -1;

    /**
     * This is the implementation version required to process the content of
     * the message.
     */
    private short cmVer = CLUSTER_MSG_V1;

    /**
     * The return queue name read from the wire.  If this is non-null it is
     * returned by getReturnQueue().  Otherwise, the RETURN_QUEUE field is
     * used if it exists.
     */
    private String returnQueue = null;

    //----------------
    // Field classes
    //----------------

    /**
     * This class and its subclasses represent the values of the fields in
     * the ClusterMsg dictionary and provide operations on the value data.
    */
    private static abstract class Field
    {
        /**
         * This factory method returns a field whose type is appropriate for
         * the specified value.  For arrays of Strings or ClusterMsgs, only the
         * array object is considered.  For scalar fields, the value is a
         * String, a ClusterMsg, an Integer, a Long, a Short, a Byte, or a
         * Boolean.  No constraints are applied to values other than strings,
         * but message values are copied for protection.
         *
         * @param val - the field value:
         *      Supported values are,
         *          - a String
         *          - a String[]  (if null elements exist, an IAX will be thrown)
         *          - a ClusterMsg
         *          - a ClusterMsg[]
         *          - an int
         *          - a Boolean
         *          - a boolean[]
         *          - a Long
         *          - a long[]
         *          - a Short
         *          - a Byte
         *
         * @return the field
         */
        static Field getField(Object val)
        {
            // Null is rejected before the instanceof chain, so no Field is ever built around null
            // by this factory.
            if (val == null) {
                throw new IllegalArgumentException("Null field values are " +
                                                   "not supported.");
            }

            if (val instanceof String) {
                return new StringField((String)val);
            }

            if (val instanceof String[]) {
                return new StringArrayField((String[])val);
            }

            if (val instanceof ClusterMsg) {
                return new MsgField((ClusterMsg)val);
            }

            if (val instanceof ClusterMsg[]) {
                return new MsgArrayField((ClusterMsg[])val);
            }

            if (val instanceof Boolean) {
                return new BooleanField((Boolean) val);
            }

            if (val instanceof boolean[]) {
                return new BooleanArrayField ((boolean[]) val);
            }

            // Everything else is a long coerced field.

            if (val instanceof Byte) {
                // Byte, Short and Integer widen to long and read back only through the long
                // getters. The wire width depends on the value, not the boxed type, so Integer 5
                // goes out as one byte.
                return new LongField(((Byte) val).byteValue());
            }

            if (val instanceof Short) {
                return new LongField(((Short) val).shortValue());
            }

            if (val instanceof Integer) {
                return new LongField(((Integer) val).intValue());
            }

            if (val instanceof Long) {
                return new LongField(((Long) val).longValue());
            }

            // Only long[] is accepted among numeric arrays. int[], short[] and byte[] fall through
            // to the exception below.
            if (val instanceof long[]) {
                return new LongArrayField((long[]) val);
            }

            throw new IllegalArgumentException("Unsupported ClusterMsg " +
                                               "field data type " +
                                               val.getClass().getName());
        }

        /**
         * This method creates a new field instance from the stream.  The
         * inverse of writeData().
         *
         * @param in - the input stream
         *
         * @return the field
         *
         * @throws IOException - on any stream or format error
         */
        static Field getField(DataInput in) throws IOException
        {
            // A field on the wire starts with a type byte. For arrays that byte is 0x08, followed
            // by an int length and the element type.
            byte type = in.readByte();

            // Test for array field.

            if (type == CLUSTER_FIELD_ARRAY) {
                // A negative length is rejected before the element type or any element is read.
                int len = in.readInt();
                if (len < 0) {
                    throw new IOException("Invalid array length - " + len);
                }
                type = in.readByte();

                switch (type) {
                case CLUSTER_FIELD_STRING:
                    return new StringArrayField(len, in);

                case CLUSTER_FIELD_BOOL:
                    return new BooleanArrayField(len, in);

                case CLUSTER_FIELD_BYTE:
                case CLUSTER_FIELD_SHORT:
                case CLUSTER_FIELD_INT:
                case CLUSTER_FIELD_LONG:
                    return new LongArrayField(len, type, in);

                case CLUSTER_FIELD_MSG:
                    return new MsgArrayField(len, in);

                // An element type of CLUSTER_FIELD_ARRAY also ends up here, so arrays of arrays
                // cannot be read.
                default:
                    throw new IOException("Unknown field type - " + type);
                }
            }

            // We have a special case for long fields since they may be coerced
            // to the minimal storage based on the value.

            switch (type) {
            // The scalar value follows its type byte directly.
            case CLUSTER_FIELD_STRING:
                return new StringField(in.readUTF());

            case CLUSTER_FIELD_BOOL:
                return new BooleanField(in.readBoolean());

            case CLUSTER_FIELD_LONG:
                return new LongField(in.readLong());

            // The rest of the numeric field types are coerced to long.

            case CLUSTER_FIELD_INT:
                // INT, SHORT and BYTE values all come back as LongField. A reader gets them with
                // getFieldAsLong whatever width they were sent at.
                return new LongField(in.readInt());

            case CLUSTER_FIELD_SHORT:
                return new LongField(in.readShort());

            case CLUSTER_FIELD_BYTE:
                return new LongField(in.readByte());

            // A nested message is its class name in UTF, then its own header and fields.
            case CLUSTER_FIELD_MSG:
                return new MsgField(in);

            default:
                throw new IOException("Unknown field type - " + type);
            }
        }


        /**
         * This method returns the field type.
         *
         * @return the field type
         */
        public abstract byte getType();

        /**
         * This is the lowest implementation version that can read this field. Scalars need V1;
         * nested messages and arrays need V2.
         */
        public abstract byte getVersion();

        /**
         * This method writes the field to the specified stream.
         *
         * @param out - the output stream
         *
         * @throws IOException - on any write error
         */
        public abstract void writeData(DataOutput out) throws IOException;

        /**
         * This utility method returns the smallest numeric type, no smaller
         * than the given type, that can hold the value.  It is used by
         * LongFields to minimize storage on the wire.
         *
         * @param type - a desired type
         *
         * @param val - the value in question
         *
         * @return the minimal type
         */
        protected byte getOptimalNumericType(byte type, long val)
        {
            // The missing breaks are deliberate. Each case widens the type if the value doesn't
            // fit, then falls into the next wider check, so the result is never narrower than the
            // type passed in. For example, 300 starting at BYTE is too big for a byte, becomes
            // SHORT, and fits a short, so it stays SHORT. 70000 goes on from SHORT to INT.
            switch (type) {
            case CLUSTER_FIELD_BYTE:
                if (val < Byte.MIN_VALUE || val > Byte.MAX_VALUE) {
                    type = CLUSTER_FIELD_SHORT;
                }

            case CLUSTER_FIELD_SHORT:
                if (val < Short.MIN_VALUE || val > Short.MAX_VALUE) {
                    type = CLUSTER_FIELD_INT;
                }

            case CLUSTER_FIELD_INT:
                if (val < Integer.MIN_VALUE || val > Integer.MAX_VALUE) {
                    type = CLUSTER_FIELD_LONG;
                }
            }

            // A LONG argument matches no case and comes back unchanged, because nothing is wider.
            return type;
        }


        /**
         * This member writes the value as the specified numeric type.
         *
         * @param out - the output stream
         *
         * @param type - the desired write type
         *
         * @param val - the value to be written
         *
         * @throws IOException - on any write error
         */
        protected void writeNumericValue(DataOutput out, byte type, long val)
            throws IOException
        {
            // A type outside the four numeric codes writes nothing. Callers pass a width obtained
            // from getType().
            switch (type) {
            case CLUSTER_FIELD_LONG:
                out.writeLong(val);
                break;

            case CLUSTER_FIELD_INT:
                out.writeInt((int) val);
                break;

            case CLUSTER_FIELD_SHORT:
                out.writeShort((short) val);
                break;

            case CLUSTER_FIELD_BYTE:
                out.writeByte((byte) val);
                break;
            }
        }
    }

    /**
     * This class adds access methods to scalar fields.
     */
    private static abstract class ScalarField extends Field
    {
        /**
         * A scalar is written as its type byte followed by its value. getType() must run before
         * writeValue(). LongField works out and caches its wire width inside getType(), and its
         * writeValue() reads that cached width. If the order were swapped, writeNumericValue would
         * get -1, match no case and write no value bytes.
         */
        public void writeData(DataOutput out) throws IOException
        {
            out.writeByte(getType());
            writeValue(out);
        }


        /**
         * These defaults make a getter of the wrong type fail with ClassCastException. The getters
         * with a default value catch only IllegalArgumentException, so this exception passes
         * through them.
         */
        public long longValue()
        {
            throw new ClassCastException();
        }

        public String stringValue()
        {
            throw new ClassCastException();
        }


        public boolean booleanValue()
        {
            throw new ClassCastException();
        }

        @SuppressWarnings("unchecked")
        public <T extends ClusterMsg> T msgValue(Class<T> type)
        {
            throw new ClassCastException();
        }


        /**
         * Scalar fields can be read by V1 implementations.
         */
        public byte getVersion()
        {
            return CLUSTER_MSG_V1;
        }


        public abstract void writeValue(DataOutput out) throws IOException;

        public String toString()
        {
            return stringValue();
        }
    }


    /**
     * This class adds access methods to array fields.
     */
    private static abstract class VectorField extends Field
    {
        /**
         * The array layout is the 0x08 marker, an int length, one element type byte, then the bare
         * elements. getType() is called before any writeValue(), so LongArrayField's width is
         * cached by the time the elements are written.
         */
        public void writeData(DataOutput out) throws IOException
        {
            int len = length();
            out.writeByte(CLUSTER_FIELD_ARRAY);
            out.writeInt(len);
            out.writeByte(getType());
            for (int i = 0; i < len; i++) {
                writeValue(out, i);
            }
        }


        /**
         * This method returns the size of the vector field.
         *
         * @return the field size
         */
        public abstract int length();


        public long[] longValues()
        {
            throw new ClassCastException();
        }

        /**
         * An element getter of the wrong type throws ArrayIndexOutOfBoundsException, not
         * ClassCastException, whatever idx is.
         */
        public long longValueAt(int idx)
        {
            throw new ArrayIndexOutOfBoundsException();
        }


        public String[] stringValues()
        {
            throw new ClassCastException();
        }

        public String stringValueAt(int idx)
        {
            throw new ArrayIndexOutOfBoundsException();
        }


        public boolean[] booleanValues()
        {
            throw new ClassCastException();
        }

        public boolean booleanValueAt(int idx)
        {
            throw new ArrayIndexOutOfBoundsException();
        }


        public <T extends ClusterMsg> List<T> msgValues(Class<T> type)
        {
            throw new ClassCastException();
        }

        public <T extends ClusterMsg> T msgValueAt(Class<T> type, int idx)
        {
            throw new ArrayIndexOutOfBoundsException();
        }


        /**
         * Any array field requires a V2 reader.
         */
        public byte getVersion()
        {
            return CLUSTER_MSG_V2;
        }


        /**
         * This method writes the element to the specified stream.
         *
         * @param out - the output stream
         *
         * @param idx - the index of the elementd
         *
         * @throws IOException - on ant write error
         */
        public abstract void writeValue(DataOutput out, int idx)
            throws IOException;


        /**
         * Every array subclass overrides stringValueAt(), so this works for all of them.
         */
        public String toString()
        {
            StringBuilder bld = new StringBuilder("[");
            int len = length();
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    bld.append(',');
                }
                bld.append(stringValueAt(i));
            }
            bld.append(']');
            return bld.toString();
        }
    }

    private static class StringField extends ScalarField
    {
        String value;

        public StringField(String val)
        {
            value = val;
        }


        public String stringValue()
        {
            return value;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_STRING;
        }


        /**
         * writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
         */
        public void writeValue(DataOutput out) throws IOException
        {
            out.writeUTF(value);
        }


        /**
         * A failed cast means the other object is not a StringField, so matching text in a field
         * of a different type does not count as equal.
         */
        public boolean equals (Object o)
        {
            try {
                StringField other = (StringField) o;
                return value.equals(other.value);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return value.hashCode();
        }
    }


    /**
     * Arrays of strings are copied on construction and on data access.
     * No nulls are allowed, but empty strings are allowed.
     */
    private static class StringArrayField extends VectorField
    {
        String[] vector;

        /**
         * Each element is checked for null, so the IllegalArgumentException comes before the field
         * can be stored. The stored array is independent of the caller's array.
         */
        public StringArrayField(String[] val)
        {
            vector = new String[val.length];
            for (int i = 0; i < val.length; i++) {
                if (val[i] == null) {
                    throw new IllegalArgumentException("Null values not " +
                                                       "allowed in string " +
                                                       "array fields.");
                }
                vector[i] = val[i];
            }
            System.arraycopy(val, 0, vector, 0, val.length);
        }


        public StringArrayField(int len, DataInput in) throws IOException
        {
            // The list grows as elements are actually read. A corrupt large length therefore ends
            // in an EOFException from the stream rather than allocating len slots up front.
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
                values.add(in.readUTF());
            }
            vector = values.toArray(new String[values.size()]);
        }


        public int length()
        {
            return vector.length;
        }


        public String stringValueAt(int idx)
        {
            return vector[idx];
        }


        /**
         * A copy is returned so callers cannot change the stored array.
         */
        public String[] stringValues()
        {
            String[] copy = new String[vector.length];
            System.arraycopy(vector, 0, copy, 0, vector.length);
            return copy;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_STRING;
        }


        public void writeValue(DataOutput out, int idx) throws IOException
        {
            out.writeUTF(vector[idx]);
        }


        public boolean equals (Object o)
        {
            try {
                StringArrayField other = (StringArrayField) o;
                return Arrays.equals(vector, other.vector);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Arrays.hashCode(vector);
        }
    }


    private static class LongField extends ScalarField
    {
        private long value;
        /**
         * -1 means the wire width has not been computed yet.
         */
        private byte type = -1;

        public LongField(long val)
        {
            value = val;
        }


        public String stringValue()
        {
            return Long.toString(value);
        }


        public long longValue()
        {
            return value;
        }


        /**
         * The width is computed once, from BYTE upward, and then cached. For example, 5 goes out
         * as a byte, 300 and -129 as shorts, and 2^31 as a long. A LongField read from the wire
         * also starts at -1 here, so sending it again recomputes the smallest width for the same
         * value.
         */
        public byte getType()
        {
            if (type < 0) {
                type = CLUSTER_FIELD_BYTE;
                type = getOptimalNumericType(type, value);
            }

            return type;
        }


        /**
         * This uses the width cached by getType(), which ScalarField.writeData calls first.
         */
        public void writeValue(DataOutput out) throws IOException
        {
            writeNumericValue(out, type, value);
        }


        /**
         * Only the value is compared, not the cached width. A field read at INT width equals a
         * local one holding the same value.
         */
        public boolean equals (Object o)
        {
            try {
                LongField other = (LongField) o;
                return value == other.value;
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Long.valueOf(value).hashCode();
        }
    }


    private static class LongArrayField extends VectorField
    {
        private long[] vector;
        /**
         * -1 until getType() computes it, unless the stream constructor sets it from the wire.
         */
        private byte type = -1;

        public LongArrayField(long[] val)
        {
            vector = new long[val.length];
            System.arraycopy(val, 0, vector, 0, val.length);
        }


        public LongArrayField(int len, byte type, DataInput in)
            throws IOException
        {
            // The wire width is kept, so re-sending this field uses the width it arrived with
            // instead of recomputing it.
            this.type = type;
            List<Long> values = new ArrayList<Long>();
            for (int i= 0; i < len; i++) {
                switch (type) {
                case CLUSTER_FIELD_LONG:
                    values.add(in.readLong());
                    break;

                case CLUSTER_FIELD_INT:
                    values.add((long) in.readInt());
                    break;

                case CLUSTER_FIELD_SHORT:
                    values.add((long) in.readShort());
                    break;

                case CLUSTER_FIELD_BYTE:
                    values.add((long) in.readByte());
                    break;

                default:
                    // getField only sends the four numeric types here, so this branch is not
                    // reached through it.
                    throw new IllegalArgumentException("Invalid type in " +
                                                       "LongField " +
                                                       "constructor: " +
                                                       type);
                }
            }
            vector = new long[values.size()];
            for (int i = 0; i < vector.length; i++) {
                vector[i] = values.get(i);
            }
        }


        public int length()
        {
            return vector != null ? vector.length : -1;
        }


        public String stringValueAt(int idx)
        {
            return Long.toString(vector[idx]);
        }


        public long longValueAt(int idx)
        {
            return vector[idx];
        }


        /**
         * A copy is returned so callers cannot change the stored array.
         */
        public long[] longValues()
        {
            long[] copy = new long[vector.length];
            System.arraycopy(vector, 0, copy, 0, vector.length);
            return copy;
        }


        public byte getType()
        {
            // The array gets one width for all elements: the widest any element needs. The loop
            // stops early at LONG because nothing can widen further. An empty array stays BYTE.
            // For example, {1, 200, 70000} goes BYTE, SHORT, INT and is written as 0x08, int 3,
            // 0x04, then three 4-byte ints, 18 bytes in all.
            if (type < 0) {
                type = CLUSTER_FIELD_BYTE;
                for (long l : vector) {
                    type = getOptimalNumericType(type, l);
                    if (type == CLUSTER_FIELD_LONG) {
                        break;
                    }
                }
            }

            return type;
        }


        public void writeValue(DataOutput out, int idx) throws IOException
        {
            // This relies on the width cached by getType(), which VectorField.writeData calls
            // before writing the elements.
            writeNumericValue(out, type, vector[idx]);
        }


        public boolean equals(Object o)
        {
            try {
                LongArrayField other = (LongArrayField) o;
                return Arrays.equals(vector, other.vector);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Arrays.hashCode(vector);
        }
    }


    private static class BooleanField extends ScalarField
    {
        private boolean value;

        public BooleanField(boolean val)
        {
            value = val;
        }


        public String stringValue()
        {
            return value ? "true" : "false";
        }


        public boolean booleanValue()
        {
            return value;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_BOOL;
        }


        public void writeValue(DataOutput out) throws IOException
        {
            out.writeBoolean(value);
        }


        public boolean equals(Object o)
        {
            try {
                BooleanField other = (BooleanField) o;
                return value == other.value;
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Boolean.valueOf(value).hashCode();
        }
    }


    private static class BooleanArrayField extends VectorField
    {
        private boolean[] vector;

        public BooleanArrayField(boolean[] val)
        {
            vector = new boolean[val.length];
            System.arraycopy(val, 0, vector, 0, val.length);
        }


        public BooleanArrayField(int len, DataInput in) throws IOException
        {
            List<Boolean> values = new ArrayList<Boolean>();
            for (int i = 0; i < len; i++) {
                values.add(in.readBoolean());
            }
            vector = new boolean[values.size()];
            for (int i = 0; i < vector.length; i++) {
                vector[i] = values.get(i);
            }
        }


        public int length()
        {
            return vector != null ? vector.length : -1;
        }


        public String stringValueAt(int idx)
        {
            return vector[idx] ? "true" : "false";
        }


        public boolean booleanValueAt(int idx)
        {
            return vector[idx];
        }


        public boolean[] booleanValues()
        {
            boolean[] copy = new boolean[vector.length];
            System.arraycopy(vector, 0, copy, 0, vector.length);
            return copy;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_BOOL;
        }


        public void writeValue(DataOutput out, int idx) throws IOException
        {
            out.writeBoolean(vector[idx]);
        }


        public boolean equals(Object o)
        {
            try {
                BooleanArrayField other = (BooleanArrayField) o;
                return Arrays.equals(vector, other.vector);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Arrays.hashCode(vector);
        }
    }


    private static class MsgField extends ScalarField
    {
        private ClusterMsg value;

        public MsgField(ClusterMsg val)
        {
            if (val == null) {
                throw new IllegalArgumentException("Null message values not " +
                                                   "allowed in fields.");
            }

            // The clone gives the field its own field map, so later setField calls on the caller's
            // message don't show up here.
            value = (ClusterMsg) val.clone();
        }


        public MsgField(DataInput in) throws IOException
        {
            value = ClusterMsg.read(in);
        }


        public String stringValue()
        {
            return value.toString();
        }


        /**
         * The type argument is not checked against the stored message. The cast is unchecked, so a
         * mismatch surfaces as ClassCastException where the caller uses the result. This returns
         * a copy, so the stored message, shared with clones, is never changed.
         */
        public <T extends ClusterMsg> T msgValue(Class<T> type)
        {
            @SuppressWarnings("unchecked")
            T msg = (T) value.clone();
            return msg;
        }


        /**
         * A composite message needs a V2 reader.
         */
        public byte getVersion()
        {
            return CLUSTER_MSG_V2;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_MSG;
        }


        public void writeValue(DataOutput out) throws IOException
        {
            // The class name goes first so read() on the receiver can create the same subclass.
            // That class must be loadable there.
            out.writeUTF(value.getClass().getName());
            value.writeData(out);
        }


        public boolean equals(Object o)
        {
            try {
                MsgField other = (MsgField) o;
                return value.equals(other.value);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return value.hashCode();
        }
    }


    private static class MsgArrayField extends VectorField
    {
        private ClusterMsg[] vector;

        public MsgArrayField(ClusterMsg[] val)
        {
            vector = new ClusterMsg[val.length];
            for (int i = 0; i < val.length; i++) {
                if (val[i] == null) {
                    throw new IllegalArgumentException("Null messages not " +
                                                       "allowed in message " +
                                                       "array fields.");
                }
                // Each element is cloned, giving it its own field map apart from the caller's
                // instance.
                vector[i] = (ClusterMsg) (val[i].clone());
            }
        }


        public MsgArrayField(int len, DataInput in) throws IOException
        {
            List<ClusterMsg> values = new ArrayList<ClusterMsg>();
            for (int i = 0; i < len; i++) {
                values.add(ClusterMsg.read(in));
            }
            vector = values.toArray(new ClusterMsg[values.size()]);
        }


        public int length()
        {
            return vector.length;
        }


        public String stringValueAt(int idx)
        {
            return vector[idx].toString();
        }


        public <T extends ClusterMsg> T msgValueAt(Class<T> type, int idx)
        {
            @SuppressWarnings("unchecked")
            T msg = (T) vector[idx].clone();
            return msg;
        }


        /**
         * The list is new, and it holds copies of the stored messages.
         */
        public <T extends ClusterMsg> List<T> msgValues(Class<T> type)
        {
            List<T> copy = new ArrayList<T>(vector.length);

            for (ClusterMsg m : vector) {
                @SuppressWarnings("unchecked")
                T msg = (T) m.clone();
                copy.add(msg);
            }

            return copy;
        }


        public byte getType()
        {
            return CLUSTER_FIELD_MSG;
        }


        public void writeValue(DataOutput out, int idx) throws IOException
        {
            out.writeUTF(vector[idx].getClass().getName());
            vector[idx].writeData(out);
        }


        public boolean equals(Object o)
        {
            try {
                MsgArrayField other = (MsgArrayField) o;
                // Arrays.equals compares elements with ClusterMsg.equals.
                return Arrays.equals(vector, other.vector);
            } catch (ClassCastException ccx) {
                return false;
            }
        }


        public int hashCode()
        {
            return Arrays.hashCode(vector);
        }
    }


    //----------------------
    // Constructor Methods
    //----------------------

    /**
     * Create a new ClusterMsg instance used only to read in the fields,
     * version, and return queue from across the wire.
     */
    public ClusterMsg()
    {
        // -1 marks an instance that only receives data. isValid() stays false until readData()
        // supplies a version.
        amVer = -1;
    }

    /**
     * Create a new ClusterMsg instance.  Optional name:value parameters are
     * added to the dictionary.  Thus, there must be an even number of
     * parameters and allowed types are defined by Field.getField().
     *
     * @param msgver - the message version (client defined)
     *
     * @param args - optional key-value pairs
     *      The key element must be a Short type and all field names must be
     *      greater than zero. Non-positive field IDs throw an IAX.
     *
     * @throws IllegalArgumentException - if key is not a Short, field ID is
     *      not positive, or a value is an unsupported type
     */
    protected ClusterMsg(short msgver, Object... args)
    {
        // A zero or negative msgver also makes isValid() false.
        amVer = msgver;
        setArgPairs(args);
    }

    /**
     * This method sets the fields in the message, if any.  Each field becomes
     * a new key-value pair where the key and the value are transformed into
     * Field objects.
     *
     * @param args - optional key-value pairs
     *      The key element must be a Short type and all field names must be
     *      greater than zero. Non-positive field IDs throw an IAX.
     *
     * @throws IllegalArgumentException - if key is not a Short, field ID is
     *      not positive, or a value is an unsupported type
     */
    protected void setArgPairs(Object... args)
    {
        // key == null means the next argument is a field ID. A trailing ID with no value after it
        // is dropped without error. Zero is rejected along with negatives.
        Short key = null;
        for (Object arg : args) {
            if (key == null) {
                // The next arg should be a field ID.
                try {
                    // Only a Short is accepted. An unsuffixed int literal autoboxes to Integer and
                    // ends in the catch below, so callers write (short) 10.
                    key = (Short) arg;
                    if (key.shortValue() <= 0) {
                        throw new IllegalArgumentException("Negative field " +
                                                           "IDs are not " +
                                                           "allowed - " +
                                                           key);
                    }

                } catch (ClassCastException ccx) {
                    throw new IllegalArgumentException("Expected field id, " +
                                                       "got " +
                                                       arg.getClass().getName(),
                                                       ccx);
                }
            } else {
                Field f = Field.getField(arg);
                // A repeated ID replaces the earlier value; the last pair wins.
                this.fields.put(key, f);
                key = null;
                // cmVer is only ever raised here, never lowered.
                byte ver = f.getVersion();
                if (ver > this.cmVer) {
                    this.cmVer = ver;
                }
            }
        }
    }


    //---------------
    // Public Methods
    //---------------

    /**
     * This method returns whether the cluster msg is valid or not.  The only
     * valid instances are those created with a positive message version.
     *
     * @return the validity
     */
    public boolean isValid()
    {
        // Zero counts as invalid, as do negative versions.
        return amVer > 0;
    }


    /**
     * This method sets the version for the message.
     *
     * @param ver - the message version
     *
     * @throws IllegalStateException if the message is not valid, e.g. it
     *      was created by the no-argument constructor.
     */
    protected void setVersion(short ver)
    {
        // Only negative versions are blocked, so a message built with version 0 can still be
        // changed.
        if (amVer < 0) {
            throw new IllegalStateException("Cannot set the version on an " +
                                            "invalid message.");
        }
        amVer = ver;
    }

    /**
     * This method returns the message version actually received.
     *
     * @return the version
     */
    protected short getVersion()
    {
        return amVer;
    }

    //---------------
    // Messaging API
    //---------------

    /**
     * This method is used by clients to set the return queue, i.e. a queue
     * that the response should be sent to.
     *
     * @param queue - the client's return queue
     */
    public void setReturnQueue(IQueue<?> queue)
    {
        // This uses the reserved negative ID, which setField would reject. The receiver's readData
        // moves it out of the field map into returnQueue.
        fields.put(RETURN_QUEUE, new StringField(queue.getName()));
    }

    /**
     * This method is used by clients to set the return queue, i.e. a queue
     * that the response should be sent to.
     *
     * @param qname - the return queue name
     */
    public void setReturnQueue(String qname)
    {
        fields.put(RETURN_QUEUE, new StringField(qname));
    }

    /**
     * This method returns the return queue name specified by the client. It is
     * used during message dispatch in order to determine how to scope and
     * address a response message.
     *
     * @return the return queue name, may be null
     */
    public String getReturnQueue()
    {
        // A return queue read from the wire wins over a locally set RETURN_QUEUE field.
        if (returnQueue != null) {
            return returnQueue;
        } else {
            ScalarField rqf = (ScalarField) fields.get(RETURN_QUEUE);
            if (rqf != null) {
                return rqf.stringValue();
            } else {
                return null;
            }
        }
    }

    /**
     * This method returns whether the received message carries a return
     * queue, i.e. the sender is expecting a response.
     *
     * @return true if a response is desired
     */
    public boolean isResponseRequested()
    {
        // This is true only for a message filled by readData() that carried a return queue.
        // setReturnQueue() on a locally built message does not change the result.
        return returnQueue != null;
    }


    /**
     * This method sets the message's requestID field.  It is used by clients
     * as a message disambiguator when they expect responses.
     *
     * @param id - the unique request ID
     */
    public void setRequestID(long id)
    {
        // This uses a reserved negative ID, which the public setField overloads would reject.
        fields.put(REQUEST_ID, new LongField(id));
    }


    /**
     * This method returns the message's requestID.  If no requestID is set,
     * an IllegalArgumentException is thrown.
     *
     * @return the requestID
     */
    public long getRequestID()
    {
        // This throws IllegalArgumentException when no request ID is present, and
        // ClassCastException if the entry is an array.
        return getFieldAsLong(REQUEST_ID);
    }

    /**
     * This method return true if the field has a set requestID, or false if not
     * 
     * @return whether this message has a requestID set
     */
    public boolean hasRequestID()
    {
        return hasField(REQUEST_ID);
    }
    //----------------------------
    // Data and data type methods
    //----------------------------

    /**
     * This method tests whether the message has a field with the
     * specified fieldID.
     *
     * @param fieldID - the field identifier
     *
     * @return true if the fieldID exists in the message.
     */
    public boolean hasField(short fieldID)
    {
        return fields.containsKey(fieldID);
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a String.  If the field is not a String type, ClassCastException is
     * thrown.  If the field is undefined, an IllegalArgumentException is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return the String value
     */
    protected String getFieldAsString(short fieldID)
    {
        // Every scalar field overrides stringValue(), so long, boolean and message fields come
        // back as text here. Only an array field throws ClassCastException, from the cast in
        // getScalarField.
        return getScalarField(fieldID).stringValue();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a String.  If the field is not a String type, ClassCastException is
     * thrown.  If the field is undefined, the specified dft value is
     * returned.
     *
     * @param fieldID - the field identifier
     *
     * @param dft - the value to return if field undefined
     *
     * @return the String field (dft if undefined)
     */
    protected String getFieldAsString(short fieldID, String dft)
    {
        // Only IllegalArgumentException, meaning the field is missing, falls back to dft. A field
        // of the wrong kind still throws ClassCastException through this method.
        try {
            return getFieldAsString(fieldID);
        } catch (IllegalArgumentException iax) {
            return dft;
        }
    }

    /**
     * This method returns the element at index idx as a String.  If the field
     * is not a String[] type, a ClassCastException is thrown.  If the field
     * is undefined, an IllegalArgumentException is thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param idx - the element index
     *
     * @return the String value of the element
     *
     * @throws ArrayIndexOutOfBoundsException if idx &lt; 0 or idx &gt;= size
     */
    public String getElementAsString(short fieldID, int idx)
    {
        // Every array field overrides stringValueAt(). Long arrays give decimal text, boolean
        // arrays give "true" or "false", and message arrays give toString().
        return getVectorField(fieldID).stringValueAt(idx);
    }

    /**
     * This method returns the elements of the field identified by fieldID
     * as an array of Strings.  If the field is not a String[] type,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return a copy of the String[] value
     */
    protected String[] getFieldAsStringArray(short fieldID)
    {
        return getVectorField(fieldID).stringValues();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a long.  If the field is not a long type, ClassCastException is
     * thrown.  If the field is undefined, an IAX is thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return the long value
     */
    protected long getFieldAsLong(short fieldID)
    {
        // This works only on LongField, which also holds values given as Byte, Short or Integer.
        // Boolean and string fields throw ClassCastException.
        return getScalarField(fieldID).longValue();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a long.  If the field is not a long type, ClassCastException is
     * thrown.  If the field is undefined, dft is returned.
     *
     * @param fieldID - the field identifier
     *
     * @param dft - the value to return if field undefined
     *
     * @return the long field (dft if undefined)
     */
    public long getFieldAsLong(short fieldID, long dft)
    {
        try {
            return getFieldAsLong(fieldID);
        } catch (IllegalArgumentException iax) {
            return dft;
        }
    }

    /**
     * This method returns the element at index idx as a long.  If the field
     * is not a long[] type, a ClassCastException is thrown.  If the field
     * is undefined, an IllegalArgumentException is thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param idx - the element index
     *
     * @return the long value of the element
     *
     * @throws ArrayIndexOutOfBoundsException if idx &lt; 0 or idx &gt;= size
     */
    protected long getElementAsLong(short fieldID, int idx)
    {
        // On a string, boolean or message array this throws ArrayIndexOutOfBoundsException from
        // the VectorField default, not ClassCastException.
        return getVectorField(fieldID).longValueAt(idx);
    }

    /**
     * This method returns the elements of the field identified by fieldID
     * as an array of long.  If the field is not an array of long types,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return a copy of the long[] value
     */
    protected long[] getFieldAsLongArray(short fieldID)
    {
        return getVectorField(fieldID).longValues();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a boolean.  If the field is not a boolean type, ClassCastException is
     * thrown.  If the field is undefined, an IAX is thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return the boolean value
     */
    public boolean getFieldAsBoolean(short fieldID)
    {
        return getScalarField(fieldID).booleanValue();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a boolean.  If the field is not a boolean type, ClassCastException is
     * thrown.  If the field is undefined, dft is returned.
     *
     * @param fieldID - the field identifier
     *
     * @param dft - the value to return if field undefined
     *
     * @return the boolean field (dft if undefined)
     */
    protected boolean getFieldAsBoolean(short fieldID, boolean dft)
    {
        try {
            return getFieldAsBoolean(fieldID);
        } catch (IllegalArgumentException iax) {
            return dft;
        }
    }

    /**
     * This method returns the element at index idx as a boolean.  If the field
     * is not a boolean[] type, a ClassCastException is thrown.  If the field
     * is undefined, an IllegalArgumentException is thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param idx - the element index
     *
     * @return the boolean value of the element
     *
     * @throws ArrayIndexOutOfBoundsException if idx &lt; 0 or idx &gt;= size
     */
    protected boolean getElementAsBoolean(short fieldID, int idx)
    {
        return getVectorField(fieldID).booleanValueAt(idx);
    }

    /**
     * This method returns the elements of the field identified by fieldID
     * as an array of booleans.  If the field is not a boolean[] type,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @return a copy of the boolean[] value
     */
    protected boolean[] getFieldAsBooleanArray(short fieldID)
    {
        return getVectorField(fieldID).booleanValues();
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a ClusterMsg object of type T.  If the field is not a ClusterMsg type,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param type - a class of the message's subtype
     *
     * @return the contained message
     */
    protected <T extends ClusterMsg> T getFieldAsMsg(short fieldID,
                                                     Class<T> type)
    {
        // type is passed along but not used to check the result.
        return getScalarField(fieldID).msgValue(type);
    }

    /**
     * This method returns the value of the field identified by fieldID as
     * a ClusterMsg object of type T.  If the field is not a type, ClassCastException
     * is thrown.  If the field is undefined, dft is returned.
     *
     * @param fieldID - the field identifier
     *
     * @param type - a class that T can be cast into
     *
     * @param dft - the value to return if field undefined
     *
     * @return the message field (dft if undefined)
     */
    protected <T extends ClusterMsg> T  getFieldAsMsg(short fieldID,
                                                      Class<T> type,
                                                      T dft)
    {
        try {
            return getFieldAsMsg(fieldID, type);
        } catch (IllegalArgumentException iax) {
            return dft;
        }
    }

    /**
     * This method returns the element at index idx as a ClusterMsg of the
     * specified subtype.  If the field is not a compatible type,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param idx - the element index
     *
     * @param type - the subtype of the ClusterMsg object
     *
     * @return the included message
     *
     * @throws ArrayIndexOutOfBoundsException if idx &lt; 0 or idx &gt;= size
     */
    public <T extends ClusterMsg> T getElementAsMsg(short fieldID,
                                                    Class<T> type,
                                                    int idx)
    {
        return getVectorField(fieldID).msgValueAt(type, idx);
    }

    /**
     * This method returns the elements of the field identified by fieldID
     * as a list of T.  If the field is not an array of types,
     * ClassCastException is thrown.  If the field is undefined, an IAX is
     * thrown.
     *
     * @param fieldID - the field identifier
     *
     * @param type - ClusterMsg or a subtype of ClusterMsg
     *
     * @return a new list of the contained messages
     */
    protected <T extends ClusterMsg> List<T> getFieldAsMsgArray(short fieldID,
                                                                Class<T> type)
    {
        return getVectorField(fieldID).msgValues(type);
    }


    /**
     * This method defines a new string field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the String
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, String value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new StringField(value));
    }


    /**
     * This method defines a new string array field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the value String[]
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, String[] value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new StringArrayField(value));
        // Array and message setters force V2. Scalar setters leave cmVer alone, so replacing an
        // array field with a scalar does not lower it.
        cmVer = CLUSTER_MSG_V2;
    }

    /**
     * This method defines a new long field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the long
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, long value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new LongField(value));
    }


    /**
     * This method defines a new long array field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the value long[]
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, long[] value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new LongArrayField(value));
        cmVer = CLUSTER_MSG_V2;
    }

    /**
     * This method defines a new boolean field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the boolean
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, boolean value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new BooleanField(value));
    }


    /**
     * This method defines a new boolean array field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the value boolean[]
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, boolean[] value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new BooleanArrayField(value));
        cmVer = CLUSTER_MSG_V2;
    }


    /**
     * This method defines a composite ClusterMsg field for the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the message
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, ClusterMsg value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new MsgField(value));
        // A composite message needs a V2 reader, so the version is raised here explicitly.
        cmVer = CLUSTER_MSG_V2;
    }


    /**
     * This method defines a set of messages as an array field of the message.
     *
     * @param fieldID - the requested field ID
     *
     * @param value - the value ClusterMsg[]
     *
     * @throws IllegalArgumentException - if the field ID is not positive
     */
    protected void setField(short fieldID, ClusterMsg[] value)
    {
        if (fieldID <= 0) {
            throw new IllegalArgumentException("Invalid field ID " + fieldID);
        }
        fields.put(fieldID, new MsgArrayField(value));
        cmVer = CLUSTER_MSG_V2;
    }



    private ScalarField getScalarField(short fieldID)
    {
        Field f = fields.get(fieldID);
        if (f == null) {
            throw new IllegalArgumentException("field " + fieldID + " not " +
                                               "found");
        }

        // If the ID holds an array field, this cast throws ClassCastException.
        return (ScalarField) f;
    }


    private VectorField getVectorField(short fieldID)
    {
        Field f = fields.get(fieldID);
        if (f == null) {
            throw new IllegalArgumentException("Field " + fieldID + " not " +
                                               "found");
        }

        // If the ID holds a scalar field, this cast throws ClassCastException.
        return (VectorField) f;
    }

    //--------------------------
    // DataSerializer interface
    //--------------------------

    /**
     * This method writes the message dictionary to the specified stream.  It
     * is the responsibility of the intended recipient to maintain its message
     * dictionary consistently so that it can read the data accurately.  In
     * the case of clients sharing the same cluster instance, they should share
     * the ClusterMsg instances as well.
     *
     * @param out - the output stream
     *
     * @throws IOException - on any write error
     */
    public final void writeData(DataOutput out) throws IOException
    {
        // The header is cmVer (1 byte), amVer (2 bytes) and the field count (2 bytes). Each field
        // is then its short key followed by the Field encoding. For example, one long field
        // holding 5 takes 5 + 2 + 1 + 1 = 9 bytes.
        out.writeByte(cmVer);
        out.writeShort(amVer);

        // First the number of fields.

        out.writeShort(fields.size());

        // The TreeMap iterates keys in ascending order. So the reserved negative IDs come first,
        // and messages with equal contents write the same bytes.
        for (Map.Entry<Short,Field> entry : fields.entrySet()) {
            out.writeShort(entry.getKey());
            entry.getValue().writeData(out);
        }
    }


    /**
     * This method reads the message data from the specified stream.  It assumes
     * that the message consists of a set of Fields that it knows how to handle.
     * The format of the data is defined by the writeData() method.
     *
     * @param in - the input stream
     *
     * @throws IOException - on format or stream errors
     */
    public final void readData(DataInput in) throws IOException
    {
        // Versions newer than this implementation are rejected before anything else is read. Older
        // versions are accepted.
        cmVer = in.readByte();
        if (cmVer > CLUSTER_MSG_VERSION) {
            throw new IOException("Mismatched message versions! - got " +
                                  cmVer + ", expected " +
                                  CLUSTER_MSG_VERSION);
        }
        amVer = in.readShort();

        // The count is read as a signed short.
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            short key = in.readShort();
            Field val = Field.getField(in);
            // The return queue entry is taken out of the field map, so on a received message it
            // lives only in returnQueue. The entry must be a scalar field, otherwise the cast
            // throws ClassCastException.
            if (key == RETURN_QUEUE) {
                returnQueue = ((ScalarField)val).stringValue();
            } else {
                // Fields are added to whatever the map already holds; it is not cleared first.
                fields.put(key, val);
            }
        }
    }

    //------------------
    // Extended methods
    //------------------

    /**
     * This method makes a copy of a message with its own field map, so that
     * fields set on the copy do not change the original.
     *
     * @return the clone
     *
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        ClusterMsg copy = null;

        try {
            // super.clone() carries over amVer, cmVer and returnQueue as they are.
            copy = (ClusterMsg) super.clone();
        } catch (CloneNotSupportedException e) {
            // ClusterMsg implements Cloneable, so this should never be
            // reached.

            e.printStackTrace();
            return null;
        }

        // The copy gets its own map, so puts on the copy leave the original alone. Field objects
        // are shared between the two maps. That relies on no Field class here changing its value
        // after construction; the array and message fields hand out copies.
        copy.fields = new TreeMap<Short,Field>();
        for (Short k : fields.keySet()) {
            copy.fields.put(k, fields.get(k));
        }

        return copy;
    }

    /**
     * The toString method is extended to display the class name, the version
     * and the fields that are actually set, named by getFieldName().
     *
     * @return the object description
     *
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuilder bld = new StringBuilder();
        bld.append(getClass().getSimpleName());
        bld.append("(v");
        bld.append(amVer);
        bld.append("):");

        for (Map.Entry<Short,Field> entry : fields.entrySet()) {
            bld.append("{");
            // Subclasses can override getFieldName to show their own names for field IDs.
            bld.append(getFieldName(entry.getKey()));
            bld.append("=");
            bld.append(entry.getValue().toString());
            bld.append("}");
        }

        if (returnQueue != null) {
            bld.append("{returnQueue=");
            bld.append(returnQueue);
            bld.append("}");
        }

        return bld.toString();
    }


    protected String getFieldName(short fid)
    {
        switch (fid) {
        case REQUEST_ID:
            return "requestID";
        case RETURN_QUEUE:
            return "returnQueue";
        default:
            return Short.toString(fid);
        }
    }


    /**
     * This method extends the default form of equality by comparing all fields
     * relative to the equals method.  The resulting equality holds if and only
     * if all fields are equal according to their own equality methods.
     *
     * @param o - the other object
     *
     * @return the equality
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals (Object o)
    {
        // Comparing two incompatible messages will either throw ClassCastException
        // or IllegalArgumentException. Messages of two distinct classes are not the same.

        try {
            ClusterMsg other = (ClusterMsg) o;

            // The classes must match exactly, so a subclass instance never equals a base-class
            // instance with the same fields.
            if (other == null || !getClass().equals(other.getClass())) {
                return false;
            }
            // cmVer takes no part in equality, so messages with the same contents compare equal
            // even if their cmVer differs.
            if (amVer != other.amVer) {
                return false;
            }
            // returnQueue is set only from the wire. A RETURN_QUEUE set locally is compared below
            // as an ordinary field.
            if (returnQueue == null) {
                if (other.returnQueue != null) {
                    return false;
                }
            } else if (!returnQueue.equals(other.returnQueue)) {
                return false;
            }
            if (fields.size() != other.fields.size()) {
                return false;
            }

            for (Iterator<Short> keys = fields.keySet().iterator();
                 keys.hasNext();)
            {
                Short key = keys.next();
                Field mine = fields.get(key);
                Field foreign = other.fields.get(key);
                // Field equality compares the value and requires the same Field class. A key the
                // other message lacks makes them unequal.
                if (foreign == null || !mine.equals(foreign)) {
                    return false;
                }
            }
            return true;

        } catch (ClassCastException ccx) {
            return false;
            
        } catch (IllegalArgumentException iax) {
            return false;
        }
    }


    /**
     * This method extends the default form of hashing by considering all field
     * names and all field values.  The hash code is the XOR of;
     *
     *     - the hash code of the message class
     *     - the message version
     *     - the return queue name, if any
     *     - all field names
     *     - all field value hash codes
     *
     * @return the hash code
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // This covers the same parts as equals(), and leaves out cmVer just as equals() does,
        // which keeps the two consistent. Each entry adds key ^ valueHash, so for example key 10
        // with value hash h contributes 10 ^ h.
        int code = getClass().hashCode();
        code ^= amVer;
        if (returnQueue != null) {
            code ^= returnQueue.hashCode();
        }

        for (Short key : fields.keySet()) {
            code ^= key.shortValue();
            code ^= fields.get(key).hashCode();
        }

        return code;
    }


    /**
     * This method reads the class name of a ClusterMsg from the stream and then
     * instantiates such a concrete class.  It is used to recover nested
     * messages across the wire.
     *
     * @param in - the input stream
     *
     * @return the nested clusterMsg
     *
     * @throws IOException - if any unknown message class
     */
    private static ClusterMsg read(DataInput in) throws IOException
    {
        String cname = in.readUTF();
        Class<? extends ClusterMsg> cls = null;
        ClusterMsg tmp;
        try {
            // Only ClusterMsg subclasses are initialized and instantiated; any
            // other class name ends up as IOException below.
            cls = Class.forName(cname, false, ClusterMsg.class.getClassLoader())
                       .asSubclass(ClusterMsg.class);

            // This needs an accessible no-argument constructor on the named subclass.
            tmp = cls.newInstance();
        } catch (Exception e) {
            // Any failure here, whether the class is unknown, is not a subclass or has no usable
            // constructor, is reported as this IOException.
            throw new IOException("Invalid class in cluster msg - " + cname);
        }

        // The nested readData reads its own version header and fields, so nesting recurses one
        // level per contained message.
        tmp.readData(in);
        return tmp;
    }

}
