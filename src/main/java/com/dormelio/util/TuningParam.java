package com.dormelio.util;

/**
 * A named tuning parameter holding its current value as a string.
 */
public class TuningParam
{
    protected final String name;
    private String value;

    public TuningParam(String name, String defaultValue)
    {
        this.name = name;
        value = defaultValue;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * A tuning parameter whose value is one of a fixed list, which can also be selected by its
     * index in that list.
     */
    public static class EnumTuningParam extends TuningParam
    {
        private final String[] values;

        public EnumTuningParam(String name, String defaultValue, String[] values)
        {
            super(name, defaultValue);
            this.values = values;
        }

        /**
         * Selects values[index]; an index outside the list throws
         * ArrayIndexOutOfBoundsException and leaves the value unchanged.
         */
        public void setValue(int index)
        {
            super.setValue(values[index]);
        }
    }
}
