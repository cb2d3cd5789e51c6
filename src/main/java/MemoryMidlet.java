/*
 * Runs a card-matching memory game as a MIDlet: startApp shows a canvas that draws a 4 by 4 grid
 * of cards, moves a cursor with keys, turns cards up two at a time and counts matched pairs across
 * five fixed layouts. A background thread asks for a repaint about every 100 ms, and each paint
 * during play lowers a countdown. When the countdown reaches zero or the fifth layout is cleared,
 * that thread saves the score, resets the board and shows a game-over form. Canvas commands, the
 * name text box and message forms all report to one command listener, which tells them apart by
 * label. The best score is kept in a record store as one name|score record, replaced whenever a
 * higher score is saved.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds the display, canvas, name box, message form and player name, which GameCanvas reads and
 * writes through its owner reference.
 */
public class MemoryMidlet extends MIDlet {

  Display display = Display.getDisplay(this);
  GameCanvas canvas;
  TextBox nameBox;
  /**
   * Stays empty until a name is confirmed with Ok; Start opens the name box only while it is
   * empty, and saveScore stores it beside the score.
   */
  String playerName;

  public void startApp() {
    // Building the canvas loads its images and starts its game thread, so the game runs as soon as
    // it is shown.
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);
  }

  public void destroyApp(boolean unconditional) {
  }

  public void pauseApp() {
  }

  public void quit() {
    // notifyDestroyed tells the platform the MIDlet has ended, so destroyApp is called here by
    // hand to run its cleanup first.
    destroyApp(false);
    this.notifyDestroyed();
  }

  static class GameCanvas extends Canvas implements Runnable, CommandListener {

    Image introImage;
    Image backgroundImage;
    /**
     * Indexed by card value minus one, so the values 1 to 8 in pairLayout select faces 0 to 7.
     */
    Image cardImages[] = {null, null, null, null, null, null, null, null};
    Image overlayImages[] = {null, null};
    /**
     * One row per stage; position k is grid cell k in row-major order (row k / 4, column k % 4),
     * and each value 1 to 8 appears exactly twice, giving eight pairs.
     */
    int pairLayout[][] = {
      {6, 4, 3, 1, 8, 2, 7, 5, 1, 3, 2, 4, 6, 8, 5, 7},
      {7, 5, 8, 6, 4, 2, 3, 1, 5, 7, 2, 8, 1, 3, 4, 6},
      {1, 3, 4, 5, 6, 7, 8, 2, 1, 3, 8, 7, 6, 5, 4, 2},
      {8, 7, 4, 1, 5, 7, 2, 3, 8, 5, 2, 1, 6, 4, 3, 6},
      {8, 6, 3, 1, 8, 5, 4, 2, 3, 2, 5, 7, 1, 4, 6, 7}
    };
    /**
     * 1 marks a cell whose pair has been found; paint never covers these cells again.
     */
    int matched[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 1 means the cell is covered; picking a cell sets it to 0, and the next key press after a
     * pair attempt sets all cells back to 1.
     */
    int faceDown[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The highlighted cell, numbered 1 to 16 row by row; array lookups use cursor - 1.
     */
    int cursor = 1;
    int width;
    int height;
    /**
     * Grid coordinates in steps of 25 across and 32 down, used only to work out cursor, not to
     * place images.
     */
    int cursorX = 0;
    int cursorY = 0;
    /**
     * -1 shows the intro image, 0 waits for Start, and 1 is active play, when the timer runs and
     * picks are accepted.
     */
    int state = -1;
    /**
     * Counts down by one on each paint during play and is added to the score when a stage is
     * cleared.
     */
    int timer;
    int stage;
    /**
     * 0 while no card of a pair is up, 1 after the first card is picked.
     */
    int pickState;
    /**
     * Counts matched cards, not pairs, so it rises by 2 per match and 16 means the stage is
     * cleared.
     */
    int matchedCount;
    int score;
    /**
     * Top-left corner of the card grid on screen.
     */
    int originX;
    int originY;
    /**
     * Value and cursor of the first card picked, compared against the second pick.
     */
    int firstValue;
    int firstCursor;
    Font font;
    private final MemoryMidlet owner;
    Thread gameThread;

    GameCanvas(MemoryMidlet midlet) {
      owner = midlet;
      owner.playerName = "";
      timer = 800;
      width = this.getWidth();
      height = this.getHeight();
      // The grid is 80 pixels wide (four columns 20 apart) and 92 high (four rows 23 apart), so
      // these offsets center it; on a 176 by 208 screen the origin is (48, 58).
      originX = (this.getWidth() / 2) - 40;
      originY = (this.getHeight() / 2) - 46;

      // Load the images from the JAR file.
      try {
        introImage = Image.createImage("/intro.png");
        backgroundImage = Image.createImage("/bg.png");
        cardImages[0] = Image.createImage("/1.png");
        cardImages[1] = Image.createImage("/2.png");
        cardImages[2] = Image.createImage("/3.png");
        cardImages[3] = Image.createImage("/4.png");
        cardImages[4] = Image.createImage("/5.png");
        cardImages[5] = Image.createImage("/6.png");
        cardImages[6] = Image.createImage("/7.png");
        cardImages[7] = Image.createImage("/8.png");
        overlayImages[0] = Image.createImage("/card1.png");
        overlayImages[1] = Image.createImage("/card2.png");
      } catch (Exception ex) {
        System.err.println("Problem loading image " + ex);
      }
      addCommand(new Command("Start", Command.SCREEN, 1));
      addCommand(new Command("High Score", Command.SCREEN, 2));
      addCommand(new Command("Instructions", Command.SCREEN, 3));
      addCommand(new Command("Reset", Command.SCREEN, 4));
      addCommand(new Command("Quit", Command.SCREEN, 5));
      this.setCommandListener(this);

      // Every card starts covered.
      for (int k = 0; k < 16; k++) {
        faceDown[k] = 1;
      }

      // Started last because run reads timer, stage and the images, which must already be set.
      gameThread = new Thread(this);
      gameThread.start();
    }

    /**
     * Draws in layers: white fill, background, all sixteen faces, covers over cells still hidden,
     * the cursor frame, the text, then the intro image on top while state is -1.
     */
    public void paint(Graphics g) {

      g.setColor(255, 255, 255);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.drawImage(backgroundImage, (width - 250) / 2, (height - 250) / 2, Graphics.TOP | Graphics.LEFT);
      // Faces are always drawn, and hiding is done only by laying overlayImages[0] over them.
      g.drawImage(cardImages[pairLayout[stage][0] - 1], originX, originY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][1] - 1], originX + 20, originY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][2] - 1], originX + 40, originY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][3] - 1], originX + 60, originY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][4] - 1], originX, originY + 23, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][5] - 1], originX + 20, originY + 23, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][6] - 1], originX + 40, originY + 23, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][7] - 1], originX + 60, originY + 23, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][8] - 1], originX, originY + 46, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][9] - 1], originX + 20, originY + 46, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][10] - 1], originX + 40, originY + 46, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][11] - 1], originX + 60, originY + 46, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][12] - 1], originX, originY + 69, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][13] - 1], originX + 20, originY + 69, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][14] - 1], originX + 40, originY + 69, Graphics.TOP | Graphics.LEFT);
      g.drawImage(cardImages[pairLayout[stage][15] - 1], originX + 60, originY + 69, Graphics.TOP | Graphics.LEFT);

      // A cell stays hidden only while it is covered and not yet matched, so found pairs stay
      // visible after the next key covers the others.
      if (faceDown[0] == 1 && matched[0] == 0) {
        g.drawImage(overlayImages[0], originX, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[1] == 1 && matched[1] == 0) {
        g.drawImage(overlayImages[0], originX + 20, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[2] == 1 && matched[2] == 0) {
        g.drawImage(overlayImages[0], originX + 40, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[3] == 1 && matched[3] == 0) {
        g.drawImage(overlayImages[0], originX + 60, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[4] == 1 && matched[4] == 0) {
        g.drawImage(overlayImages[0], originX, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[5] == 1 && matched[5] == 0) {
        g.drawImage(overlayImages[0], originX + 20, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[6] == 1 && matched[6] == 0) {
        g.drawImage(overlayImages[0], originX + 40, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[7] == 1 && matched[7] == 0) {
        g.drawImage(overlayImages[0], originX + 60, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[8] == 1 && matched[8] == 0) {
        g.drawImage(overlayImages[0], originX, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[9] == 1 && matched[9] == 0) {
        g.drawImage(overlayImages[0], originX + 20, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[10] == 1 && matched[10] == 0) {
        g.drawImage(overlayImages[0], originX + 40, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[11] == 1 && matched[11] == 0) {
        g.drawImage(overlayImages[0], originX + 60, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[12] == 1 && matched[12] == 0) {
        g.drawImage(overlayImages[0], originX, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[13] == 1 && matched[13] == 0) {
        g.drawImage(overlayImages[0], originX + 20, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[14] == 1 && matched[14] == 0) {
        g.drawImage(overlayImages[0], originX + 40, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (faceDown[15] == 1 && matched[15] == 0) {
        g.drawImage(overlayImages[0], originX + 60, originY + 69, Graphics.TOP | Graphics.LEFT);
      }

      // Drawn after the covers so the cursor frame shows over hidden cards.
      if (cursor == 1) {
        g.drawImage(overlayImages[1], originX, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 2) {
        g.drawImage(overlayImages[1], originX + 20, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 3) {
        g.drawImage(overlayImages[1], originX + 40, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 4) {
        g.drawImage(overlayImages[1], originX + 60, originY, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 5) {
        g.drawImage(overlayImages[1], originX, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 6) {
        g.drawImage(overlayImages[1], originX + 20, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 7) {
        g.drawImage(overlayImages[1], originX + 40, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 8) {
        g.drawImage(overlayImages[1], originX + 60, originY + 23, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 9) {
        g.drawImage(overlayImages[1], originX, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 10) {
        g.drawImage(overlayImages[1], originX + 20, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 11) {
        g.drawImage(overlayImages[1], originX + 40, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 12) {
        g.drawImage(overlayImages[1], originX + 60, originY + 46, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 13) {
        g.drawImage(overlayImages[1], originX, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 14) {
        g.drawImage(overlayImages[1], originX + 20, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 15) {
        g.drawImage(overlayImages[1], originX + 40, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      if (cursor == 16) {
        g.drawImage(overlayImages[1], originX + 60, originY + 69, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0, 0, 0);

      // The countdown runs at the pace of paints; with run asking for one about every 100 ms, the
      // full 800 lasts roughly 80 seconds.
      if (state == 1) {
        timer--;
      }
      g.drawString("Stage " + (stage + 1) + " Score " + score, 10, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString("Timer " + timer + " Cards " + matchedCount, 10, height - 25, Graphics.TOP | Graphics.LEFT);
      if (state == 0) {
        if (matchedCount == 10) {
          g.drawString("Stage " + (stage + 1) + " Completed", 0, 20, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("Press Start", 10, height - 40, Graphics.TOP | Graphics.LEFT);
      }
      if (state == -1) {
        g.drawImage(introImage, (width - 250) / 2, (height - 250) / 2, Graphics.TOP | Graphics.LEFT);
      }

    }

    public void run() {
      do {
        // stage passes 4 only after keyPressed clears the fifth layout, so this ends the game
        // either on time-out or on finishing all five stages.
        if (timer <= 0 || stage > 4) {
          // The score is saved before the reset so the finished game's total is the one recorded.
          saveScore(score, owner.playerName, "CandyPairs");
          stage = 0;
          matchedCount = 0;
          timer = 800;
          pickState = 0;
          state = 0;
          for (int k = 0; k < 16; k++) {
            faceDown[k] = 1;
            matched[k] = 0;
          }

          showMessage("Game Over\n Score " + score, "candypairs.png");
          // Cleared only after the game-over text is built, since that text shows the score.
          score = 0;
        }
        repaint();
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
      } while (true);
    }

    /**
     * The keypad keys 2, 4, 5, 6 and 8 work alongside the game actions.
     */
    public void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      // Each direction moves one cell and is clamped to the grid, so pressing past an edge leaves
      // the cursor where it is.
      if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
        cursorY -= 32;
        if (cursorY < 0) {
          cursorY = 0;
        }
      }
      if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        cursorY += 32;
        if (cursorY > 96) {
          cursorY = 96;
        }
      }
      if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
        cursorX -= 25;
        if (cursorX < 0) {
          cursorX = 0;
        }
      }
      if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
        cursorX += 25;
        if (cursorX > 75) {
          cursorX = 75;
        }
      }

      // Convert x & y reading to single line
      // x0 & y0
      if (cursorX == 0 && cursorY == 0) {
        // Each block matches one cell; the result is row * 4 + column + 1 with column = cursorX /
        // 25 and row = cursorY / 32, so (50, 32) gives 2 + 4 + 1 = 7.
        cursor = 1;
      }
      // x25 & y0
      if (cursorX == 25 && cursorY == 0) {
        cursor = 2;
      }
      // x50 & y0
      if (cursorX == 50 && cursorY == 0) {
        cursor = 3;
      }
      // x75 & y0
      if (cursorX == 75 && cursorY == 0) {
        cursor = 4;
      }
      // x0 & y32
      if (cursorX == 0 && cursorY == 32) {
        cursor = 5;
      }
      // x25 & y32
      if (cursorX == 25 && cursorY == 32) {
        cursor = 6;
      }

      // x50 & y32
      if (cursorX == 50 && cursorY == 32) {
        cursor = 7;
      }

      // x75 & y32
      if (cursorX == 75 && cursorY == 32) {
        cursor = 8;
      }

      // x0 & y64
      if (cursorX == 0 && cursorY == 64) {
        cursor = 9;
      }

      // x25 & y64
      if (cursorX == 25 && cursorY == 64) {
        cursor = 10;
      }
      // x50 & y64
      if (cursorX == 50 && cursorY == 64) {
        cursor = 11;
      }

      // x75 & y64
      if (cursorX == 75 && cursorY == 64) {
        cursor = 12;
      }

      // x0 & y96
      if (cursorX == 0 && cursorY == 96) {
        cursor = 13;
      }
      // x25 & y96
      if (cursorX == 25 && cursorY == 96) {
        cursor = 14;
      }

      // x50 & y96
      if (cursorX == 50 && cursorY == 96) {
        cursor = 15;
      }

      // x75 & y96
      if (cursorX == 75 && cursorY == 96) {
        cursor = 16;
      }
      // With no pick pending, any key press covers all cards again, so an unmatched pair stays up
      // until the next key.
      if (pickState == 0) {
        for (int k = 0; k < 16; k++) {
          faceDown[k] = 1;
        }
      }
      // Checked on the key press after the last match; the remaining timer is added to the score,
      // e.g. clearing a stage with 350 left adds 350, and the board is covered and cleared for the
      // next layout.
      if (matchedCount == 16) {
        stage++;
        score += timer;
        matchedCount = 0;
        timer = 800;
        for (int k = 0; k < 16; k++) {
          faceDown[k] = 1;
        }
        for (int k = 0; k < 16; k++) {
          matched[k] = 0;
        }
      }
      // Picks count only during play and while a layout exists, since stage 5 has no row in
      // pairLayout.
      if ((action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && state == 1 && stage < 5) {
        if (pickState == 0) {
          pickState++;
          faceDown[cursor - 1] = 0;
          firstValue = pairLayout[stage][cursor - 1];
          firstCursor = cursor;
        }
        // On the press that made the first pick, cursor still equals firstCursor, so this block
        // waits for a later press on a different cell.
        if (pickState == 1 && cursor != firstCursor) {
          faceDown[cursor - 1] = 0;
          pickState = 0;
          // Both cards stay up either way; a match marks both cells so paint keeps them showing,
          // and a mismatch is covered again on the next key press.
          if (pairLayout[stage][cursor - 1] == firstValue && matched[cursor - 1] == 0) {
            matchedCount += 2;
            matched[firstCursor - 1] = 1;
            matched[cursor - 1] = 1;
          }
        }
      }
    }

    /**
     * The canvas, the name box and each message form all use this listener, so every command is
     * routed by its label alone.
     */
    public void commandAction(Command c, Displayable s) {

      if (c.getLabel().equals("Instructions")) {
        String message = "Player must match 8 pairs of cards by clicking on a card one at a time. To pick a card, use the phone’s directional button or the numbers “2” (to move up), “4” (to move left), “6” (to move right), and “8” (to move down) on the keypad. To reveal an icon under the chosen card, press on the phone’s directional button or press the number “5” on the keypad. Player is given a time limit to match all pairs.";
        showMessage(message, "candypairs.png");
      }

      if (c.getLabel().equals("Continue")) {
        // Returns from a message form to the game canvas.
        owner.display.setCurrent(owner.canvas);
      }

      if (c.getLabel().equals("High Score")) {
        showMessage(loadScore("CandyPairs"), "candypairs.png");
      }

      if (c.getLabel().equals("Start")) {
        // Ignored during play, so pressing Start again does not restart a running game.
        if (state == 0 || state == -1) {
          state = 1;
          if (owner.playerName.equals("")) {
            // Asked only when no name is held yet; the name carries over to later games.
            owner.nameBox = new TextBox("Input name", "", 100, 0);
            owner.nameBox.addCommand(new Command("Ok", Command.SCREEN, 1));
            owner.display.setCurrent(owner.nameBox);
            owner.nameBox.setCommandListener(this);
          }
        }
        repaint();
      }

      if (c.getLabel().equals("Continue")) {
        owner.display.setCurrent(owner.canvas);
      }

      // Returns to the waiting state rather than the intro, with score, stage, timer and board all
      // reset.
      if (c.getLabel().equals("Reset")) {
        cursor = 1;
        cursorX = 0;
        cursorY = 0;
        score = 0;
        state = 0;
        timer = 800;
        stage = 0;
        matchedCount = 0;
        pickState = 0;
        for (int k = 0; k < 16; k++) {
          faceDown[k] = 1;
        }
        for (int k = 0; k < 16; k++) {
          matched[k] = 0;
        }
        repaint();
      }
      if (c.getLabel().equals("Ok")) {
        // Reads the name entered in the box created by Start.
        owner.playerName = owner.nameBox.getString();
        if (owner.playerName.length() > 0) {
          showMessage("Player must match 8 pairs of cards by clicking on a card one at a time. To pick a card, use the phone’s directional button or the numbers “2” (to move up), “4” (to move left), “6” (to move right), and “8” (to move down) on the keypad. To reveal an icon under the chosen card, press on the phone’s directional button or press the number “5” on the keypad. Player is given a time limit to match all pairs.", "candypairs.png");
        } else {
          showMessage("Name must not be blank", "candypairs.png");
        }
      }

      if (c.getLabel().equals("Quit")) {
        owner.quit();
      }
    }

    /**
     * Reads the stored record, and if the new score beats the stored one, replaces the store with
     * a single record holding this player and score.
     */
    public void saveScore(int score, String playerName, String service) {
      RecordStore rs = null;
      String name = "";
      String highScore = "";
      int field = 0;
      int savedScore = 0;

      try {
        rs = RecordStore.openRecordStore(service, true);
        rs.enumerateRecords(null, null, false);
        int numRecords = rs.getNumRecords();
        String list = "";
        // Joins all records as text; the store only ever gains one record per save, and the first
        // record of a new store has id 1.
        for (int i = 1; i <= numRecords; i++) {
          list += new String(rs.getRecord(i));
        }
        // Splits the text on "|": characters before the first bar form the name and those between
        // the first and second bars form the score, so "P1|420" gives name P1 and score 420.
        for (int i = 0; i < list.length(); i++) {
          if (list.substring(i, i + 1).equals("|")) {
            field++;
          } else {
            if (field == 0) {
              name += list.substring(i, i + 1);
            }
            if (field == 1) {
              highScore += list.substring(i, i + 1);
            }
          }
        }
        System.out.println(name);
        System.out.println(highScore);
        // Closed before parsing, so a score that fails to parse still leaves the store closed.
        rs.closeRecordStore();
        // An empty store leaves highScore empty, and parseInt throws. savedScore is then 0, so
        // any positive score is saved.
        savedScore = Integer.parseInt(highScore);
      } catch (Exception rse) {
        savedScore = 0;
        System.out.println(rse);
      }
      // A tie does not replace the stored record.
      if (score > savedScore) {
        try {
          // Deleting first leaves the store with only the new record, which later reads rely on.
          RecordStore.deleteRecordStore(service);
        } catch (Exception ex) {

          System.out.println(ex);
        }


        try {
          rs = RecordStore.openRecordStore(service, true);
          byte[] record = (playerName + "|" + Integer.toString(score)).getBytes();
          rs.addRecord(record, 0, record.length); //save playerName

          rs.closeRecordStore();
        } catch (Exception ex) {
          System.out.println(ex);
        }
      }
    }

    /**
     * Parses the stored record the same way saveScore does and returns the name and score for
     * display.
     */
    public String loadScore(String service) {
      RecordStore rs = null;

      String name = "";
      String highScore = "";
      String list = "";
      int field = 0;


      try {
        // open the RecordStore
        rs = RecordStore.openRecordStore(service, true);

        // get an enumeration for the RecordStore
        rs.enumerateRecords(null, null, false);

        int numRecords = rs.getNumRecords();

        for (int i = 1; i <= numRecords; i++) {
          list += new String(rs.getRecord(i));
        }
        for (int i = 0; i < list.length(); i++) {
          if (list.substring(i, i + 1).equals("|")) {
            field++;
          } else {
            if (field == 0) {
              name += list.substring(i, i + 1);
            }
            if (field == 1) {
              highScore += list.substring(i, i + 1);
            }
          }
        }
        System.out.println(name);
        System.out.println(highScore);
        // close the RecordStore
        rs.closeRecordStore();
      } catch (Exception rse) {
        System.out.println(rse);
        // Any failure to open or read the store gives an empty message.
        return "";
      }
      // An empty store yields a single space, since both parts are empty.
      return name + " " + highScore;
    }

    /**
     * Builds a new form each time with an image, the text and a footer image, and shows it until
     * Continue returns to the canvas.
     */
    void showMessage(String message, String imageLocation) {
      owner.messageForm = new Form("Message");
      ImageItem image = null;
      ImageItem mega = null;
      try {
        image = new ImageItem("", Image.createImage("/" + imageLocation), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
        mega = new ImageItem("", Image.createImage("/mega.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
      } catch (Exception x) {
      }
      owner.messageForm.append(image);
      owner.messageForm.append(message);
      owner.messageForm.append(mega);
      owner.messageForm.addCommand(new Command("Continue", Command.SCREEN, 1));
      // The canvas handles Continue, so the form needs no listener of its own.
      owner.messageForm.setCommandListener(this);
      owner.display.setCurrent(owner.messageForm);
    }
  }
  /**
   * Replaced by each showMessage call.
   */
  Form messageForm;
}
