/*
 * Runs a memory card-matching MIDlet end to end, launching it headless before each test and
 * driving it only through the canvas's keyPressed and commandAction while reading its fields to
 * check state. The helpers build on one another: shown waits and then reads the current screen,
 * command sends a labelled Command against that screen, pick turns a cell number into cursor keys,
 * clearStage uses pairLayout to match every pair, and timeOut forces the clock onto its last tick.
 * Checks on screen changes rely on the wait inside shown.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MemoryMidlet in MicroEmulator's headless host, with a fresh in-memory record store, and
 * drives its canvas with keypad keys and menu commands.
 */
public class MemoryMidletTest {

  static final String INSTRUCTIONS = "Player must match 8 pairs of cards";
  /**
   * COVERED is faceDown with all 16 cards covered; NONE is matched with no card matched.
   */
  static final int[] COVERED = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  static final int[] NONE = new int[16];

  MemoryMidlet midlet;
  MemoryMidlet.GameCanvas canvas;

  @Before
  public void launch() {
    System.setProperty("java.awt.headless", "true");
    // The memory record store starts empty on every launch, so a high score saved in one test does
    // not reach another.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MemoryMidlet"});
    midlet = (MemoryMidlet) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
  }

  Displayable shown() throws InterruptedException {
    // The wait gives the emulator time to switch screens; reading getCurrent too early can return
    // the previous screen.
    Thread.sleep(300);
    return midlet.display.getCurrent();
  }

  void command(String label) throws InterruptedException {
    // A new Command with only the same label is sent, so the canvas must pick its action by label;
    // the current screen is passed as the source.
    canvas.commandAction(new Command(label, Command.SCREEN, 1), shown());
  }

  String message() throws InterruptedException {
    // The current screen must be a Form whose second item is the message StringItem; any other
    // screen throws ClassCastException.
    return ((StringItem) ((Form) shown()).get(1)).getText();
  }

  void keys(int... codes) {
    for (int code : codes) {
      canvas.keyPressed(code);
    }
  }

  void startGame(String name) throws InterruptedException {
    // Ok accepts the typed name, and Continue then brings play back to the canvas.
    command("Start");
    ((TextBox) shown()).setString(name);
    command("Ok");
    command("Continue");
  }

  /** Moves the cursor to a 1-based cell with keys 2/4/6/8 and turns it with 5. */
  void pick(int cell) {
    // Cells run row-major from 1, so cell 7 gives row 1 and column 2.
    int row = (cell - 1) / 4;
    int col = (cell - 1) % 4;
    // A row is 32 pixels of cursorY and a column 25 pixels of cursorX; each loop stops only once a
    // key has moved the cursor onto the target.
    while (canvas.cursorY / 32 != row) {
      keys(canvas.cursorY / 32 < row ? KEY_NUM8 : KEY_NUM2);
    }
    while (canvas.cursorX / 25 != col) {
      keys(canvas.cursorX / 25 < col ? KEY_NUM6 : KEY_NUM4);
    }
    keys(KEY_NUM5);
  }

  /** Matches the 8 pairs of the current stage, then presses 4, the key that scores the stage. */
  void clearStage() {
    // Each value from 1 to 8 appears in two cells, so the inner loop picks both cards of one pair
    // in a row before moving on to the next value.
    int[] layout = canvas.pairLayout[canvas.stage];
    for (int value = 1; value <= 8; value++) {
      for (int k = 0; k < 16; k++) {
        if (layout[k] == value) {
          pick(k + 1);
        }
      }
    }
    keys(KEY_NUM4);
  }

  /**
   * Lets the clock run out, with two paints in a row on its last tick as a repaint of the host's
   * or of the Start command may bring, and returns the Game Over message, back on the canvas.
   */
  String timeOut() throws InterruptedException {
    // With one tick left, the next paint runs the clock out; the second paint covers the double
    // paint described above.
    canvas.timer = 1;
    for (int k = 0; k < 2; k++) {
      canvas.repaint();
      canvas.serviceRepaints();
    }
    String text = message();
    command("Continue");
    return text;
  }

  @Test
  public void launchShowsIntroWithEveryImage() throws InterruptedException {
    assertSame(canvas, shown());
    assertEquals(-1, canvas.state);
    assertNotNull(canvas.introImage);
    assertNotNull(canvas.backgroundImage);
    for (int k = 0; k < 8; k++) {
      assertNotNull(canvas.cardImages[k]);
    }
    assertNotNull(canvas.overlayImages[0]);
    assertNotNull(canvas.overlayImages[1]);
  }

  @Test
  public void startAsksNameUntilOneIsGivenThenPlays() throws InterruptedException {
    command("Start");
    assertEquals("Input name", ((TextBox) shown()).getTitle());
    command("Ok");
    assertEquals("Name must not be blank", message());
    command("Reset");
    startGame("Ann");
    assertEquals("Ann", midlet.playerName);
    assertSame(canvas, shown());
    assertEquals(1, canvas.state);
    // The clock counts down from 800, so a value below it shows that play has started.
    assertTrue(canvas.timer < 800);
  }

  @Test
  public void keypadMovesCursorWithinGrid() {
    keys(KEY_NUM6, KEY_NUM6, KEY_NUM8);
    // Two presses of 6 reach column 3 and one press of 8 reaches row 2: 4 + 3 = 7.
    assertEquals(7, canvas.cursor);
    keys(KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8, KEY_NUM8, KEY_NUM8);
    // Moves stop at the grid edge, so the extra presses still end on cell 16.
    assertEquals(16, canvas.cursor);
    keys(KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM2);
    assertEquals(1, canvas.cursor);
  }

  @Test
  public void picksMatchPairsAndCoverMisses() throws InterruptedException {
    startGame("Ann");
    // In the first layout cells 1 and 13 hold a pair.
    pick(1);
    pick(13);
    assertEquals(2, canvas.matchedCount);
    assertEquals(1, canvas.matched[0]);
    assertEquals(1, canvas.matched[12]);
    // Picking cards that are already matched changes nothing.
    pick(1);
    pick(13);
    assertEquals(2, canvas.matchedCount);
    pick(14);
    pick(2);
    assertEquals(2, canvas.matchedCount);
    // The cards of a missed pair stay face up until the next key press covers them.
    assertEquals(0, canvas.faceDown[13] + canvas.faceDown[1]);
    keys(KEY_NUM8);
    assertEquals(2, canvas.faceDown[13] + canvas.faceDown[1]);
    keys(KEY_NUM5, KEY_NUM5);
    // Pressing 5 twice on the same card still leaves one card picked.
    assertEquals(1, canvas.pickState);
    assertEquals(2, canvas.matchedCount);
  }

  @Test
  public void clearedStageScoresTimeLeftAndDealsNext() throws InterruptedException {
    startGame("Ann");
    int before = canvas.timer;
    clearStage();
    assertEquals(1, canvas.stage);
    // The stage adds the time left when it is cleared, and a few ticks may pass while the stage is
    // being cleared.
    assertTrue(canvas.score > before - 20 && canvas.score <= before);
    assertTrue(canvas.timer > 780);
    assertArrayEquals(COVERED, canvas.faceDown);
    assertArrayEquals(NONE, canvas.matched);
  }

  @Test
  public void gameEndsOnTimeoutOrAfterFifthStage() throws InterruptedException {
    startGame("Ann");
    clearStage();
    int score = canvas.score;
    assertEquals("Game Over\n Score " + score, timeOut());
    // The score is saved under CandyPairs as the name, a space and the score.
    assertEquals("Ann " + score, canvas.loadScore("CandyPairs"));
    assertEquals(0, canvas.state);
    assertEquals(0, canvas.stage);
    assertEquals(0, canvas.score);
    assertArrayEquals(COVERED, canvas.faceDown);
    command("Start");
    // Clearing the fifth stage ends the game and sets the stage back to 0.
    for (int k = 0; k < 5; k++) {
      clearStage();
    }
    assertTrue(message().startsWith("Game Over"));
    assertEquals(0, canvas.stage);
  }

  @Test
  public void highScoreKeepsOnlyHigherScores() throws InterruptedException {
    command("High Score");
    // An empty store shows a single space.
    assertEquals(" ", message());
    command("Continue");
    startGame("Ann");
    clearStage();
    String first = timeOut().substring("Game Over\n Score ".length());
    command("Start");
    // Timing out at once gives a lower score, so the stored score stays the same.
    timeOut();
    command("High Score");
    assertEquals("Ann " + first, message());
    command("Continue");
    command("Start");
    // Two cleared stages score more than one, so this result replaces the stored score.
    clearStage();
    clearStage();
    String second = timeOut().substring("Game Over\n Score ".length());
    command("High Score");
    assertEquals("Ann " + second, message());
  }

  @Test
  public void instructionsReturnToCanvas() throws InterruptedException {
    command("Instructions");
    assertTrue(message().startsWith(INSTRUCTIONS));
    command("Continue");
    assertSame(canvas, shown());
  }

  @Test
  public void resetStartsNewGameAndDropsPick() throws InterruptedException {
    startGame("Ann");
    clearStage();
    command("Reset");
    assertEquals(0, canvas.score);
    assertEquals(0, canvas.stage);
    assertEquals(0, canvas.state);
    assertEquals(800, canvas.timer);
    command("Start");
    pick(1);
    // Reset during a pick puts the cursor back on cell 1 and covers the card that was turned.
    keys(KEY_NUM6);
    command("Reset");
    assertEquals(1, canvas.cursor);
    assertArrayEquals(COVERED, canvas.faceDown);
    command("Start");
    // The card picked before Reset no longer counts, so turning cell 13 makes no match.
    keys(KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM5);
    assertEquals(0, canvas.matchedCount);
    assertEquals(0, canvas.matched[0]);
  }

  @Test
  public void quitEndsMidlet() throws InterruptedException {
    command("Quit");
    Thread.sleep(300);
    // After Quit, the bridge no longer returns this MIDlet.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
