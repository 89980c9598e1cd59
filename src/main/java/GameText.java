/**
 * A class that contains the game's main strings. 
 */
public final class GameText {
	/**
	 * Main-menu labels in display order; the third is the fixed text "Sound Off", whatever the
	 * sound state.
	 */
	public static String[] mainMenuItems = {
		"Start Game", "Instructions", "Sound Off","Top Score", "Exit"
			};
	/**
	 * Pause-menu labels in display order, four entries.
	 */
	public static String[] pauseMenuItems = {
		"Continue", "New Game", "Main  Menu", "Exit"
	};
	public static String rankLabel = "RANK:";
	public static String backLabel = "Back(*)";
	public static String pauseTitle = "----  Pause  ----";

	/**
	 * Instruction text as twenty fragments; some carry leading or trailing spaces, so joining them
	 * without separators does not always space words correctly.
	 */
	public static String[] instructionLines = {
		"Press 4 & 6 on ", "your mobile ", "keypad to control ", 
			"your race car", " and keep 2 ", "pressed to ", 
			"accelerate. If ", "you are an ", "expert driver, ", 
			"press 1 & 3 to ", "auto accelerate ", "while turning.",
			"You have 3 laps ", "to set the best ", "time and grab",
			"a place on the ", "podium. Good ", "luck and keep",
			"the adrenaline ", "pumping."};

	public static String scorecardTitle = "SCORECARD";
	public static String raceTimeLabel = "RACE TIME:";
	public static String scoreLabel = "SCORE:";
	public static String whereToRaceLine1 = "Where do you";
	public static String whereToRaceLine2 = "want to race?";

	
	
}
