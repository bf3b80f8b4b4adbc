/*
 * Holds the attribute id array for the RoundProgressBar style together with each attribute's index
 * in that array.
 */
package unnamed;

public final class StyleableIds {
	public static final class RoundProgressBarStyleable {
		public static final int[] RoundProgressBar = {
				2130837504, 2130837505,
				2130837506, 2130837507,
				2130837508, 2130837509 };
		/**
		 * Each constant is a position in the array above; RoundProgressBar_max = 5 selects the
		 * sixth entry.
		 */
		public static final int RoundProgressBar_Inside_Interval = 0;
		public static final int RoundProgressBar_Paint_Color = 1;
		public static final int RoundProgressBar_Paint_Width = 2;
		public static final int RoundProgressBar_Show_Bottom = 3;
		public static final int RoundProgressBar_fill = 4;
		public static final int RoundProgressBar_max = 5;
	}
}
