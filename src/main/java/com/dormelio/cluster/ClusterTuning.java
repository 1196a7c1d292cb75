package com.dormelio.cluster;

import com.dormelio.util.TuningParam;

import java.util.logging.Level;

/**
 * Tuning parameters for Hazelcast cluster clients.
 */
public class ClusterTuning
{

	/**
	 * Java logging level values
	 */
	public static final String[] VALUES =
	{
			"OFF", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER",
			"FINEST", "ALL"
	};

	/**
	 * Default Java logging level for general cluster logging not labeled as
	 * otherwise.
	 */
	public static LevelTuningParam DefaultLogLevel = new LevelTuningParam(
			"cluster.DefaultLogLevel", Level.WARNING);

	/**
	 * EnumTuningParam extended to use the {@link Level} enumeration.
	 */
	public static class LevelTuningParam extends TuningParam.EnumTuningParam
	{
		/**
		 * Mirrors the string value held by the superclass. Both setters must refresh it, or
		 * getLevel would report a stale level.
		 */
		Level level;

		private LevelTuningParam(String name, Level defaultLevel)
		{
			super(name, defaultLevel.getName(), VALUES);
			level = defaultLevel;
		}

		@Override
		public void setValue(String value)
		{
			super.setValue(value);
			// Level.parse throws IllegalArgumentException for a name it does not recognise. By
			// then super has already stored the new string.
			level = Level.parse(value);
		}

		@Override
		public void setValue(int value)
		{
			super.setValue(value);
			// The int form selects the value in the superclass, so the resulting name is read back
			// and parsed.
			level = Level.parse(getValue());
		}

		public Level getLevel()
		{
			return level;
		}
	}

}
