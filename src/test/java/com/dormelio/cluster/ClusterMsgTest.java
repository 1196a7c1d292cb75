/*
 * Exercises ClusterMsg through Sample, a small subclass with one field of each supported kind.
 * Tests build messages with the varargs constructor or setField, read them back through the typed
 * getters, and pass them through writeData and readData by way of the bytes and read helpers.
 * Because bytes returns the raw encoding, the wire tests can check exact lengths and patch single
 * bytes, while the round-trip tests compare whole messages. The shared SERVER and DIAL messages
 * are nested inside full() to show that nested subclasses survive a trip.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ClusterMsgTest
{
    /** A caller's message subclass with one field of each kind. */
    public static class Sample extends ClusterMsg
    {
        /**
         * Field ids must be positive shorts; the refusal test shows that an id passed as an int, 0
         * and -1 are each rejected.
         */
        static final short TEXT = 1, LONG = 2, INT = 3, SHORT = 4, BYTE = 5, FLAG = 6, MSG = 7,
                TEXTS = 8, LONGS = 9, FLAGS = 10, MSGS = 11;

        /**
         * read() needs this constructor to get an empty Sample for readData to fill.
         */
        public Sample()
        {
        }

        Sample(Object... args)
        {
            // Arguments alternate id and value; the version passed up here is what toString
            // reports as "Sample(v3)".
            super((short) 3, args);
        }
    }

    private static final AsteriskServer SERVER = new AsteriskServer("ast1", "127.0.0.1");
    private static final DialEvent DIAL = new DialEvent("s1", "sip:conf@127.0.0.1", 42);

    /**
     * Each call builds a fresh message, so two calls give equal but distinct objects, which the
     * equality test relies on.
     */
    private static Sample full()
    {
        // The integers need different widths: 1L << 40 is 1099511627776, beyond an int; 70000 is
        // beyond a short; -300 is beyond a byte.
        Sample msg = new Sample(Sample.TEXT, "text", Sample.LONG, 1L << 40, Sample.INT, 70000,
                Sample.SHORT, (short) -300, Sample.BYTE, (byte) 5, Sample.FLAG, true);
        msg.setField(Sample.MSG, SERVER);
        msg.setField(Sample.TEXTS, new String[] {"a", ""});
        msg.setField(Sample.LONGS, new long[] {1, 200, 70000});
        msg.setField(Sample.FLAGS, new boolean[] {true, false});
        msg.setField(Sample.MSGS, new ClusterMsg[] {DIAL, SERVER});
        return msg;
    }

    /**
     * The length of the returned array is what the width tests measure.
     */
    private static byte[] bytes(ClusterMsg msg) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        msg.writeData(new DataOutputStream(buf));
        return buf.toByteArray();
    }

    /**
     * The outer message is always read into a Sample here; nested messages come back as their own
     * classes, as the round-trip test checks.
     */
    private static Sample read(byte[] data) throws IOException
    {
        Sample msg = new Sample();
        msg.readData(new DataInputStream(new ByteArrayInputStream(data)));
        return msg;
    }

    @Test
    public void typedFieldsReadBackWithDefaultsWhereAbsent()
    {
        Sample msg = full();
        assertEquals("text", msg.getFieldAsString(Sample.TEXT));
        assertEquals(1L << 40, msg.getFieldAsLong(Sample.LONG));
        // Integer fields of any width are read back through getFieldAsLong, widened to long.
        assertEquals(70000, msg.getFieldAsLong(Sample.INT));
        assertEquals(-300, msg.getFieldAsLong(Sample.SHORT));
        assertEquals(5, msg.getFieldAsLong(Sample.BYTE));
        assertTrue(msg.getFieldAsBoolean(Sample.FLAG));
        assertEquals(SERVER, msg.getFieldAsMsg(Sample.MSG, AsteriskServer.class));
        assertArrayEquals(new String[] {"a", ""}, msg.getFieldAsStringArray(Sample.TEXTS));
        assertEquals("a", msg.getElementAsString(Sample.TEXTS, 0));
        assertArrayEquals(new long[] {1, 200, 70000}, msg.getFieldAsLongArray(Sample.LONGS));
        assertEquals(200, msg.getElementAsLong(Sample.LONGS, 1));
        assertArrayEquals(new boolean[] {true, false}, msg.getFieldAsBooleanArray(Sample.FLAGS));
        assertFalse(msg.getElementAsBoolean(Sample.FLAGS, 1));
        assertEquals(Arrays.asList(DIAL, SERVER), msg.getFieldAsMsgArray(Sample.MSGS, ClusterMsg.class));
        assertEquals(SERVER, msg.getElementAsMsg(Sample.MSGS, AsteriskServer.class, 1));

        // Id 99 is never set, so getters given a default return it, and those without one throw
        // IllegalArgumentException.
        short absent = 99;
        assertEquals("none", msg.getFieldAsString(absent, "none"));
        assertEquals(-1, msg.getFieldAsLong(absent, -1));
        assertTrue(msg.getFieldAsBoolean(absent, true));
        // The default is handed back as the same instance, not a copy.
        assertSame(SERVER, msg.getFieldAsMsg(absent, AsteriskServer.class, SERVER));
        assertThrows(IllegalArgumentException.class, () -> msg.getFieldAsLong(absent));
        assertThrows(IllegalArgumentException.class, () -> msg.getFieldAsLongArray(absent));
    }

    @Test
    public void storedValuesAreCopies()
    {
        String[] texts = {"a"};
        Sample nested = new Sample(Sample.TEXT, "before");
        Sample msg = new Sample(Sample.TEXTS, texts, Sample.MSG, nested);
        texts[0] = "changed";
        nested.setField(Sample.TEXT, "after");
        // Neither changing the caller's array or nested message after setting them, nor writing
        // into an array a getter returned, reaches the stored field.
        msg.getFieldAsStringArray(Sample.TEXTS)[0] = "changed";
        assertEquals("a", msg.getElementAsString(Sample.TEXTS, 0));
        assertEquals("before", msg.getFieldAsMsg(Sample.MSG, Sample.class).getFieldAsString(Sample.TEXT));
    }

    @Test
    public void badFieldsAndGettersOfTheWrongKindAreRefused()
    {
        // Refused when set: a null value, an id that is not a short, ids 0 and -1, an int[] value,
        // and an array holding a null element.
        assertThrows(IllegalArgumentException.class, () -> new Sample(Sample.TEXT, null));
        assertThrows(IllegalArgumentException.class, () -> new Sample(1, "int id"));
        assertThrows(IllegalArgumentException.class, () -> new Sample((short) 0, "zero id"));
        assertThrows(IllegalArgumentException.class, () -> new Sample(Sample.LONGS, new int[] {1}));
        assertThrows(IllegalArgumentException.class, () -> new Sample(Sample.TEXTS, new String[] {null}));
        assertThrows(IllegalArgumentException.class, () -> new Sample().setField((short) -1, "reserved"));

        Sample msg = full();
        // A getter of the wrong kind throws ClassCastException, even the form with a default when
        // the field is present.
        assertThrows(ClassCastException.class, () -> msg.getFieldAsLong(Sample.TEXT));
        assertThrows(ClassCastException.class, () -> msg.getFieldAsLong(Sample.TEXT, 0));
        assertThrows(ClassCastException.class, () -> msg.getFieldAsBoolean(Sample.LONG));
        assertThrows(ClassCastException.class, () -> msg.getFieldAsString(Sample.TEXTS));
        assertThrows(ClassCastException.class, () -> msg.getFieldAsLongArray(Sample.TEXT));
        assertThrows(ClassCastException.class, () -> msg.getFieldAsBooleanArray(Sample.TEXTS));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> msg.getElementAsLong(Sample.TEXTS, 0));
        // The string getter converts a long to decimal text, so 1L << 40 reads as 1099511627776.
        assertEquals("1099511627776", msg.getFieldAsString(Sample.LONG));
    }

    @Test
    public void wireRoundTripGivesAnEqualMessageWithNestedSubclasses() throws IOException
    {
        Sample msg = full();
        Sample back = read(bytes(msg));
        // After a round trip the message is equal, with the same hash code and text.
        assertEquals(msg, back);
        assertEquals(msg.hashCode(), back.hashCode());
        // Nested messages keep their own classes rather than becoming the ClusterMsg type the
        // getter was asked for.
        assertEquals(AsteriskServer.class, back.getFieldAsMsg(Sample.MSG, ClusterMsg.class).getClass());
        assertEquals(DialEvent.class, back.getElementAsMsg(Sample.MSGS, ClusterMsg.class, 0).getClass());
        assertEquals(DIAL, back.getElementAsMsg(Sample.MSGS, DialEvent.class, 0));
        assertEquals(msg.toString(), back.toString());
    }

    @Test
    public void longsGoOutInTheSmallestWidth() throws IOException
    {
        // Header (5 bytes), field id (2), type byte (1), then the value.
        assertEquals(9, bytes(new Sample(Sample.LONG, 5L)).length);
        // 5 fits in one byte, giving 5 + 2 + 1 + 1 = 9; -129 is just below the byte range
        // -128..127, so it takes two bytes, giving 10.
        assertEquals(10, bytes(new Sample(Sample.LONG, -129L)).length);
        // 70000 is above the short maximum of 32767, so it takes four bytes: 5 + 2 + 1 + 4 = 12.
        assertEquals(12, bytes(new Sample(Sample.LONG, 70000L)).length);
        // 1L << 31 is 2147483648, one past the int maximum, so it takes eight bytes: 16.
        assertEquals(16, bytes(new Sample(Sample.LONG, 1L << 31)).length);
        // An array takes the width of its widest element: 5 + 2 + 6 + 3 * 4.
        byte[] array = bytes(new Sample(Sample.LONGS, new long[] {1, 200, 70000}));
        assertEquals(25, array.length);
        // Byte 12, the last of the six that follow the field id, holds the element width code;
        // 70000 makes it INT, so 1 and 200 are also written in four bytes each.
        assertEquals(ClusterMsg.CLUSTER_FIELD_INT, array[12]);
        assertArrayEquals(new long[] {1, 200, 70000}, read(array).getFieldAsLongArray(Sample.LONGS));
        // The most negative long still reads back exactly.
        assertEquals(Long.MIN_VALUE, read(bytes(new Sample(Sample.LONG, Long.MIN_VALUE))).getFieldAsLong(Sample.LONG));
    }

    @Test
    public void malformedWireDataIsAnIOException() throws IOException
    {
        byte[] newer = bytes(new Sample(Sample.TEXT, "x"));
        // Byte 0 holds the format version; data claiming a version above CLUSTER_MSG_VERSION is
        // refused with IOException.
        newer[0] = ClusterMsg.CLUSTER_MSG_VERSION + 1;
        assertThrows(IOException.class, () -> read(newer));

        byte[] unknownType = bytes(new Sample(Sample.TEXT, "x"));
        // Byte 7, after the 5-byte header and 2-byte id, is the field's type code; a code the
        // reader does not accept is refused.
        unknownType[7] = 0x09;
        assertThrows(IOException.class, () -> read(unknownType));

        byte[] negativeLength = bytes(new Sample(Sample.TEXTS, new String[] {"x"}));
        // Byte 8 starts the array length; setting its top bit makes the length negative, and
        // reading throws IOException.
        negativeLength[8] = (byte) 0x80;
        assertThrows(IOException.class, () -> read(negativeLength));

        byte[] nested = bytes(new Sample(Sample.MSG, new Sample()));
        String name = Sample.class.getName();
        // ISO-8859-1 maps each byte to one char, so an index found in the string is the same index
        // in the byte array.
        int at = new String(nested, "ISO-8859-1").indexOf(name);
        // Changing the last letter of the nested message's class name leaves a name with no class
        // behind it, which the reader reports as IOException.
        nested[at + name.length() - 1] = 'X';
        assertThrows(IOException.class, () -> read(nested));
    }

    @Test
    public void equalityHashCloneAndToString()
    {
        Sample msg = full();
        assertEquals(full(), msg);
        assertEquals(full().hashCode(), msg.hashCode());
        assertNotEquals(new Sample(Sample.TEXT, "other"), new Sample(Sample.TEXT, "text"));
        // The text "5" and the int 5 are not equal, so equality compares value types as well as
        // values.
        assertNotEquals(new Sample(Sample.TEXT, "5"), new Sample(Sample.TEXT, 5));
        // A plain ClusterMsg differs from a Sample with the same fields, so the class counts too.
        assertNotEquals(new ClusterMsg((short) 3, Sample.TEXT, "text"), new Sample(Sample.TEXT, "text"));
        // The same value under a different field id makes the messages differ.
        assertNotEquals(new Sample(Sample.TEXT, "text"), new Sample(Sample.LONG, "text"));
        assertFalse(msg.equals(null));

        // The clone's fields change without touching the original, and the change makes the two
        // unequal.
        Sample copy = (Sample) msg.clone();
        assertEquals(msg, copy);
        copy.setField(Sample.TEXT, "changed");
        assertEquals("text", msg.getFieldAsString(Sample.TEXT));
        assertNotEquals(msg, copy);

        Sample small = new Sample(Sample.TEXT, "t", Sample.FLAGS, new boolean[] {true});
        small.setRequestID(7);
        // The text is the simple class name and version, the request id if set, then each field as
        // {id=value}, arrays in brackets.
        assertEquals("Sample(v3):{requestID=7}{1=t}{10=[true]}", small.toString());
    }

    @Test
    public void requestIdAndReturnQueueCorrelateAnswers() throws IOException
    {
        Sample msg = new Sample(Sample.TEXT, "question");
        assertFalse(msg.hasRequestID());
        // getRequestID throws IllegalArgumentException when no id is set; hasRequestID tells the
        // two cases apart.
        assertThrows(IllegalArgumentException.class, msg::getRequestID);
        assertNull(msg.getReturnQueue());

        // Negative request ids are accepted.
        msg.setRequestID(-12345);
        msg.setReturnQueue("Wait.n1");
        assertTrue(msg.hasRequestID());
        assertEquals(-12345, msg.getRequestID());
        assertEquals("Wait.n1", msg.getReturnQueue());
        // Setting a return queue does not make the sender's own copy report that a response is
        // requested; the copy read back does.
        assertFalse(msg.isResponseRequested());

        Sample received = read(bytes(msg));
        assertTrue(received.isResponseRequested());
        assertEquals("Wait.n1", received.getReturnQueue());
        assertEquals(-12345, received.getRequestID());
        assertTrue(received.toString().endsWith("{returnQueue=Wait.n1}"));

        // The answer sent back carries the request id but no return queue of its own.
        assertFalse(read(bytes(received)).isResponseRequested());
        // Sending the received message back is how an answer travels, and the request id it keeps
        // is what matches it to the question.
        assertEquals(-12345, read(bytes(received)).getRequestID());
    }
}
