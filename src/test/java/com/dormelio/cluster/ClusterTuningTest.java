/*
 * Checks that the shared DefaultLogLevel parameter maps names and list indexes to
 * java.util.logging levels and refuses values outside its list.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.logging.Level;

import org.junit.After;
import org.junit.Test;

public class ClusterTuningTest
{
    private final ClusterTuning.LevelTuningParam param = ClusterTuning.DefaultLogLevel;

    /**
     * The parameter is a static shared with the whole run, so each test restores WARNING, the
     * level the test expects at the start.
     */
    @After
    public void restore()
    {
        param.setValue("WARNING");
    }

    @Test
    public void defaultLevelIsTunedByNameAndByIndexAndRefusesUnknownValues()
    {
        assertEquals(Level.WARNING, param.getLevel());

        param.setValue("FINE");
        assertEquals(Level.FINE, param.getLevel());

        // Index 1 of VALUES is SEVERE.
        param.setValue(1);
        assertEquals("SEVERE", param.getValue());
        assertEquals(Level.SEVERE, param.getLevel());

        assertThrows(IllegalArgumentException.class, () -> param.setValue("LOUD"));
        // Neither refused value changes the level, which stays SEVERE.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> param.setValue(ClusterTuning.VALUES.length));
        assertEquals(Level.SEVERE, param.getLevel());
    }
}
