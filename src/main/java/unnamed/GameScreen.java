/*
 * Runs one of six scenes picked by m_type: a multi-tap word-typing game (14), an item-catching
 * game (11), a timed quiz (12), a paged level text screen (3), a list dialog (1) and a name
 * keyboard (15). A static create method builds each scene and calls its init method. Callers then
 * drive it through drawScene, updateScene, handleKey, setSoftKeys, saveState and hideScene, which
 * each switch on m_type. A scene ends by setting m_bFinish and m_bExitRequested, and saveState
 * passes its result to a ScriptInterpreter. Modes share scratch fields such as m_arrRect,
 * m_arrLines and m_score, and a list dialog also steers the world's main level screen.
 */
package unnamed;

import cs.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance keeps the one m_type its init method set. Fixed arrays bound the data: 20 words,
 * 60 tokens, 20 active items, 4 quiz slots, 20 list items and a 10-byte name.
 */
public class GameScreen {
  public static final short[] m_arrSoundData = {1, 13, 16, 1000, 1100, 1500, 1514, 1526, 2000, 2027, 2500, 3000, 3014, 10000,
      10002, 10003, 10004, 10005, 10006, 10007, 10008, 10010, 10011, 10012, 10014, 10015, 10017, 11000, 11001,
      11002, 11003, 11004, 11005, 11006, 11007};
  /**
   * Number of letters on each key in m_arrKeys. It is the modulus for multi-tap cycling, so five
   * presses on the key with index 5 give letter 5 % 4 = 1 of its letters.
   */
  public static final int[] m_arrKeyCounts = {3, 3, 3, 3, 3, 4, 3, 4};

  /**
   * Letters for key indexes 0 to 7; handleTypingKey maps key codes 50 to 57 onto these indexes by
   * subtracting 50.
   */
  public static final String[] m_arrKeys = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
  /**
   * Number of words loaded by loadWords; at most 20 fit in m_arrWords and m_arrWordLines.
   */
  protected int m_wordCount;
  protected String[] m_arrWords = new String[20];
  // per word: [0] = time limit, [1] = index of the target line
  protected int[][] m_arrWordLines = new int[20][2];
  /**
   * Index of the word now being typed; set only by layoutWord.
   */
  protected short m_wordIndex;

  /**
   * Milliseconds spent on the current word; once it reaches the word's time limit,
   * updateRhythmGame scores the word and ends it.
   */
  protected int m_wordTimer;

  /**
   * Milliseconds since the last digit press; after 800 ms the pending letter is committed to
   * m_typedText.
   */
  protected int m_idleTimer;

  /**
   * How many extra times the pending key was pressed; taken modulo that key's letter count to pick
   * the letter.
   */
  protected short m_keyPressCount;

  /**
   * Index into m_arrKeys of the key whose letter is still pending, or -1 when none is.
   */
  protected short m_currentKey;

  /**
   * Letters already committed for the current word. It never grows longer than the target token,
   * because appendLetter refuses to add past that length.
   */
  protected String m_typedText = new String();
  /**
   * Number of tokens layoutWord produced for the current word text.
   */
  protected int m_lineCount;

  /**
   * Typing game state: 1 while the player types, 2 while a finished word is shown before the next
   * one.
   */
  protected byte m_state;

  /**
   * Milliseconds since setState last changed m_state.
   */
  protected int m_stateTimer;

  // per line: [0] = x, [1] = row
  protected int[][] m_arrLineEntry = new int[60][2];

  /**
   * Catch game movement mode set by the setup methods: 1 for setupFallingDrop, 2 for
   * setupSideDrop, 3 for setupCircleDrop.
   */
  protected int m_layoutMode;

  /**
   * Direction of the player's motion, +1 or -1; in mode 3 it is the step added to m_angle on every
   * update.
   */
  protected int m_moveDir;

  /**
   * Player position in 8.8 fixed point, relative to the lane's top-left corner.
   */
  protected int m_x;
  protected int m_y;

  /**
   * Size in pixels of the player image (place image 75), used for its hit box.
   */
  protected int m_itemWidth;
  protected int m_itemHeight;
  /**
   * Lane geometry: it spans the full screen width and runs from m_laneTop to the bottom of the
   * screen.
   */
  protected int m_laneTop;
  protected int m_laneWidth;
  protected int m_laneHeight;

  /**
   * For mode 3, m_cycle is the number of steps in one orbit and m_angle the current step; each
   * step is 360 / m_cycle degrees.
   */
  protected int m_cycle;
  protected int m_angle;
  /**
   * Half-axes of the ellipse the player orbits in mode 3, chosen so the player image stays inside
   * the lane.
   */
  protected int m_radiusX;
  protected int m_radiusY;

  // five ints per item type: score, image id, remaining count, width, height
  protected int[] m_arrItemRuntime = new int[100];

  /**
   * Number of item types read from the level data; each type uses five ints of m_arrItemRuntime,
   * so at most 20 types fit.
   */
  protected int m_itemCount;

  // five ints per active item: x, y (8.8 fixed point), dx, dy, item type
  protected int[] m_arrActiveItem = new int[100];

  /**
   * Number of items now flying. They occupy the first m_activeCount five-int slots of
   * m_arrActiveItem, at most 20.
   */
  protected int m_activeCount;

  /**
   * Speed factor scaled by 256: item velocities are multiplied by m_speed / 256 both when spawned
   * and on every step.
   */
  protected int m_speed;

  /**
   * Random spread around m_speed for items spawned in mode 3; it must be positive there because it
   * serves as a modulus.
   */
  protected int m_speedVariance;
  /**
   * Score cap: reaching m_maxScore ends the catch game, and updateTargetDrop clamps the score to
   * it.
   */
  protected int m_lastScore;
  protected int m_maxScore;

  /**
   * Percent chance that a falling item uses m_bonusSpeed as its launch angle instead of 0.
   */
  protected int m_bonusChance;

  protected int m_bonusSpeed;

  /**
   * Percent chance that a side item enters from the left edge rather than the right.
   */
  protected int m_startChance;

  /**
   * Accumulated milliseconds not yet consumed by the fixed 10 ms simulation steps.
   */
  protected int m_frameTimer;

  /**
   * Items still to spawn and the total the level started with; the progress bar is drawn from
   * these.
   */
  protected int m_remainingCount;
  protected int m_totalSpawnCount;

  /**
   * Milliseconds since the last spawn; an item spawns once it reaches m_spawnDelay.
   */
  protected int m_spawnTimer;

  protected int m_spawnDelay;

  protected String m_gameTitle;

  /**
   * Base and spread of the random answer durations returned by randomAnswerTime.
   */
  protected short m_answerTimeBase;

  protected short m_answerTimeVariance;

  protected boolean m_bQuizOption;

  protected short m_answerTimeBonus;

  /**
   * Minimum milliseconds between real answers appearing in the quiz slots.
   */
  protected short m_answerInterval;

  /**
   * How long a real answer stays in its slot, in milliseconds.
   */
  protected short m_answerHoldTime;

  /**
   * Quiz time limit in milliseconds; 0 means no limit.
   */
  protected int m_questionTimeLimitMs;

  /**
   * Lives left; a wrong pick costs one, and none left ends the quiz.
   */
  protected short m_livesRemaining;

  protected short m_maxLives;

  /**
   * Index of the question whose answers count as correct.
   */
  protected byte m_activeQuestionIndex;

  protected byte m_questionCount;

  protected String[] m_arrQuestionText;

  protected String[][] m_arrAnswerText;

  protected byte[] m_arrAnswerCount;

  protected byte m_decoyCount;

  protected String[] m_arrDecoyText;

  /**
   * Counts down between real answers; while it is above 0, expired slots get decoys.
   */
  protected int m_nextAnswerCountdown;

  /**
   * Per slot: milliseconds left, the slot's full duration for the percentage, and the question
   * index of its text or -1 for a decoy.
   */
  protected int[] m_arrSlotTime = new int[4];

  protected int[] m_arrSlotTotal = new int[4];

  protected byte[] m_arrSlotQuestion = new byte[4];

  /**
   * Slot chosen by the player, or -1 while none is selected.
   */
  protected byte m_selectedSlot;

  /**
   * Milliseconds left for the current selection; it starts at 1200.
   */
  protected int m_selectionTimer;

  /**
   * Milliseconds since the active question changed; the question flashes while it is below 1001.
   */
  protected int m_questionSwitchTimeMs;

  /**
   * True when the pick came too early or too late to count; such a pick neither scores nor costs a
   * life.
   */
  protected boolean m_selectedIsWrong;

  /**
   * Milliseconds since the quiz started; for the first 2500 ms input and slot timers wait.
   */
  protected int m_elapsedTime;

  protected short[] m_arrSlotIcon = new short[4];

  /**
   * Screen rectangle of each quiz slot as x, y, width, height.
   */
  protected short[][] m_arrSlotRect = new short[4][4];

  static int s_lastDrawMode = -1;

  static boolean m_bNextLoad = false;
  /**
   * When set, clearHint hides the hint countdown even if no hint time limit is active.
   */
  public static boolean m_bNeedBack = false;

  public BitmapFont m_font;

  public GameState m_state_level;

  public Sprite m_spriteAnswer;

  public short m_iconIndex;

  public short m_command;

  public int m_time;

  public int m_startTime;

  public boolean m_bStart;

  /**
   * Index of the first body line on the current page in draw mode 0.
   */
  public int m_pageFirstLine;

  /**
   * Level screen drawing: 0 reveals the body text page by page, 1 is set while a list dialog is
   * shown over it, 2 shows the body as scrollable text.
   */
  public int m_drawMode;

  /**
   * First visible body line in draw mode 2.
   */
  public int m_scrollLine;

  /**
   * Milliseconds left on the hint countdown; level keys are refused while it is positive.
   */
  public int m_helpDelay;

  public int m_helpTimeLimit;

  public boolean m_bHelp;

  public short[] m_arrTextArea = new short[4];
  public short[] m_arrAnswerArea = new short[4];
  public short[] m_arrIconArea = new short[4];

  /**
   * Number of text lines that fit in the text area, computed in initLevelScreen.
   */
  public int m_maxPage;

  /**
   * Height of the body text in lines, computed in setBodyText.
   */
  public int m_bodyLineCount;

  /**
   * For a list dialog, the world's main screen, whose prompt, item, hint and draw mode are set
   * from here.
   */
  protected GameScreen screenGame;

  protected ListMenu m_scrollMenu = new ListMenu();

  protected BitmapFont m_textFont;

  protected String m_helpText = new String();

  /**
   * List dialog timers: the shuffle interval and timer for random selection, and the hint time and
   * countdown that confirm the list automatically.
   */
  protected int m_shuffleInterval;

  protected int m_hintTime;

  protected int m_hintTimer;

  protected int m_shuffleTimer;

  /**
   * Number of picture items set by setList; above 0 the list is drawn as picture rows.
   */
  protected int m_menuItemCount;

  protected short[] m_menuItemData = new short[20];

  /**
   * When true, the selection jumps randomly on a timer and menu keys do not move it.
   */
  protected boolean m_randomAnswerOrder;

  protected boolean m_hasHelpCommand;

  /**
   * Bit i set marks item i of a dialog; see isChoiceSet.
   */
  protected int m_answerMask;

  private BitmapFont m_keyFont;
  private int m_cellWidth;
  private byte m_keyboardFocus;
  /**
   * Name bytes being typed; only the first m_nameLength count, and the name holds at most 10
   * letters.
   */
  private byte[] m_arrNameBytes = new byte[10];
  private int m_nameLength;
  private String m_nameText = new String();
  private int m_selectedLetter;
  /**
   * Keyboard grid size, plus the index and length of its last, possibly shorter, row; the 26
   * letters fill rows left to right.
   */
  private int m_columns;
  private int m_rows;
  private int m_lastRowStart;
  private int m_lastRowCount;
  private int m_boxWidth;
  private int m_boxHeight;
  private short[] m_arrGridArea = new short[4];

  static int s_lastType = -100;

  /**
   * Set when the scene has ended; list and keyboard scenes stop drawing and taking input once it
   * is set.
   */
  public boolean m_bFinish;

  /**
   * Set when the scene asks to be closed; clearExitRequest resets it.
   */
  public boolean m_bExitRequested;

  /**
   * True when the scene must be drawn again; each draw method clears it.
   */
  public boolean m_bRedraw;

  /**
   * Scene kind that selects the branch in every dispatch method: 1, 3, 11, 12, 14 or 15.
   */
  public byte m_type;

  /**
   * Layout sprite of the current mode; computeBounds fills a rectangle for one of its numbered
   * areas.
   */
  protected Sprite m_imgInput;

  protected GameMidlet m_app;

  protected BitmapFont m_smallFont;

  protected int m_score;

  /**
   * Scratch rectangle (x, y, width, height) overwritten by each computeBounds call.
   */
  public short[] m_arrRect = new short[4];

  protected int m_timeLeft;

  /**
   * Typing game: the tokens of the current word, up to 60. Quiz: the texts of the four slots.
   */
  protected String[] m_arrLines;

  protected String m_bodyText = new String();

  /**
   * Catch game: time spent in the end pause. List dialog: time since confirmation, where 0 means
   * not confirmed.
   */
  protected int m_pauseTimer;

  public short m_selectedItem;

  /**
   * Level, list and keyboard scenes set this when first drawn; their key handlers ignore input
   * until then.
   */
  public boolean m_bInit;

  public String m_strPrompt = new String();

  /**
   * Builds a typing game; loadWords supplies its words before play.
   */
  public static GameScreen createRhythmGame() {
    GameScreen game = new GameScreen();
    game.initRhythmGame();
    return game;
  }

  /**
   * Allocates every token and word string so layoutWord can append to them, and binds the small
   * font and layout sprite 47 sized to the screen.
   */
  public void initRhythmGame() {
    m_type = 14;

    m_arrLines = new String[60];
    for (int i = 0; i < 60; ++i) {
      m_arrLines[i] = new String();
    }

    for (int i = 0; i < 20; ++i) {
      m_arrWords[i] = new String();
    }

    m_app = GameMidlet.instance;
    m_smallFont = m_app.font_small;
    m_imgInput = m_app.getObject(47);
    m_imgInput.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
  }

  public void drawRhythmGame(Graphics g) {
    String targetText;
    drawBackground(g);

    // The pending letter is appended only for display, so the player sees which letter the current
    // number of presses selects.
    targetText = m_typedText;
    if (m_typedText.length() < currentWordTarget().length() && m_currentKey >= 0) {
      targetText += m_arrKeys[m_currentKey].charAt(m_keyPressCount % m_arrKeyCounts[m_currentKey]);
    }

    m_imgInput.computeBounds(37, m_arrRect);
    // Rows are one and a half font lines apart for the marker's jump height; yLine is the baseline
    // of the current row.
    int lineHeight = m_smallFont.getLineHeight() * 3 / 2;
    int yLine = m_arrRect[1] + lineHeight;

    // The word's time is split evenly over the tokens up to and including the target, and the
    // marker spends one share on each. Example: a 6000 ms word whose target is token 2 gives three
    // shares of 2000 ms, so at m_wordTimer 4500 the marker is on token 2.
    int wordLines = m_arrWordLines[m_wordIndex][1] + 1;
    int lineDuration = m_arrWordLines[m_wordIndex][0] / wordLines;
    int currentLine0 = m_wordTimer / lineDuration;
    int currentRow = m_arrLineEntry[currentLine0][1];

    // currentX is the centre of the token the marker is jumping to.
    int currentX = m_arrLineEntry[currentLine0][0] + m_smallFont.getTextWidth(m_arrLines[currentLine0]) / 2;

    ImageFrame nextImg = m_app.world.getPlaceImage(75);

    int prevX;
    // Before the first token the start point lies left of the screen, so the marker enters from
    // the left.
    if (currentLine0 == 0) {
      prevX = -currentX - nextImg.getWidth();
    } else {
      prevX = m_arrLineEntry[currentLine0 - 1][0] + m_smallFont.getTextWidth(m_arrLines[currentLine0 - 1]) / 2;
    }

    // Progress through the current share as 0 to 179 degrees; it drives both the horizontal move
    // and the arc. In the example above, 500 ms into a 2000 ms share gives 45.
    int angle = m_wordTimer % lineDuration * 180 / lineDuration;

    int yAdj = 0;
    // When the marker moves to a new row, the rows scroll up by one line while vis runs to 90,
    // which it reaches at angle 60.
    if ((currentLine0 > 0) && (currentRow != m_arrLineEntry[(currentLine0 - 1)][1])) {
      int vis = angle / 2 * 3;
      if (vis < 90) {
        yAdj = m_smallFont.getLineHeight() - GameMidlet.mulSin(m_smallFont.getLineHeight(), vis);
      }
      if (angle < 90) {
        // Pushing the end point out makes the marker reach the screen's right edge at angle 90,
        // because the midpoint prevX + (currentX - prevX) / 2 then equals the screen width.
        currentX = prevX + (GameMidlet.getScreenWidth() - prevX) * 2;
      }
      else {
        // For the second half the start point moves off the left edge, so the marker re-enters
        // from the left onto the new row.
        prevX = -currentX - nextImg.getWidth();
      }
    }

    // The marker is drawn at the linear position between prevX and currentX, lifted by yNext from
    // GameMidlet.mulSin so it travels in an arc.
    int yNext = GameMidlet.mulSin(lineHeight, angle);
    nextImg.draw(g, prevX + (currentX - prevX) * angle / 180 - nextImg.getWidth() / 2, yLine - yNext - nextImg.getHeight());

    for (int i = 0; i < m_lineCount; ++i) {
      // Rows above the current one have scrolled away; later rows are drawn one line below each
      // other.
      if (m_arrLineEntry[i][1] >= currentRow) {
        int y = yAdj + yLine + (m_arrLineEntry[i][1] - currentRow) * m_smallFont.getLineHeight();
        int letterWidth = m_smallFont.getCharWidth('_');
        // Only the target token is drawn cell by cell, with '_' for letters not yet entered and
        // each letter centred in a cell as wide as '_'.
        if (i != m_arrWordLines[m_wordIndex][1]) {
          m_smallFont.draw(g, m_arrLines[i], m_arrLineEntry[i][0], y);
        }
        else {
          int x = m_arrLineEntry[i][0];
          for (int j = 0; j < currentWordTarget().length(); ++j) {
            char letter = '_';
            if (j < targetText.length()) {
              letter = targetText.charAt(j);
            }

            String ch = "" + letter;
            m_smallFont.draw(g, ch, x + (letterWidth - m_smallFont.getCharWidth(letter)) / 2, y);
            x += letterWidth;
          }

          // A cursor after the committed letters blinks with the world's blink phase while typing.
          if ((m_app.world.blinkPhase) && (m_state == 1)) {
            g.setColor(16777215);
            int cursorX = m_typedText.length() * letterWidth + m_arrLineEntry[i][0] - 1;
            g.drawLine(cursorX, y, cursorX, y + m_smallFont.getLineHeight() - 1);
          }

        }

      }

    }

    String label = "Target: " + currentWordTarget();
    m_imgInput.computeBounds(27, m_arrRect);
    m_smallFont.drawInRect(g, label, m_arrRect);

    m_imgInput.computeBounds(36, m_arrRect);

    System.out.println("minigame score");
    m_smallFont.drawInRectStart(g, "Score:" + String.valueOf(m_score).trim(), m_arrRect);

    m_bRedraw = false;
  }

  /**
   * Advances the typing game. In state 1 it commits a pending letter after 800 idle ms and ends
   * the word when its time runs out. In state 2 it waits 2500 ms, then lays out the next word or
   * finishes after the last one.
   */
  public void updateRhythmGame(int deltaTime) {
    m_stateTimer += deltaTime;
    switch (m_state) {
      default:
        break;
      case 2:
        if (m_stateTimer > 2500) {
          if (m_wordIndex < (m_wordCount - 1)) {
            layoutWord(m_wordIndex + 1);
            setState((byte)1);
          } else {
            m_bFinish = true;
            m_bExitRequested = true;
          }
        }
        break;
      case 1:
        // The idle check uses the time before this frame is added, so the letter is committed on
        // the update after the 800 ms have passed.
        if ((m_idleTimer > 800) && (m_currentKey >= 0) && (m_typedText.length() < currentWordTarget().length())) {
          appendLetter(); m_currentKey = -1;
        }

        m_idleTimer += deltaTime;

        m_wordTimer += deltaTime;
        if (m_wordTimer < m_arrWordLines[m_wordIndex][0]) break;
        // Timeout scoring: checkWord with true awards partial credit, and state 2 is then set
        // whether or not the word matched.
        checkWord(true);

        setState((byte)2);
    }
  }

  /**
   * The second soft key is 73 when there is nothing to erase or the word is over, and 69
   * otherwise.
   */
  public void setTypingSoftKeys()
  {
    if (((m_currentKey < 0) && (m_typedText.length() < 1)) || (m_state == 2))
      m_app.setSoftKeyIds(-2147483648, 73);
    else
      m_app.setSoftKeyIds(-2147483648, 69);
  }

  /**
   * Handles typing keys and reports whether a key was consumed. Key -7 peels back one step: a
   * pending letter, then the last committed letter, then it leaves the mode. Digit keys drive
   * multi-tap: pressing the pending key again cycles its letters, and a different key commits the
   * pending letter first.
   */
  public boolean handleTypingKey(int key)
  {
    boolean bConsumed = true;

    switch (m_state) {
      case 1:
        switch (key) {
          case -7:
            if (m_currentKey >= 0) {
              m_currentKey = -1;
            } else if (m_typedText.length() >= 1)
              m_typedText = m_typedText.substring(0, m_typedText.length() - 1);
            else {
              m_app.world.leaveMode();
            }
            break;
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
          case 57:
            if (m_typedText.length() >= currentWordTarget().length())
              break;
            // Any digit press restarts the idle time that would commit the pending letter.
            m_idleTimer = 0;

            // Example: key 52 becomes index 2, the key for "ghi".
            key -= 50;
            if (key == m_currentKey)
            {
              m_keyPressCount += 1;
            } else {
              // Commits the previous key's letter before switching keys; with no pending key this
              // does nothing.
              appendLetter();
              // If that letter filled the word, the new key is dropped so no letter is pending
              // beyond the target's length.
              if (m_typedText.length() < currentWordTarget().length())
                m_currentKey = (short)key;
              else
                m_currentKey = -1;
              m_keyPressCount = 0;
            }
            // Checking after every press lets a correct word end before its time runs out; the
            // pending letter counts toward the match.
            checkWord(false);
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (key) {
          case -7:
            m_app.world.leaveMode();
            break;
        }
        // In state 2 keys are reported as not consumed, even when -7 left the mode.
        bConsumed = false;
        break;
      default:
        bConsumed = false;
        break;
    }

    return bConsumed;
  }

  /**
   * Passes the accumulated typing score to the script.
   */
  public void saveScore(ScriptInterpreter sw) {
    sw.resumeWith(m_score);
  }

  public void onTypingHide()
  {
  }

  public boolean isPunctuation(char ch) {
    return ((ch == ',') || (ch == '.') || (ch == '!') || (ch == '?'));
  }

  /**
   * The target token is measured as one '_' width per letter, matching how drawRhythmGame draws
   * it, so layout and drawing agree.
   */
  public int getLineWidth(int lineIndex) {
    if (lineIndex == m_arrWordLines[m_wordIndex][1]) {
      return m_arrLines[lineIndex].length() * m_smallFont.getCharWidth('_');
    }
    return m_smallFont.getTextWidth(m_arrLines[lineIndex]);
  }

  /**
   * Reads the word list from data, counted in 16-bit shorts from short index idx. The list holds
   * the word count, then for each word a string id, its time limit in ms and the 1-based number of
   * its target among the non-punctuation tokens. Each word is laid out once here to turn that
   * number into a token index.
   */
  public final void loadWords(byte[] data, int idx) {
    int pos = idx;
    m_wordCount = readShort(data, pos++);

    ScriptInterpreter session = m_app.world.session;

    for (int w = 0; w < m_wordCount; ++w) {
      m_arrWords[w] = session.readStringAt(readShort(data, pos++));
      m_arrWordLines[w][0] = readShort(data, pos++);

      m_arrWordLines[w][1] = (readShort(data, pos++) - 1);

      // Laying out the word fills m_arrLines, which the loop below needs in order to see where
      // punctuation tokens sit.
      layoutWord(w);

      // punctuation forms its own line, so shift the target line past it
      int max = m_arrWordLines[w][1];
      // Example: text "Hi, you" gives tokens "Hi", "," and "you". Target number 2 starts as index
      // 1, which is the comma, so max becomes 2 and points at "you".
      for (int i = 0; i <= max; ++i) {
        if (isPunctuation(m_arrLines[i].charAt(0)))
        {
          ++max;
        }
      }

      m_arrWordLines[w][1] = max;
    }

    // Word 0 is laid out again because the loop left the last word's tokens in m_arrLines.
    setState((byte)1);

    layoutWord(0);
  }

  /**
   * Switching state always restarts the state timer.
   */
  protected final void setState(byte state) {
    m_state = state;
    m_stateTimer = 0;
  }

  /**
   * Commits the pending key's current letter; does nothing without a pending key or when the word
   * is already full. It does not clear m_currentKey.
   */
  protected final void appendLetter() {
    if ((m_currentKey < 0) || (m_typedText.length() >= currentWordTarget().length())) {
      return;
    }
    m_typedText += m_arrKeys[m_currentKey].charAt(m_keyPressCount % m_arrKeyCounts[m_currentKey]);
  }

  /**
   * Splits the word text into tokens, positions them in rows and resets the per-word input. A
   * token ends before a space or a punctuation mark, so "Hi, you" yields "Hi", "," and "you";
   * spaces only advance x by the width of a space.
   */
  protected final void layoutWord(int wordIndex)
  {
    m_wordIndex = (short)wordIndex;
    m_wordTimer = 0;
    m_currentKey = -1;
    m_typedText = "";

    String wordSymbols = m_arrWords[m_wordIndex].trim();

    int wordSymbol = 0;
    m_lineCount = 0;
    // Tokens run from x 6 up to 12 pixels before the right screen edge.
    int leftMargin = 6;
    int x = leftMargin;
    int row = 0;
    int right = GameMidlet.getScreenWidth() - 12;

    while (wordSymbol < wordSymbols.length())
    {
      m_arrLines[m_lineCount] = "";
      while ((wordSymbol < wordSymbols.length()) && (wordSymbols.charAt(wordSymbol) == ' ')) {
        ++wordSymbol;

        x += m_smallFont.getCharWidth(' ');
      }

      // The first character is taken unconditionally, so a punctuation mark that starts a token
      // belongs to it.
      while (true)
      {
        m_arrLines[m_lineCount] += wordSymbols.charAt(wordSymbol);
        ++wordSymbol;
        if ((wordSymbol >= wordSymbols.length()) || 
          (wordSymbols.charAt(wordSymbol) == ' ') || isPunctuation(wordSymbols.charAt(wordSymbol)))
        {
          break;
        }
      }

      // A token that would pass the right limit starts a new row at the left margin. A single
      // token wider than the row is still placed there.
      if (x + getLineWidth(m_lineCount) > right) {
        ++row;
        x = leftMargin;

        // punctuation wraps together with the preceding word
        if ((isPunctuation(m_arrLines[m_lineCount].charAt(0))) && (m_lineCount > 0)) {
          // A punctuation token carries the word before it onto the new row, so a mark never
          // starts a row alone; the previous token's position is rewritten.
          m_arrLineEntry[(m_lineCount - 1)][0] = leftMargin;
          m_arrLineEntry[(m_lineCount - 1)][1] = row;
          x = leftMargin + getLineWidth(m_lineCount - 1);
        }
      } 

      // m_arrLineEntry keeps x and row for each token; rows are turned into y only when drawing.
      m_arrLineEntry[m_lineCount][0] = x;
      m_arrLineEntry[m_lineCount][1] = row;

      x += getLineWidth(m_lineCount);
      ++m_lineCount;
    }
  }

  /**
   * Scores the current input, counting a pending letter. An exact match ends the word (state 2)
   * and adds its length. At timeout every matching position adds one more: target "cat" typed as
   * "cot" earns 2, and an exact match found at timeout earns 3 + 3.
   */
  protected final void checkWord(boolean bFullWordEnd) {
    String typed = m_typedText;
    if (m_currentKey >= 0) {
      typed += m_arrKeys[m_currentKey].charAt(m_keyPressCount % m_arrKeyCounts[m_currentKey]);
    }
    if (typed.equals(currentWordTarget()))
    {
      setState((byte)2);

      m_score += typed.length();
    }
    // The input is never longer than the target, so the position loop stays inside it.
    if (bFullWordEnd) {
      for (int i = 0; i < typed.length(); ++i) {
        if (typed.charAt(i) == currentWordTarget().charAt(i))
          ++m_score;
      }
    }
  }

  /**
   * The target is the token at the word's target index, the same token that is drawn as cells.
   */
  protected final String currentWordTarget()
  {
    return m_arrLines[m_arrWordLines[m_wordIndex][1]];
  }

  /**
   * Builds a catch game; the lane, items and speeds come from one of the three setup methods, and
   * resetTargetDrop sets direction and score.
   */
  public static GameScreen createTargetDrop() {
    GameScreen game = new GameScreen();
    game.initTargetDrop();
    return game;
  }

  /**
   * Binds the small font and layout sprite 48 sized to the screen.
   */
  public void initTargetDrop() {
    m_type = 11;
    m_app = GameMidlet.instance;
    m_smallFont = m_app.font_small;
    m_imgInput = m_app.getObject(48);
    m_imgInput.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
  }

  /**
   * Draws the lane clipped to its area, a guide line along the player's path, the player and all
   * active items. It then restores the caller's clip to draw the score, the progress bar and, once
   * the game is over, a centred message.
   */
  public void drawTargetDrop(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int playerX = m_x >> 8;
    int playerY = m_y >> 8;
    drawBackground(g);
    g.setClip(0, m_laneTop, m_laneWidth, m_laneHeight);
    g.setColor(9541886);
    g.fillRect(0, m_laneTop, m_laneWidth, m_laneHeight);
    g.setColor(16777215);
    // Mode 1 draws a horizontal line through the player's centre and mode 2 a vertical line down
    // the lane's middle; mode 3 has none.
    switch (m_layoutMode) {
      case 1:
        g.fillRect(0, m_laneTop + playerY + m_itemHeight / 2 - 1, m_laneWidth, 2);
        break;
      case 2:
        g.fillRect(m_laneWidth / 2 - 1, m_laneTop, 2, m_laneHeight);
        break;
      default:
        break;
    }
    // Positions are stored relative to the lane, so m_laneTop is added to get the screen y.
    m_app.world.getPlaceImage(75).drawAtOffset(g, playerX, m_laneTop + playerY);
    for (int i = 0; i < m_activeCount; i++) {
      int base = i * 5;
      ImageFrame img = m_app.world.getPlaceImage(m_arrItemRuntime[m_arrActiveItem[base + 4] * 5 + 1]);
      int itemX = m_arrActiveItem[base + 0] >> 8;
      int itemY = m_arrActiveItem[base + 1] >> 8;
      img.drawAtOffset(g, itemX, m_laneTop + itemY);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    m_imgInput.computeBounds(24, m_arrRect);
    m_smallFont.drawInRect(g, m_gameTitle + ": " + m_score, m_arrRect);
    m_lastScore = m_score;
    m_imgInput.computeBounds(25, m_arrRect);
    // The bar shows items not yet finished, whether still to spawn or flying, against the total;
    // 15 cuts all four corners.
    drawProgressBar(g, m_arrRect, m_remainingCount + m_activeCount, m_totalSpawnCount, 15);
    m_bRedraw = false;
    if (isTargetDropOver()) {
      String msg = m_app.getString(48);
      // String 47 is shown when every item was spawned and removed; otherwise the game ended by
      // reaching the maximum score and string 48 is shown.
      if (m_activeCount == 0 && m_remainingCount == 0) {
        msg = m_app.getString(47);
      }
      m_smallFont.draw(g, msg, (GameMidlet.getScreenWidth() - m_smallFont.getTextWidth(msg)) / 2,
          (GameMidlet.getScreenHeight() - m_smallFont.getLineHeight()) / 2);
    }
  }

  /**
   * Advances the catch game. While it is not over it spawns items on a timer, moves the player and
   * every item in fixed 10 ms steps, removes items that leave the lane and scores items the player
   * touches. When it is over it waits 1000 ms before finishing. The score is clamped to 0 to
   * m_maxScore on every call.
   */
  public void updateTargetDrop(int deltaTime) {
    m_frameTimer += deltaTime;
    m_spawnTimer += deltaTime;
    if (!isTargetDropOver()) {
      if (m_spawnTimer >= m_spawnDelay) {
        spawnDropItem();
        m_spawnTimer = 0;
      }
      // Mode 3 moves the player once per update rather than per 10 ms step. m_angle wraps within 0
      // to m_cycle - 1 and is turned into degrees; with m_cycle 45 each step is 8 degrees.
      if (m_layoutMode == 3) {
        m_angle += m_moveDir;
        if (m_angle < 0) {
          m_angle += m_cycle;
        } else if (m_angle >= m_cycle) {
          m_angle -= m_cycle;
        }
        // Centre of the lane plus the ellipse offset, minus half the player size, all in 8.8 fixed
        // point.
        m_x = (m_laneWidth / 2 << 8) + GameMidlet.cos8(m_angle * 360 / m_cycle) * m_radiusX - (m_itemWidth / 2 << 8);
        m_y = (m_laneHeight / 2 << 8) + GameMidlet.sin8(m_angle * 360 / m_cycle) * m_radiusY - (m_itemHeight / 2 << 8);
      }
      // fixed 10 ms simulation steps
      while (m_frameTimer > 10) {
        switch (m_layoutMode) {
          case 1:
            {
              // Each step moves half a percent of the lane width: for a 240-pixel lane, 128 * 240
              // / 100 = 307 units, about 1.2 pixels.
              m_x += m_moveDir * 128 * m_laneWidth / 100;
              int pos = m_x >> 8;
              if (pos + m_itemWidth >= m_laneWidth) {
                m_moveDir = -m_moveDir;
                // At an edge the direction flips and the player is put one pixel inside; the shift
                // applies after the subtraction.
                m_x = m_laneWidth - m_itemWidth - 1 << 8;
                break;
              }
              if (pos <= 0) {
                m_moveDir = -m_moveDir;
                m_x = 256;
              }
              break;
            }
          case 2:
            {
              m_y += m_moveDir * 128 * m_laneHeight / 100;
              int pos = m_y >> 8;
              if (pos + m_itemHeight >= m_laneHeight) {
                m_moveDir = -m_moveDir;
                m_y = m_laneHeight - m_itemHeight - 1 << 8;
                break;
              }
              if (pos <= 0) {
                m_moveDir = -m_moveDir;
                m_y = 256;
              }
              break;
            }
          default:
            break;
        }
        int playerX = m_x >> 8;
        int playerY = m_y >> 8;
        for (int i = 0; i < m_activeCount; i++) {
          int base = i * 5;
          int type = m_arrActiveItem[base + 4] * 5;
          int itemX = m_arrActiveItem[base + 0] >> 8;
          int itemY = m_arrActiveItem[base + 1] >> 8;
          int itemW = m_arrItemRuntime[type + 3];
          int itemH = m_arrItemRuntime[type + 4];
          // An item wholly outside the lane is dropped without score. i is decremented because
          // removal shifts the next item into slot i.
          if (itemX + itemW < 0 || itemX > m_laneWidth || itemY + itemH < 0 || itemY > m_laneHeight) {
            removeDropItem(i--, false);
            continue;
          }
          // In mode 1 items bounce off the side walls, as the player does.
          if (m_layoutMode == 1) {
            if (itemX + itemW >= m_laneWidth) {
              m_arrActiveItem[base + 2] = -m_arrActiveItem[base + 2];
              m_arrActiveItem[base + 0] = m_laneWidth - itemW - 1 << 8;
            } else if (itemX <= 0) {
              m_arrActiveItem[base + 2] = -m_arrActiveItem[base + 2];
              m_arrActiveItem[base + 0] = 256;
            }
          }
          // An item is caught when the player box overlaps the item shrunk by 2 pixels on each
          // side.
          if (GameMidlet.intersects(playerX, playerY, m_itemWidth, m_itemHeight, itemX + 2, itemY + 2, itemW - 4, itemH - 4)) {
            removeDropItem(i--, true);
            continue;
          }
          // Velocities already include m_speed from spawning and are scaled by it again on every
          // step.
          m_arrActiveItem[base + 0] += m_arrActiveItem[base + 2] * m_speed / 256;
          m_arrActiveItem[base + 1] += m_arrActiveItem[base + 3] * m_speed / 256;
        }
        // Leftover milliseconds stay for the next update, so the number of steps follows elapsed
        // time, not the frame rate.
        m_frameTimer -= 10;
      }
    } else {
      m_pauseTimer += deltaTime;
      if (m_pauseTimer > 1000) {
        m_bFinish = true;
        m_bExitRequested = true;
      }
    }
    if (m_score < 0) {
      m_score = 0;
    } else if (m_score > m_maxScore) {
      m_score = m_maxScore;
    }
  }

  public void onTargetDropHide() {}

  public void saveTargetDropScore(ScriptInterpreter sw) {
    sw.resumeWith(m_score);
  }

  public void setTargetDropSoftKeys() {
    m_app.setSoftKeyIds(71, 73);
  }

  public boolean handleKey(int key) {
    return handleKey(key, false);
  }

  /**
   * The only control: key -6 reverses the player's direction, which in mode 3 reverses the orbit.
   */
  public boolean handleTargetDropKey(int key) {
    if (key == -6) {
      m_moveDir = -m_moveDir;
      return true;
    }
    return false;
  }

  /**
   * Starts a round with a random direction and a zero score, and forces a redraw.
   */
  public final void resetTargetDrop() {
    m_frameTimer = 0;
    m_moveDir = 1;
    if (GameMidlet.randomInt() % 2 == 1) {
      m_moveDir = -1;
    }
    m_score = 0;
    m_lastScore = -1;
    m_bRedraw = true;
  }

  /**
   * Sets up mode 3. The player starts at step 33 of 45 (45 * 3 / 4), which is 264 degrees. The
   * radii leave half a player width and height of room inside the lane.
   */
  public final void setupCircleDrop(int maxScore, int spawnDelay, int speed, int speedVariance, byte[] data, int offset, int reserved, int titleId) {
    m_cycle = 45;
    m_layoutMode = 3;
    setupTargetDrop(maxScore, spawnDelay, speed, data, offset, reserved, titleId);
    m_speedVariance = speedVariance;
    m_angle = m_cycle * 3 / 4;
    m_radiusX = m_laneWidth / 2 - m_itemWidth / 2;
    m_radiusY = m_laneHeight / 2 - m_itemHeight / 2;
  }

  /**
   * Sets up mode 1. The player starts centred, m_app.getSoftKeyHeight(73) above the lane bottom. A
   * zero bonus chance also zeroes the bonus angle.
   */
  public final void setupFallingDrop(int maxScore, int spawnDelay, int speed, byte[] data, int offset, int reserved, int bonusChance, int bonusSpeed, int titleId) {
    m_layoutMode = 1;
    setupTargetDrop(maxScore, spawnDelay, speed, data, offset, reserved, titleId);
    m_x = (m_laneWidth - m_itemWidth) / 2 << 8;
    m_y = m_laneHeight - m_itemHeight - m_app.getSoftKeyHeight(73) << 8;
    m_bonusSpeed = bonusSpeed;
    m_bonusChance = bonusChance;
    if (m_bonusChance == 0) {
      m_bonusSpeed = 0;
    }
  }

  /**
   * Sets up mode 2: the player starts centred at the lane bottom and moves up and down while items
   * cross the lane horizontally.
   */
  public final void setupSideDrop(int maxScore, int spawnDelay, int speed, byte[] data, int offset, int reserved, int startChance, int titleId) {
    m_layoutMode = 2;
    setupTargetDrop(maxScore, spawnDelay, speed, data, offset, reserved, titleId);
    m_startChance = startChance;
    m_x = (m_laneWidth - m_itemWidth) / 2 << 8;
    m_y = m_laneHeight - m_itemHeight << 8;
  }

  /**
   * Over when every item was spawned and none remains in flight, or when the score reached its
   * maximum.
   */
  public final boolean isTargetDropOver() {
    return m_activeCount == 0 && m_remainingCount == 0 || m_score >= m_maxScore;
  }

  /**
   * Reads the item types, sizes the player from place image 75 and places the lane below the top
   * of layout area 23. The data holds shorts from short index offset: the type count, then for
   * each type its score, image id and how many to spawn.
   */
  protected final void setupTargetDrop(int maxScore, int spawnDelay, int speed, byte[] data, int offset, int reserved, int titleId) {
    m_maxScore = maxScore;
    m_spawnDelay = spawnDelay;
    m_speed = speed;
    ImageFrame player = m_app.world.getPlaceImage(75);
    m_itemWidth = player.getWidth();
    m_itemHeight = player.getHeight();
    m_remainingCount = 0;
    m_itemCount = readShort(data, offset);
    for (int i = 0; i < m_itemCount; i++) {
      m_arrItemRuntime[i * 5 + 0] = readShort(data, offset + 1 + i * 3);
      short imgId = readShort(data, offset + 1 + i * 3 + 1);
      m_app.world.getPlaceImage(imgId);
      m_arrItemRuntime[i * 5 + 1] = imgId;
      m_arrItemRuntime[i * 5 + 2] = readShort(data, offset + 1 + i * 3 + 2);
      m_remainingCount += readShort(data, offset + 1 + i * 3 + 2);
      ImageFrame img = m_app.world.getPlaceImage(m_arrItemRuntime[i * 5 + 1]);
      m_arrItemRuntime[i * 5 + 3] = img.getWidth();
      m_arrItemRuntime[i * 5 + 4] = img.getHeight();
    }
    // The total is kept for the progress bar while m_remainingCount counts down.
    m_totalSpawnCount = m_remainingCount;
    m_imgInput.computeBounds(23, m_arrRect);
    m_laneWidth = GameMidlet.getScreenWidth();
    m_laneTop = m_arrRect[1];
    m_laneHeight = GameMidlet.getScreenHeight() - m_laneTop;
    // String 44 is the default title; a non-negative titleId replaces it with a script string.
    m_gameTitle = m_app.getString(44);
    if (titleId >= 0) {
      m_gameTitle = m_app.world.session.readStringAt(titleId);
    }
  }

  /**
   * Removes active item index, adding its type's score if it was caught. Later slots move down by
   * one, and the copy always runs to the end of the 20-slot array: index 3 copies ints 20 to 99
   * onto 15 to 94.
   */
  protected final void removeDropItem(int index, boolean bCaught) {
    if (bCaught) {
      m_score += m_arrItemRuntime[m_arrActiveItem[index * 5 + 4] * 5 + 0];
    }
    System.arraycopy(m_arrActiveItem, (index + 1) * 5, m_arrActiveItem, index * 5, (20 - index - 1) * 5);
    m_activeCount--;
  }

  /**
   * Spawns one item if any remain. Its type is picked at random, weighted by how many of each type
   * are left. Its start and velocity depend on the mode, and it takes the next free slot.
   */
  protected final void spawnDropItem() {
    if (m_remainingCount <= 0) {
      return;
    }
    // pick an item type weighted by the remaining counts
    int type = -1;
    // Example: remaining counts 2 and 5 give a total of 7. Pick 4 is not below the first
    // cumulative sum 2 but is below 7, so type 1 is used and its count drops to 4.
    int pick = GameMidlet.randomInt() % m_remainingCount;
    int sum = 0;
    for (int i = 0; i < m_itemCount; i++) {
      int base = i * 5;
      sum += m_arrItemRuntime[base + 2];
      if (pick < sum) {
        type = i;
        m_arrItemRuntime[base + 2]--;
        break;
      }
    }
    int slot = m_activeCount * 5;
    int base = type * 5;
    int itemW = m_arrItemRuntime[base + 3];
    int itemH = m_arrItemRuntime[base + 4];
    m_arrActiveItem[slot + 4] = type;
    m_remainingCount--;
    switch (m_layoutMode) {
      case 1:
        {
          // Falling items start at a random x with only their bottom pixel row inside the lane.
          m_arrActiveItem[slot + 0] = GameMidlet.randomInt() % (m_laneWidth - m_arrItemRuntime[base + 3]) << 8;
          m_arrActiveItem[slot + 1] = -m_arrItemRuntime[base + 4] + 1 << 8;
          // With probability m_bonusChance percent the launch angle is m_bonusSpeed, otherwise 0;
          // the vertical speed comes from cos8 and the sideways drift from sin8.
          int angle = m_bonusSpeed;
          if (GameMidlet.randomInt() % 100 >= m_bonusChance) {
            angle = 0;
          }
          int sin = GameMidlet.sin8(angle);
          int cos = GameMidlet.cos8(angle);
          // sin is kept at least 1 so the modulus by sin * 2 below never divides by zero.
          if (sin == 0) {
            sin = 1;
          }
          // randomInt() % (sin * 2) - sin spreads the sideways speed around zero; both speeds are
          // halved by * 128 >> 8 and scaled by m_speed / 256.
          m_arrActiveItem[slot + 2] = ((GameMidlet.randomInt() % (sin * 2) - sin) * 128 >> 8) * m_speed / 256;
          m_arrActiveItem[slot + 3] = (cos * 128 >> 8) * m_speed / 256;
          break;
        }
      case 2:
        {
          // 128 in 8.8 is half a pixel, scaled by m_speed / 256.
          m_arrActiveItem[slot + 2] = 128 * m_speed / 256;
          // m_startChance percent of side items start just left of the lane moving right; the rest
          // start at its right edge moving left, each at a random height.
          if (GameMidlet.randomInt() % 100 < m_startChance) {
            m_arrActiveItem[slot + 0] = -m_arrItemRuntime[base + 3] + 1 << 8;
          } else {
            m_arrActiveItem[slot + 2] = -m_arrActiveItem[slot + 2];
            m_arrActiveItem[slot + 0] = m_laneWidth - 1 << 8;
          }
          m_arrActiveItem[slot + 1] = GameMidlet.randomInt() % (m_laneHeight - m_arrItemRuntime[base + 4]) << 8;
          m_arrActiveItem[slot + 3] = 0;
          break;
        }
      case 3:
        {
          // items fly from the centre towards a random point on the ellipse
          int target = GameMidlet.randomInt() % m_cycle;
          // Each item gets its own speed, m_speed plus a random offset within m_speedVariance,
          // then halved.
          int speed = 128 * (m_speed + GameMidlet.randomInt() % (2 * m_speedVariance) - m_speedVariance) / 256;
          int targetX = (m_laneWidth / 2 << 8) + GameMidlet.cos8(target * 360 / m_cycle) * m_radiusX - (itemW / 2 << 8);
          int targetY = (m_laneHeight / 2 << 8) + GameMidlet.sin8(target * 360 / m_cycle) * m_radiusY - (itemH / 2 << 8);
          // Items start at the lane centre and head for a random point on the player's ellipse.
          m_arrActiveItem[slot + 0] = m_laneWidth / 2 - itemW / 2 << 8;
          m_arrActiveItem[slot + 1] = m_laneHeight / 2 - itemH / 2 << 8;
          // 6553600 is 100 << 16. With a local speed of 128 the divisor is 51200, so an offset of
          // 100 pixels (25600 in 8.8) gives (25600 << 8) / 51200 = 128 units per step, before the
          // per-step m_speed scaling.
          m_arrActiveItem[slot + 2] = (targetX - m_arrActiveItem[slot + 0] << 8) / (6553600 / speed);
          m_arrActiveItem[slot + 3] = (targetY - m_arrActiveItem[slot + 1] << 8) / (6553600 / speed);
          break;
        }
      default:
        break;
    }
    m_activeCount++;
  }

  /**
   * Builds a quiz; setupQuiz supplies its layout, fonts and questions before it is drawn.
   */
  public static GameScreen createQuizGame() {
    GameScreen game = new GameScreen();
    game.initQuizGame();
    return game;
  }

  /**
   * The switch timer starts at 1001, past the flash threshold, so no question flashes before
   * setupQuiz resets it.
   */
  public void initQuizGame() {
    m_type = 12;
    m_arrLines = new String[4];
    for (int i = 0; i < 4; i++) {
      m_arrLines[i] = new String();
    }
    m_questionSwitchTimeMs = 1001;
  }

  /**
   * Draws score, lives and the time bar, then either the intro, where the question slides in, or
   * the four answer slots, the centre icon and the question.
   */
  public void drawQuizGame(Graphics g) {
    drawBackground(g);
    m_imgInput.computeBounds(43, m_arrRect);
    m_smallFont.drawInRect(g, m_app.getString(44) + ": " + m_score, m_arrRect);
    m_imgInput.computeBounds(44, m_arrRect);
    m_smallFont.drawInRect(g, m_app.getString(46) + ": " + m_livesRemaining, m_arrRect);
    m_imgInput.computeBounds(40, m_arrRect);
    drawProgressBar(g, m_arrRect, m_timeLeft, m_questionTimeLimitMs, 15);
    if (m_elapsedTime < 2500) {
      // intro: the question slides into place
      m_imgInput.computeBounds(45, m_arrRect);
      int startY = m_arrRect[1] - m_smallFont.getLineHeight() / 2;
      m_imgInput.computeBounds(35, m_arrRect);
      int endY = m_arrRect[1] + (m_arrRect[3] - m_smallFont.getLineHeight()) / 2;
      int y = endY;
      // The question stays at startY for 750 ms, slides to endY over the next 1000 ms and rests
      // there until 2500 ms; at 1250 ms it is halfway.
      if (m_elapsedTime < 750) {
        y = startY;
      } else if (m_elapsedTime < 1750) {
        y = startY - (startY - endY) * (m_elapsedTime - 750) / 1000;
      }
      m_smallFont.draw(g, m_arrQuestionText[m_activeQuestionIndex], 0, y, GameMidlet.getScreenWidth(), (short) 3);
    } else {
      // Each slot's look follows the share of its time left. At 90% or more it is not drawn. The
      // large font is used from 75% to below 90% and from 0 to below 15%. The small font covers
      // 60% to 75% and 15% to 30%, and the menu font 30% to 60%. From -1% to -100% it is hidden
      // again.
      for (int i = 0; i < 4; i++) {
        // A valid pick pins the slot's time to the selection timer. With the total set to 2400 by
        // selectSlot, the slot runs from 50% toward 0 while the pick is shown.
        if (i == m_selectedSlot && !m_selectedIsWrong) {
          m_arrSlotTime[i] = m_selectionTimer;
        }
        BitmapFont font = m_app.font_big;
        int color = 5451797;
        int percent = m_arrSlotTime[i] * 100 / m_arrSlotTotal[i];
        if (percent < 90) {
          if (percent < 75) {
            if (percent >= 60) {
              font = m_app.font_small;
              color = 11101231;
            } else if (percent >= 30) {
              font = m_app.my_menu_font;
              color = 16750665;
            } else if (percent >= 15) {
              font = m_app.font_small;
              color = 11101231;
            } else if (percent < 0 && percent >= -100) {
              continue;
            }
          }
          int textWidth = font.getTextWidth(m_arrLines[i]);
          short textHeight = font.getLineHeight();
          // A valid pick gets an outline coloured by whether its answer belongs to the active
          // question.
          if (i == m_selectedSlot && !m_selectedIsWrong) {
            g.setColor(m_arrSlotQuestion[m_selectedSlot] == m_activeQuestionIndex ? 710656 : 12058624);
          } else {
            g.setColor(color);
          }
          g.drawRect(m_arrSlotRect[i][0] + (m_arrSlotRect[i][2] - textWidth) / 2 - 1, m_arrSlotRect[i][1] + (m_arrSlotRect[i][3] - textHeight) / 2 - 1,
              textWidth + 2, textHeight + 1);
          font.drawInRect(g, m_arrLines[i], m_arrSlotRect[i]);
        }
      }
      m_imgInput.computeBounds(45, m_arrRect);
      int centerX = m_arrRect[0] + m_arrRect[2] / 2;
      int centerY = m_arrRect[1] + m_arrRect[3] / 2;
      if (m_selectedSlot >= 0) {
        // The pick icon advances one frame every 200 ms of the 1200 ms selection and stops at
        // frame 2.
        int frame = (1200 - m_selectionTimer) / 200;
        if (frame > 2) {
          frame = 2;
        }
        m_app.atlasSpriteData.paint(g, (short) (m_arrSlotIcon[m_selectedSlot] - 16), frame, centerX, centerY);
      } else {
        // Place image 92 marks the centre while nothing is selected.
        ImageFrame img = m_app.world.getPlaceImage(92);
        img.draw(g, centerX - img.getWidth() / 2, centerY - img.getHeight() / 2);
      }
      m_imgInput.computeBounds(35, m_arrRect);
      // The question blinks inside a filled box for its first 1001 ms after it changes.
      if (m_questionSwitchTimeMs < 1001 && m_app.world.blinkPhase) {
        g.setColor(16776960);
        int questionWidth = m_smallFont.getTextWidth(m_arrQuestionText[m_activeQuestionIndex]);
        g.fillRect(m_arrRect[0] + (m_arrRect[2] - questionWidth) / 2 - 1, m_arrRect[1], questionWidth + 2, m_arrRect[3]);
      }
      m_smallFont.drawInRect(g, m_arrQuestionText[m_activeQuestionIndex], m_arrRect);
    }
    m_bRedraw = false;
  }

  /**
   * Advances the quiz after the 2500 ms intro: counts down the time limit and the selection, then
   * refills expired slots. An expired slot gets a real answer of the active question once the
   * answer countdown has elapsed, and a random decoy otherwise.
   */
  public void updateQuizGame(int deltaTime) {
    m_elapsedTime += deltaTime;
    if (m_elapsedTime < 2500) {
      return;
    }
    m_timeLeft -= deltaTime;
    m_questionSwitchTimeMs += deltaTime;
    if (m_selectedSlot >= 0) {
      m_selectionTimer -= deltaTime;
      // After 1200 ms the pick is released, which frees its slot and may change the question.
      if (m_selectionTimer <= 0) {
        releaseSlot();
      }
    }
    // With a limit of 0 the quiz never ends on time.
    if (m_questionTimeLimitMs > 0 && m_timeLeft < 0) {
      m_bFinish = true;
      m_bExitRequested = true;
    }
    m_nextAnswerCountdown -= deltaTime;
    for (int i = 0; i < 4; i++) {
      m_arrSlotTime[i] -= deltaTime;
      if (m_arrSlotTime[i] <= 0 && i != m_selectedSlot) {
        // At most one real answer per countdown: the countdown restarts as soon as one is placed,
        // so other expired slots in the same pass get decoys.
        if (m_nextAnswerCountdown <= 0) {
          m_nextAnswerCountdown = m_answerInterval;
          m_arrSlotTime[i] = m_answerHoldTime;
          m_arrSlotTotal[i] = m_answerHoldTime;
          m_arrLines[i] = m_arrAnswerText[m_activeQuestionIndex][GameMidlet.randomInt() % m_arrAnswerCount[m_activeQuestionIndex]];
          m_arrSlotQuestion[i] = m_activeQuestionIndex;
        } else {
          m_arrSlotTime[i] = randomAnswerTime();
          m_arrSlotTotal[i] = m_arrSlotTime[i];
          m_arrLines[i] = m_arrDecoyText[GameMidlet.randomInt() % m_decoyCount];
          m_arrSlotQuestion[i] = -1;
        }
      }
    }
  }

  public void setQuizSoftKeys() {
    m_app.setSoftKeyIds(Integer.MIN_VALUE, 73);
  }

  public boolean handleQuizKey(int key) {
    // Keys count only after the intro and while time remains, or always with no time limit. The
    // method always reports the key as not consumed.
    if ((m_questionTimeLimitMs == 0 || m_timeLeft > 0) && m_elapsedTime >= 2500) {
      // Keys 1, 2, 5 and 6 pick slots 0, 3, 1 and 2; other keys do nothing.
      switch (key) {
        case 1:
          selectSlot(0);
          break;
        case 2:
          selectSlot(3);
          break;
        case 5:
          selectSlot(1);
          break;
        case 6:
          selectSlot(2);
          break;
        default:
          break;
      }
      return false;
    }
    return false;
  }

  /**
   * Ends the quiz and hands its score to the script.
   */
  public void saveQuizScore(ScriptInterpreter sw) {
    m_bFinish = true;
    m_bExitRequested = true;
    sw.resumeWith(m_score);
  }

  public void onQuizHide() {}

  /**
   * Configures the quiz and reads its texts. From short index questionOffset: the question count,
   * that many question string ids, then per question an answer count and its answer string ids. At
   * decoyOffset: a count and its decoy string ids. Question, answer and decoy counts must be
   * positive, since they serve as moduli.
   */
  public final void setupQuiz(int answerTimeBase, int answerTimeVariance, int option, int answerTimeBonus, int answerInterval, int answerHoldTime, int timeLimit, byte[] data, int questionOffset, int decoyOffset, int lives) {
    initQuizLayout();
    m_answerTimeBase = (short) answerTimeBase;
    m_answerTimeVariance = (short) answerTimeVariance;
    m_bQuizOption = option > 0;
    m_answerTimeBonus = (short) answerTimeBonus;
    m_answerInterval = (short) answerInterval;
    m_answerHoldTime = (short) answerHoldTime;
    // small values are given in seconds
    if (timeLimit < 1000) {
      timeLimit *= 1000;
    }
    // Example: a limit of 60 becomes 60000 ms; 0 stays 0, meaning no limit.
    m_questionTimeLimitMs = timeLimit;
    m_timeLeft = timeLimit;
    m_livesRemaining = (short) lives;
    m_maxLives = (short) lives;
    ScriptInterpreter strings = m_app.world.session;
    int pos = 0;
    m_questionCount = (byte) readShort(data, questionOffset + pos++);
    m_arrQuestionText = new String[m_questionCount];
    m_arrAnswerText = new String[m_questionCount][];
    m_arrAnswerCount = new byte[m_questionCount];
    for (int q = 0; q < m_questionCount; q++) {
      m_arrQuestionText[q] = strings.readStringAt(readShort(data, questionOffset + pos++));
    }
    for (int q = 0; q < m_questionCount; q++) {
      m_arrAnswerCount[q] = (byte) readShort(data, questionOffset + pos++);
      m_arrAnswerText[q] = new String[m_arrAnswerCount[q]];
      for (int a = 0; a < m_arrAnswerCount[q]; a++) {
        m_arrAnswerText[q][a] = strings.readStringAt(readShort(data, questionOffset + pos++));
      }
    }
    int decoyPos = 0;
    m_decoyCount = (byte) readShort(data, decoyOffset + decoyPos++);
    m_arrDecoyText = new String[m_decoyCount];
    for (int i = 0; i < m_decoyCount; i++) {
      m_arrDecoyText[i] = strings.readStringAt(readShort(data, decoyOffset + decoyPos++));
    }
    // Slots start with decoys whose times are staggered by quarters: a 4000 ms duration gives
    // 1000, 2000, 3000 and 4000, so they expire one after another.
    for (int i = 0; i < 4; i++) {
      m_arrSlotTime[i] = randomAnswerTime();
      m_arrSlotTotal[i] = m_arrSlotTime[i];
      m_arrSlotTime[i] = m_arrSlotTime[i] * (i + 1) / 4;
      m_arrLines[i] = m_arrDecoyText[GameMidlet.randomInt() % m_decoyCount];
      m_arrSlotQuestion[i] = -1;
    }
    // releaseSlot picks the first active question. It acts on m_selectedSlot, which is 0 on a new
    // object, so slot 0's time is set to 0 and that slot is refilled on the first update after the
    // intro.
    releaseSlot();
    // Restarting the switch timer makes the first question flash once the slots show.
    m_questionSwitchTimeMs = 0;
  }

  /**
   * Binds quiz layout sprite 44 and gives each slot its icon and its screen rectangle.
   */
  protected final void initQuizLayout() {
    m_app = GameMidlet.instance;
    m_smallFont = m_app.font_small;
    m_imgInput = m_app.getObject(44);
    m_imgInput.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
    m_app.world.getPlaceImage(92);
    m_arrSlotIcon[3] = 21;
    m_arrSlotIcon[1] = 20;
    m_arrSlotIcon[0] = 22;
    m_arrSlotIcon[2] = 23;
    m_imgInput.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
    m_imgInput.computeBounds(50, m_arrSlotRect[3]);
    m_imgInput.computeBounds(47, m_arrSlotRect[1]);
    m_imgInput.computeBounds(48, m_arrSlotRect[0]);
    m_imgInput.computeBounds(49, m_arrSlotRect[2]);
  }

  /**
   * With non-negative random values, returns a time from base - variance up to base + variance -
   * 2: base 3000 and variance 1000 give 2000 to 3998. The variance must be positive.
   */
  protected final int randomAnswerTime() {
    int minTime = m_answerTimeBase - m_answerTimeVariance;
    return minTime + 2 * (GameMidlet.randomInt() % m_answerTimeVariance);
  }

  /**
   * Selects a slot unless a pick is still showing. A slot with under 300 ms left, or with 90% or
   * more left and so not yet shown, is a miss: it neither scores nor costs a life. An unshown slot
   * is also hidden by setting its time to -50. A valid pick scores one if the slot holds an answer
   * to the active question; otherwise it costs a life, and zero lives end the quiz.
   */
  protected final void selectSlot(int slot) {
    if (m_selectedSlot != -1) {
      return;
    }
    m_selectedSlot = (byte) slot;
    m_selectionTimer = 1200;
    int percent = m_arrSlotTime[m_selectedSlot] * 100 / m_arrSlotTotal[m_selectedSlot];
    m_selectedIsWrong = m_arrSlotTime[m_selectedSlot] < 300;
    if (percent >= 90) {
      m_selectedIsWrong = true;
      m_arrSlotTime[m_selectedSlot] = -50;
    }
    if (!m_selectedIsWrong) {
      m_arrSlotTotal[m_selectedSlot] = 2400;
      if (m_arrSlotQuestion[m_selectedSlot] == m_activeQuestionIndex) {
        m_score++;
      } else {
        m_livesRemaining--;
        if (m_livesRemaining <= 0) {
          m_bFinish = true;
          m_bExitRequested = true;
        }
      }
    }
  }

  /**
   * Ends the current pick: its slot's time is set to 0 and a zero-length update refills it at
   * once. After a valid pick a new question is drawn at random, possibly the same one. Only a real
   * change restarts the question flash and the world's frame tick.
   */
  protected final void releaseSlot() {
    m_arrSlotTime[m_selectedSlot] = 0;
    m_selectedSlot = -1;
    updateScene(0);
    byte previousQuestion = m_activeQuestionIndex;
    if (!m_selectedIsWrong) {
      m_activeQuestionIndex = (byte) (GameMidlet.randomInt() % m_questionCount);
    }
    if (previousQuestion != m_activeQuestionIndex) {
      m_questionSwitchTimeMs = 0;
      m_app.world.frameTick = 0;
    }
  }

  /**
   * Builds the level scene for the given world state and fonts.
   */
  public static GameScreen createLevelScreen(GameState level, BitmapFont smallFont, BitmapFont font) {
      GameScreen levelScreen = new GameScreen();
      levelScreen.initLevelScreen(level, smallFont, font);
      return levelScreen;
  }

  /**
   * Binds layout sprite 26 and reads its text, answer and icon areas; no item is selected and the
   * command is -1.
   */
  public final void initLevelScreen(GameState state, BitmapFont smallFont, BitmapFont font) {
      this.m_type = 3;
      this.m_app = GameMidlet.instance;
      this.m_state_level = state;
      this.m_smallFont = smallFont;
      this.m_font = font;
      this.m_drawMode = 0;
      selectItem(-1);
      this.m_command = -1;
      this.m_spriteAnswer = this.m_app.getObject(26);
      updateLayerBounds();
      this.m_spriteAnswer.computeBounds(51, this.m_arrTextArea);
      this.m_spriteAnswer.computeBounds(50, this.m_arrAnswerArea);
      this.m_spriteAnswer.computeBounds(59, this.m_arrIconArea);

      // Lines per page: an area height of 100 with spacing 2 and line height 17 gives 102 / 17 =
      // 6.
      this.m_maxPage = ((this.m_arrTextArea[3] + this.m_smallFont.getSpacing()) / this.m_smallFont.getLineHeight());
  }


  /**
   * Draws the level scene. It shows the picture for m_command, the layout sprite and side bars,
   * then the prompt with its icon, the location name and the footer. The body text is drawn in the
   * style of m_drawMode.
   */
  public final void drawLevel(Graphics g) {
      if (s_lastDrawMode != this.m_drawMode) {
          s_lastDrawMode = this.m_drawMode;

          System.out.println("m_drawMode222:" + s_lastDrawMode);
      }
      switch (this.m_drawMode) {
          case 0:
              this.m_spriteAnswer.setVisible(58, false);
              this.m_spriteAnswer.setVisible(57, false);
              break;
          // Scroll arrows 58 and 57 appear only when there are lines above or below the visible
          // page.
          case 2:
              this.m_spriteAnswer.setVisible(58, (this.m_scrollLine > 0));
              this.m_spriteAnswer.setVisible(57, (this.m_scrollLine + this.m_maxPage < this.m_bodyLineCount));

              break;
          default:
              break;
      }

      // The footer shows while no item or item 0 is selected. It is hidden while an auto-advancing
      // list dialog is on top in draw mode 1.
      boolean bShowBack = this.m_selectedItem <= 0;
      GameScreen topScreen = this.m_state_level.topScreen();
      if ((topScreen.getType() == 1) &&
                      (this.m_drawMode == 1) && (topScreen.isAutoAdvance())) {
          bShowBack = false;
      }

      this.m_spriteAnswer.setVisible(44, bShowBack);

      updateLayerBounds();
    if (this.m_bHelp) {
      this.m_spriteAnswer.setVisible(60, true);
    }

      // Command 1100 shows the background map clipped to layout area 42, with the day period
      // image, placed from the map anchor below area 2 of object 17. Other commands show their
      // place image as the picture.
      if (this.m_command == 1100) {
          this.m_app.setPicture((short)2, null);

          this.m_spriteAnswer.setVisible(21, false);
          this.m_spriteAnswer.setVisible(42, true);

          this.m_spriteAnswer.computeBounds(42, this.m_arrRect);
          g.setClip(this.m_arrRect[0], this.m_arrRect[1], this.m_arrRect[2], this.m_arrRect[3]);

          this.m_app.getObject(17).computeBounds(2, this.m_arrRect);
          int y = this.m_arrRect[1] + this.m_arrRect[3];

          ImageFrame dayImg = this.m_state_level.getPlaceImage(this.m_state_level.getDayPeriod());

          dayImg.draw(g, this.m_state_level.mapAnchorX, y + this.m_state_level.mapAnchorY);

          ImageFrame background = this.m_state_level.getBackgroundImage();

          background.draw(g, this.m_state_level.mapAnchorX, this.m_state_level.mapAnchorY + y + 14);
          g.setClip(0, 0, 1000, 1000);
      } else {
          if (!(this.m_bHelp)) this.m_spriteAnswer.setVisible(60, false);

          this.m_app.setPicture((short)2, this.m_state_level.getPlaceImage(this.m_command));
          this.m_spriteAnswer.setVisible(21, true);
          this.m_spriteAnswer.setVisible(42, false);

          ImageFrame dayImg = this.m_state_level.getPlaceImage(this.m_state_level.getDayPeriod());
          this.m_spriteAnswer.computeBounds(21, this.m_arrRect);

          dayImg.draw(g, (GameMidlet.getScreenWidth() - dayImg.getWidth()) / 2, this.m_arrRect[1]);
      }

      this.m_spriteAnswer.paint(g);
      this.m_state_level.drawSideBars(g, this.m_spriteAnswer, 21);

      this.m_bRedraw = false;

      int promptWidth = this.m_app.my_menu_font.getTextWidth(this.m_strPrompt);
      int x = this.m_arrIconArea[0] + this.m_arrIconArea[2] - promptWidth;
      int textX = this.m_arrAnswerArea[0];

      // With an icon, item 0 puts it in area 48 and keeps the prompt at the answer area's left.
      // Other items use area 49 and right-align the prompt to the icon area's right edge. Icon -2
      // right-aligns the prompt without an icon.
      if (this.m_iconIndex >= 0) {
          ImageFrame icon = this.m_state_level.getPlaceImage(this.m_iconIndex);

          if (this.m_selectedItem == 0) {
              this.m_spriteAnswer.computeBounds(48, this.m_arrRect);
          } else {
              this.m_spriteAnswer.computeBounds(49, this.m_arrRect);
              textX = x;
          }

          icon.draw(g, this.m_arrRect[0], this.m_arrRect[1]);
      } else if (this.m_iconIndex == -2) {
          textX = x;
      }

      // The prompt is centred vertically by its wrapped height within the answer area.
      this.m_app.my_menu_font.draw(g, this.m_strPrompt, textX, this.m_arrAnswerArea[1] + (this.m_arrAnswerArea[3] - this.m_app.my_menu_font.getWrappedHeight(this.m_strPrompt, this.m_arrAnswerArea[2])) / 2, this.m_arrAnswerArea[2]);

      this.m_spriteAnswer.computeBounds(13, this.m_arrRect);
      this.m_app.my_menu_font.drawInRect(g, this.m_state_level.currentLocation, this.m_arrRect);

      if (bShowBack) {
          this.m_spriteAnswer.computeBounds(47, this.m_arrRect);
          this.m_state_level.drawFooter(g, this.m_arrRect);
      }

      switch (this.m_drawMode) {
          case 0: {
              // characters revealed so far
              int wValue = this.m_time * 50 / 1000;
              if (this.m_bStart) {
                  wValue = 32767;
              }
              int textWidth = this.m_arrTextArea[2];

              // With the world's debug flag the text may run across to the right edge of the
              // answer area.
              if (this.m_state_level.debugFlag) {
                  textWidth = this.m_arrAnswerArea[0] + this.m_arrAnswerArea[2] - this.m_arrTextArea[0];
              }

              this.m_smallFont.layoutText(g, this.m_bodyText, this.m_arrTextArea[0], this.m_arrTextArea[1], textWidth, (short)1, this.m_arrTextArea[3], this.m_pageFirstLine, wValue);

              // When the layout was not cut short and the text filled the page or ended, the page
              // counts as fully shown, so the next -6 press turns the page.
              if ((!this.m_smallFont.isTruncated()) && ((this.m_smallFont.isOverflowed()) || (this.m_smallFont.isEndReached()))) {
                  this.m_bStart = true;
              }
              // "..." under the text means more pages follow.
              if (!isBodyDone() && this.m_bStart) {
                  this.m_smallFont.draw(g, "...", 0, this.m_arrTextArea[1] + this.m_arrTextArea[3], GameMidlet.getScreenWidth(), (short)3);
              }
              // The hint countdown is drawn only while a time limit is set.
              if (this.m_helpTimeLimit > 0) {
                  drawHelp(g, this.m_helpDelay, this.m_helpTimeLimit);
              }
              break;
          }
          case 2: {
              System.out.println("infomorde");
              // The clip keeps the scrolled text to whole lines of the text area, and the text is
              // shifted up by m_scrollLine lines.
              g.setClip(this.m_arrTextArea[0], this.m_arrTextArea[1], this.m_arrTextArea[2], this.m_maxPage * this.m_smallFont.getLineHeight());

              System.out.println(" m_arrTextArea[2]:" + this.m_arrTextArea[2]);
              this.m_smallFont.draw(g, this.m_bodyText, this.m_arrTextArea[0], this.m_arrTextArea[1] - this.m_scrollLine * this.m_smallFont.getLineHeight(), this.m_arrTextArea[2]);

              g.setClip(0, 0, 2000, 2000);
              break;
          }
          default:
              break;
      }

      // Marks the scene drawn, so advanceHold starts counting and keys are accepted.
      this.m_bInit = true;
  }

  /**
   * Draws the hint countdown as a sprite frame and a number that shrink as delay runs down. A
   * negative delay counts as 0 and clears the hint. At most 10 seconds are shown, so a 20000 ms
   * limit with 10000 ms left shows 10000 * 10 / 20001 = 4. The + 1 keeps a limit of 0 from
   * dividing by zero.
   */
  public final void drawHelp(Graphics g, int delay, int helpTimeLimit)
  {
      if (delay < 0) {
          delay = 0;
          clearHint();
      }

      int seconds = helpTimeLimit / 1000;
      if (seconds > 10) {
          seconds = 10;
      }
      int frameCount = this.m_app.atlasSpriteData.getPartCount((short)8);

      int wValue = delay * seconds / (helpTimeLimit + 1);

      // The frame runs backwards through the sprite's frames, cycling once per shown second.
      // Example: limit 5000, delay 2500 and 8 frames give 2500 * 5 * 8 / 5001 = 19, 19 % 8 = 3, so
      // frame 8 - 1 - 3 = 4.
      int num = frameCount - 1 - delay * seconds * frameCount / (helpTimeLimit + 1) % frameCount;

      String msg = "" + wValue;

      BitmapFont font = this.m_app.my_menu_font;

      this.m_spriteAnswer.computeBounds(52, this.m_arrRect);
      this.m_app.atlasSpriteData.paint(g, (short)8, num, this.m_arrRect[0], this.m_arrRect[1]);

      this.m_spriteAnswer.computeBounds(55, this.m_arrRect);
      font.draw(g, msg, this.m_arrRect[0] + (this.m_arrRect[2] - font.getTextWidth(msg)) / 2, this.m_arrRect[1] + (this.m_arrRect[3] - font.getLineHeight()) / 2);
  }

  /**
   * Advances the level's timers; the reveal time and hint countdown run only after the scene has
   * been drawn.
   */
  public final void advanceHold(int deltaTime)
  {
      if (this.m_bInit) {
          this.m_time += deltaTime;
          this.m_helpDelay -= deltaTime;
      }
      if (this.m_bStart)
          this.m_startTime += deltaTime;
  }

  /**
   * While a hint countdown runs, the first soft key is Integer.MIN_VALUE instead of 71.
   */
  public final void updateHintKeys()
  {
      if ((this.m_helpDelay > 0) && (this.m_helpTimeLimit > 0)) {
          this.m_app.setSoftKeyIds(-2147483648, 73);
      } else {
          this.m_app.setSoftKeyIds(71, 73);
      }
  }

  public final void updateLayerBounds()
  {
      this.m_spriteAnswer.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
  }

  /**
   * Handles keys for the level scene and reports most keys as consumed. Keys are refused while the
   * hint countdown runs or before the scene has been drawn.
   */
  public final boolean handleLevelKey(int key)
  {
      if (this.m_helpDelay > 0) {
          return false;
      }

      if (!(this.m_bInit))
      {
          return false;
      }
      switch (this.m_drawMode) {
          case 0:
              switch (key) {
                  case -6:
                      // Key -6 first completes the page being revealed; a second press turns the
                      // page, or finishes the level after the last page.
                      if (this.m_bStart) {
                          if (isBodyDone()) {
                              finishLevel();
                              return true;
                          }

                          // Pages are counted in lines: m_pageFirstLine is the first line of the
                          // page.
                          this.m_pageFirstLine += this.m_maxPage;

                          this.m_time = 0;
                          this.m_startTime = 0;
                          this.m_bStart = false;
                          // Clearing m_bInit stops the reveal timer until the new page is drawn.
                          this.m_bInit = false;

                          if (this.m_pageFirstLine >= this.m_bodyLineCount)
                              finishLevel();
                          return true;
                      }
                      this.m_bStart = true;
                      this.m_bInit = false;
                      return true;
                  default:
                      return true;
              }
          case 2:
              switch (key) {
                  case 1:
                      this.m_scrollLine -= 1;
                      this.m_bRedraw = true;
                      break;
                  case 6:
                      this.m_scrollLine += 1;
                      this.m_bRedraw = true;
                      break;
                  default:
                      break;
              }
              if (this.m_scrollLine + this.m_maxPage > this.m_bodyLineCount) {
                  this.m_scrollLine = (this.m_bodyLineCount - this.m_maxPage);
              }
              if (this.m_scrollLine < 0) {
                  this.m_scrollLine = 0;
              }
              break;
          default:
              break;
      }

      return true;
  }

  public final void onLevelHide()
  {
  }

  /**
   * Selects item newItem and takes its icon from the world's slot value; a negative item sets the
   * icon to -1.
   */
  public final void selectItem(int newItem) {
      this.m_bRedraw = true;
      this.m_selectedItem = ((short)newItem);

      if (this.m_selectedItem >= 0) {
          this.m_iconIndex = this.m_state_level.getSlotValue(this.m_selectedItem);
          if (this.m_iconIndex >= 0)
              this.m_state_level.getPlaceImage(this.m_iconIndex);
      }
      else
          this.m_iconIndex = -1;
  }

  /**
   * Shows an item with its slot name as the prompt and text as the body.
   */
  public final void setLevelItem(short slot, String text) {
      selectItem(slot);
      setPrompt(this.m_state_level.getSlotName(slot));
      setBodyText(text);
  }

  /**
   * Changes the picture after evicting the old one. Command 1100 loads the background and clears
   * the item; other commands drop the background bitmap and load their place image.
   */
  public final void setLevelCommand(short command) {
      this.m_state_level.evictScreenPicture();
      if (command == 1100) {
          this.m_state_level.getBackgroundImage();

          selectItem(-1);
      } else {
          this.m_state_level.backgroundBitmap = null;
          this.m_state_level.getPlaceImage(command);
      }

      this.m_bRedraw = true;
      this.m_command = command;
  }

  public final void setPrompt(String newPrompt) {
      this.m_strPrompt = this.m_state_level.substituteVars(newPrompt);
  }

  /**
   * Variables are substituted before the text's height is measured in lines: a wrapped height of
   * 120 with spacing 2 and line height 17 gives 122 / 17 = 7 lines. The reveal then restarts at
   * the first page.
   */
  public final void setBodyText(String text) {
      this.m_bodyText = this.m_state_level.substituteVars(text);
      // m_bodyLineCount is the text's height in lines, rounded the same way as m_maxPage.
      this.m_bodyLineCount = ((this.m_smallFont.getWrappedHeight(this.m_bodyText, this.m_arrTextArea[2]) + this.m_smallFont.getSpacing()) / this.m_smallFont.getLineHeight());

      this.m_bStart = false;
      resetBody();
  }

  public final void resetBody()
  {
      this.m_bInit = false;
      this.m_pageFirstLine = 0;
      this.m_time = 0;
  }

  public final boolean isBodyDone() {
      return this.m_maxPage + this.m_pageFirstLine >= this.m_bodyLineCount;
  }

  /**
   * Stops the hint only when one is active or m_bNeedBack is set, clearing both hint times and
   * hiding area 52.
   */
  public final void clearHint()
  {
      if ((this.m_helpTimeLimit > 0) || (m_bNeedBack)) {
          m_bNeedBack = false;
          this.m_spriteAnswer.setVisible(52, false);
          this.m_bRedraw = true;

          this.m_helpDelay = 0;
          this.m_helpTimeLimit = 0;
      }
  }

  /**
   * Requests exit, turns off help and the hint, and in game mode 9 calls setHudVisible(false,
   * true).
   */
  public final void finishLevel()
  {
      this.m_bExitRequested = true;
      if (this.m_bHelp) {
          this.m_spriteAnswer.setVisible(60, false);
          this.m_bRedraw = true;
      }
      this.m_bHelp = false;

      clearHint();

      byte gameMode = this.m_state_level.gameMode;

      if (gameMode == 9) {
          this.m_app.setHudVisible(false, true);
      }
  }

  /**
   * Builds a list dialog that draws over the world's main screen.
   */
  public static GameScreen createTextScreen(BitmapFont font)
  {
      GameScreen screen = new GameScreen();
      screen.initTextScreen(font);
      return screen;
  }

  /**
   * The main screen is set to an empty body, item 0 and draw mode 1 while the dialog is shown.
   */
  public final void initTextScreen(BitmapFont font) {
      this.m_type = 1;
      this.screenGame = GameMidlet.instance.world.mainScreen;
      this.m_textFont = font;
      this.m_bRedraw = true;

      this.m_scrollMenu.setDrawBackground(false);
      this.screenGame.setBodyText("");
      this.screenGame.selectItem(0);
      this.screenGame.m_drawMode = 1;
  }

  /**
   * Converts all of data into big-endian shorts and passes them to setList, where idx is a short
   * index; an odd last byte is ignored.
   */
  public final void setListData(int count, byte[] data, int idx) {
    short[] values = new short[data.length / 2];
    for (int i = 0; i < values.length; ++i) {
      values[i] = readShort(data, i);
    }
    setList(count, values, idx);
  }

  /**
   * Builds a picture list of count items taken from items[offset] on, at most 20, each labelled
   * with string 41 and its 1-based number.
   */
  public final void setList(int count, short[] items, int offset) {
    m_app = GameMidlet.instance;

    m_scrollMenu.resetItems();
    m_scrollMenu.setup((byte)1, m_app.font_small, "", 3, 0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight(), 2);
    m_scrollMenu.bindViewport(m_app.getObject(40), (short)30, (short)32, (short)32, (short)34, (short)33);
    m_scrollMenu.font = m_app.font_small;
    m_scrollMenu.setInset(m_app.atlasSpriteData.getWidth((short)59) + m_app.atlasSpriteData.getWidth((short)76) + 4);
    m_scrollMenu.regroup();
    m_scrollMenu.setTitle(m_app.getString(42));

    m_menuItemCount = count;
    for (int i = 0; i < m_menuItemCount; ++i) {
      m_menuItemData[i] = items[(offset + i)];
      m_scrollMenu.addItem(i, m_app.getString(41) + " " + (i + 1));
    }
  }

  /**
   * Shows a dialog whose selection jumps at random; the shuffle interval is lengthened by 30%, so
   * 1000 ms becomes 1300 ms.
   */
  public final void showDialog(String title, int shuffleInterval, String items, int answerMask, int hintTime, int item) {
    showDialogEx(true, title, items, answerMask, hintTime, item);

    m_shuffleInterval = shuffleInterval;
    if (30 > 0) {
      m_shuffleInterval += m_shuffleInterval * 30 / 100;
    }
    m_shuffleTimer = m_shuffleInterval;
  }

  /**
   * Fills the menu with the '|'-separated parts of items and sets the main screen's prompt and
   * item. A positive hintTime starts a hint countdown. Empty parts between separators are kept,
   * but an empty or blank part after the last separator is not added. Items whose bit is set in
   * answerMask get setChecked(false).
   */
  public final void showDialogEx(boolean bRandomOrder, String title, String items, int answerMask, int hintTime, int item) {
    m_app = GameMidlet.instance;

    m_scrollMenu.resetItems();

    m_helpText = items;
    m_answerMask = answerMask;
    m_randomAnswerOrder = bRandomOrder;

    screenGame.setPrompt(title);
    screenGame.selectItem(item);

    if (hintTime > 0) {
      setHintTimer((short)hintTime);
    }

    m_app.setupScreen(m_scrollMenu, (short)-2, (short)2);
    m_scrollMenu.setTitle(title);

    int length = items.length();
    int numLines = 1;
    for (int i = 0; i < length; ++i) {
      if (items.charAt(i) == '|') {
        ++numLines;
      }
    }

    // items are separated by '|'
    int start = 0;
    for (int i = 0; i < length; ++i) {
      if (items.charAt(i) == '|') {
        m_scrollMenu.addItem(m_scrollMenu.count, items.substring(start, i));
        if (isChoiceSet(m_scrollMenu.count - 1))
          m_scrollMenu.setChecked(m_scrollMenu.count - 1, false);
        start = i + 1;
      }
    }
    if (items.substring(start).trim().length() > 0) {
      m_scrollMenu.addItem(m_scrollMenu.count, items.substring(start));
      if (isChoiceSet(m_scrollMenu.count - 1)) {
        m_scrollMenu.setChecked(m_scrollMenu.count - 1, false);
      }
    }

    // A random-order list starts at a random selection.
    if (m_randomAnswerOrder) {
      m_scrollMenu.selectValue(GameMidlet.randomInt() % m_scrollMenu.count);
    }
  }

  /**
   * Draws the list unless it is finished. During the confirm pause the selection blinks with the
   * world's blink phase. Picture lists draw m_menuItemCount + 6 rows with the selected row at the
   * top, so empty rows fill the space below the last item. Rows other than the selected one are
   * covered with tiled image 48.
   */
  public final void drawListMenu(Graphics g) {
    if (m_bFinish) {
      return;
    }
    m_bInit = true;
    boolean bBlink = (m_pauseTimer <= 0) || (m_app.world.blinkPhase);

    m_scrollMenu.layout();

    if (m_menuItemCount > 0) {
      m_app.unloadScreen(m_scrollMenu);
      m_scrollMenu.getViewport().paintAt(g, 0, 0);
    }

    m_scrollMenu.paintFocused(g, bBlink);

    m_app.drawScreenSprites(g, m_scrollMenu);
    if (m_hasHelpCommand) {
      screenGame.drawHelp(g, m_hintTimer, m_hintTime);
    }

    if (m_menuItemCount > 0) {
      for (int i = 0; i < m_menuItemCount + 6; ++i) {
        Sprite viewport = m_scrollMenu.getViewport();
        Sprite cell = m_app.getObject(39);
        viewport.computeBounds(31, m_arrRect);

        // Row i sits (i - selected) cell heights below the viewport top; rows above it fall
        // outside the clip.
        int y = m_arrRect[1] + (i - m_scrollMenu.selected) * cell.height;

        g.setClip(m_arrRect[0] + 6, m_arrRect[1], m_arrRect[2] - 12, m_arrRect[3]);

        g.clipRect(m_arrRect[0], y, m_arrRect[2], cell.height);
        g.setColor(4671303);
        g.fillRect(0, 0, 1000, 1000);

        if (i < m_menuItemCount) {
          short itemIdx = m_app.world.getSlotValue(m_menuItemData[i]);
          m_app.world.getPlaceImage(itemIdx).draw(g, m_arrRect[0], y);
        }

        if (m_scrollMenu.selected != i) {
          m_app.world.getPlaceImage(48).tileRegion(g, m_arrRect[0], y, m_arrRect[2], cell.height);
        }

        cell.setRect(m_arrRect[0], y, cell.width, cell.height);
        cell.paint(g);
      }

      m_bRedraw = false;
    }
  }

  /**
   * Advances the list. After confirmation it waits until 1200 ms, then finishes. Otherwise it runs
   * the hint countdown, which confirms with key -6 when it expires, and moves a random-order
   * selection each shuffle interval.
   */
  public final void updateListMenu(int deltaTime)
  {
    if (m_pauseTimer > 0) {
      m_pauseTimer += deltaTime;
      if (m_pauseTimer >= 1200) {
        finishListMenu();
      }
      return;
    }

    if (!m_bInit) {
      return;
    }
    if (m_hasHelpCommand) {
      m_hintTimer -= deltaTime;
      if (m_hintTimer <= 0) {
        handleKey(-6);
        return;
      }
    }

    if (m_randomAnswerOrder) {
      m_shuffleTimer -= deltaTime;
      if (m_shuffleTimer <= 0) {
        int idx;
        // Draws indexes until one differs from the current selection.
        do {
          idx = GameMidlet.randomInt() % m_scrollMenu.count;
        } while (idx == m_scrollMenu.selected);
        m_scrollMenu.selectValue(m_scrollMenu.getValue(idx));
        // Overshoot is carried over: a timer of -40 with interval 1300 restarts at 1260.
        m_shuffleTimer = m_shuffleInterval + m_shuffleTimer;
      }
    }
  }

  /**
   * Handles list keys once the list has been drawn. Random-order lists ignore navigation. Key -6
   * finishes an ordinary list at once, while random-order or hinted lists first start a 1200 ms
   * blinking pause. Keys during the pause are refused.
   */
  public final boolean handleListMenu(int key) {
    if (m_pauseTimer >= 1)
    {
      return false;
    }
    if ((!m_bFinish) && (m_bInit)) {
      if (!m_randomAnswerOrder) {
        m_scrollMenu.handleKey(key);
      }
      if (key == -6) {
        if ((!m_randomAnswerOrder) && (!m_hasHelpCommand)) {
          finishListMenu();
        }
        else {
          // The pause starts at 1 so updateListMenu's positive-timer check picks it up.
          m_pauseTimer = 1;

          m_app.world.frameTick = 0;
          m_app.world.blinkPhase = true;
        }
      }
      return true;
    }

    return false;
  }

  public void setListSoftKeys() {
    m_app.setSoftKeyIds(71, 73);
  }

  public final void onListMenuHide()
  {
  }

  public final void saveListIndex(ScriptInterpreter sw) {
    sw.resumeWith((short)m_scrollMenu.getSelected());
  }

  /**
   * Starts the list's hint countdown at delay plus 30%, so 1000 becomes 1300 with the timer at
   * 1299, and shows area 52 on the main screen.
   */
  public final void setHintTimer(short delay)
  {
      this.m_hintTime = delay;
      if (30 > 0) {
          this.m_hintTime += this.m_hintTime * 30 / 100;
      }
      this.m_hintTimer = (this.m_hintTime - 1);

      this.m_hasHelpCommand = true;
      this.screenGame.m_spriteAnswer.setVisible(52, true);
  }

  boolean isAutoAdvance() {
    return m_randomAnswerOrder;
  }

  /**
   * Tests bit index of the mask: mask 5 marks items 0 and 2.
   */
  public final boolean isChoiceSet(int index) {
    return ((m_answerMask >> index & 0x1) == 1);
  }

  /**
   * Ends the dialog and returns the main screen to paged text with the hint area hidden.
   */
  protected final void finishListMenu()
  {
    m_bFinish = true;
    m_bExitRequested = true;

    this.screenGame.m_drawMode = 0;

    this.screenGame.m_spriteAnswer.setVisible(52, false);
  }

  public static GameScreen createKeyboard(BitmapFont font, int cellWidth) {
    GameScreen screen = new GameScreen();
    screen.initKeyboard(font, cellWidth);
    return screen;
  }

  /**
   * Keeps the font and cell width; setKeyboardText builds the layout.
   */
  public final void initKeyboard(BitmapFont font, int cellWidth)
  {
    m_type = 15;

    m_keyFont = font;

    m_cellWidth = cellWidth;

    m_bRedraw = true;
  }

  /**
   * Sets the prompt and starting name, then lays out a centred box with the letter grid. The
   * starting text must fit the 10-byte name buffer.
   */
  public final void setKeyboardText(String prompt, String text) {
    this.m_app = GameMidlet.instance;
    this.m_strPrompt = prompt;
    this.m_nameText = text;
    this.m_nameLength = this.m_nameText.length();
    System.arraycopy(this.m_nameText.getBytes(), 0, this.m_arrNameBytes, 0, this.m_nameLength);
    this.m_imgInput = this.m_app.getObject(38);
    this.m_imgInput.setRect(0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight());
    this.m_imgInput.computeBounds(24, this.m_arrGridArea);

    // fewest rows (2..5) whose columns fit the available width
    int maxColumns = this.m_arrGridArea[2] / this.m_cellWidth;
    int rows;
    // Example: a 150-pixel area with 14-pixel cells fits 10 columns. Two rows would need 13
    // columns and three rows need 9, so the grid is 3 rows of 9, with a last row of 8 starting at
    // 18.
    for (rows = 2; rows <= 5; rows++) {
      int columns = 26 / rows;
      if (columns * rows < 26) {
        columns++;
      }
      if (maxColumns >= columns) {
        this.m_columns = columns;
        break;
      }
    }
    this.m_rows = rows;
    this.m_keyFont.getHeightForLines(this.m_rows);
    // The box is widened to fit the prompt in area 24 but never made narrower than it was.
    int minWidth = this.m_imgInput.width;
    int promptWidth = this.m_keyFont.getTextWidth(this.m_strPrompt);
    this.m_imgInput.fitSize(24, promptWidth, -1);
    if (minWidth >= this.m_imgInput.width) {
      this.m_imgInput.width = minWidth;
    }
    this.m_boxWidth = this.m_imgInput.width;
    this.m_boxHeight = this.m_imgInput.height;
    this.m_imgInput.setRect((GameMidlet.getScreenWidth() - this.m_boxWidth) / 2, (GameMidlet.getScreenHeight() - this.m_boxHeight) / 2, this.m_boxWidth, this.m_boxHeight);
    this.m_imgInput.computeBounds(36, this.m_arrGridArea);
    this.m_lastRowStart = (this.m_rows - 1) * this.m_columns;
    this.m_lastRowCount = 26 - this.m_lastRowStart;
  }

  /**
   * Draws the keyboard box: the name, the prompt, the 26-letter grid centred on its widest row,
   * and the Del and Done buttons. Focus 3 shows only the prompt and the empty-name notice, string
   * 43.
   */
  public final void drawKeyboard(Graphics g)
  {
    if (this.m_bFinish) {
      return;
    }
    this.m_bInit = true;

    this.m_imgInput.setRect((GameMidlet.getScreenWidth() - this.m_boxWidth) / 2, (GameMidlet.getScreenHeight() - this.m_boxHeight) / 2, this.m_boxWidth, this.m_boxHeight);
    drawBackground(g);

    this.m_imgInput.computeBounds(35, this.m_arrRect);

    if (this.m_keyboardFocus == 3) {
      drawLineInfo(g, 24, this.m_strPrompt);
      drawLineInfo(g, 36, this.m_app.getString(43));

      return;
    }

    if (this.m_nameText != null) {
      this.m_keyFont.draw(g, this.m_nameText, this.m_arrRect[0], this.m_arrRect[1], this.m_arrRect[2], (short)3);
    }

    drawLineInfo(g, 24, this.m_strPrompt);

    int letter = 0;
    int y = this.m_arrGridArea[1];
    int maxWidth = 0;

    // A full row's width is its cells up to the last one plus the last letter's own width.
    for (int i = 0; i < this.m_rows - 1; ++i) {
      char lastInRow = (char)(97 + (i + 1) * this.m_columns - 1);
      int rowWidth = this.m_cellWidth * (this.m_columns - 1) + this.m_keyFont.getCharWidth(lastInRow);

      if (maxWidth < rowWidth) {
        maxWidth = rowWidth;
      }
    }

    int left = this.m_arrGridArea[0] + (this.m_arrGridArea[2] - maxWidth) / 2;

    for (int row = 0; row < this.m_rows; ++row) {
      int x = left;

      for (int col = 0; (col < this.m_columns) && (letter < 26); ++col) {
        String s = "" + (char)(97 + letter);
        int offset = (this.m_cellWidth - this.m_keyFont.getTextWidth(s)) / 2;
        int charWidth = this.m_keyFont.drawChar(g, (char)(97 + letter), x + offset, y);
        // The focused letter is drawn again over a filled box.
        if (this.m_keyboardFocus == 0 && letter == this.m_selectedLetter) {
          g.setColor(16777215);
          g.fillRect(x - 1 + offset, y, charWidth + 2, this.m_keyFont.getLineHeight());
          this.m_keyFont.drawChar(g, (char)(97 + letter), x + offset, y);
        }
        ++letter;
        x += this.m_cellWidth;
      }

      y += this.m_keyFont.getLineHeight() + this.m_keyFont.getSpacing();
    }

    // Del and Done are 42 pixels wide and sit 4 pixels either side of the screen's centre.
    int centerX = GameMidlet.getScreenWidth() / 2;
    int delX = centerX - 42 - 4;
    g.setColor(16777215);
    if (this.m_keyboardFocus == 1) {
      g.fillRect(delX, y - 1, 42, this.m_keyFont.getLineHeight() + 2);
    }
    this.m_keyFont.draw(g, "Del", delX, y, 42, (short)3);

    int doneX = centerX + 4;
    if (this.m_keyboardFocus == 2) {
      g.fillRect(doneX, y - 1, 42, this.m_keyFont.getLineHeight() + 2);
    }
    this.m_keyFont.draw(g, "Done", doneX, y, 42, (short)3);

    this.m_bRedraw = false;
  }

  // focus: 0 = letters, 1 = Del, 2 = Done, 3 = empty name notice
  public final boolean handleKeyboardKey(int keyPressed)
  {
    // Handles keyboard keys once drawn and not finished. Key -7 deletes the last letter, or leaves
    // when the name is empty, and -6 acts on the focus. Keys 1, 2, 5 and 6 move focus within the
    // grid and between the grid and the buttons.
    if ((!this.m_bFinish) && (this.m_bInit)) {
      // In the empty-name notice, -7 leaves and -6 returns to Done; other keys fall through to
      // normal handling.
      if (this.m_keyboardFocus == 3) {
        switch (keyPressed) {
          case -7:
            this.m_app.world.leaveMode();
            return true;
          case -6:
            this.m_keyboardFocus = 2;
            return true;
          default:
            break;
        }
      }

      switch (keyPressed) {
        case -7:
          if (this.m_nameLength > 0) {
            this.m_nameLength -= 1;
            updateNameText();
          }
          else {
            this.m_app.world.leaveMode();
          }
          return true;
        case -6:
          switch (this.m_keyboardFocus) {
            case 0:
              this.m_arrNameBytes[this.m_nameLength] = (byte)(97 + this.m_selectedLetter);
              // first letter is upper case
              if (this.m_nameLength == 0) {
                this.m_arrNameBytes[this.m_nameLength] -= 32;
              }
              this.m_nameLength += 1;
              updateNameText();
              // A full name of 10 letters moves focus to Done.
              if (this.m_nameLength >= 10) {
                this.m_keyboardFocus = 2;
              }
              break;
            case 1:
              if (this.m_nameLength > 0) {
                this.m_nameLength -= 1;
                updateNameText();
              }
              break;
            case 2:
              // Done with an empty name shows the notice instead of finishing.
              if (this.m_nameLength == 0) {
                this.m_keyboardFocus = 3;
                break;
              }
              this.m_bExitRequested = true;
              this.m_bFinish = true;
              break;
            default:
              break;
          }
          break;
        case 1: {
          int up = this.m_selectedLetter - this.m_columns;
          switch (this.m_keyboardFocus) {
            case 0:
              if (up >= 0) {
                this.m_selectedLetter = up;
              }
              break;
            case 1:
            case 2:
              // With a full name, moving up from the buttons is refused. Otherwise focus enters
              // the last row a third of the way along from Del, or two thirds from Done: for a
              // last row of 8 starting at 18, Del gives 20 and Done 23.
              if (this.m_nameLength >= 10) {
                break;
              }
              if (this.m_keyboardFocus == 2) {
                this.m_selectedLetter = this.m_lastRowStart + 2 * this.m_lastRowCount / 3;
              }
              if (this.m_keyboardFocus == 1) {
                this.m_selectedLetter = this.m_lastRowStart + this.m_lastRowCount / 3;
              }
              this.m_keyboardFocus = 0;
              break;
            default:
              break;
          }
          break;
        }
        case 2:
          switch (this.m_keyboardFocus) {
            case 0:
              moveInRow(-1);
              break;
            case 2:
              this.m_keyboardFocus = 1;
              break;
            default:
              break;
          }
          break;
        case 5:
          switch (this.m_keyboardFocus) {
            case 0:
              moveInRow(1);
              break;
            case 1:
              this.m_keyboardFocus = 2;
              break;
            default:
              break;
          }
          break;
        case 6:
          switch (this.m_keyboardFocus) {
            case 0: {
              int down = this.m_selectedLetter + this.m_columns;
              // Moving down past the letters leads to Del from the left half of the columns and to
              // Done from the right half. If the column has no letter in the last row, the
              // selection goes to 25, the last letter. With 9 columns, 10 goes to 19, 17 goes to
              // 25 and 20 goes to Del.
              if (down >= 26) {
                if (down / this.m_columns > this.m_rows - 1) {
                  if (down % this.m_columns < this.m_columns / 2) {
                    this.m_keyboardFocus = 1;
                    break;
                  }
                  this.m_keyboardFocus = 2;
                  break;
                }
                this.m_selectedLetter = 25;
                break;
              }
              this.m_selectedLetter = down;
              break;
            }
            default:
              break;
          }
          break;
        default:
          break;
      }
      return true;
    }

    return false;
  }

  public final void onKeyboardHide()
  {
  }

  /**
   * Resumes the script with 0 and hands it the typed name through its text field.
   */
  public final void saveKeyboard(ScriptInterpreter sw)
  {
    sw.resumeWith(0);
    sw.text = this.m_nameText;
  }

  /**
   * Starts with focus on Done and an empty name.
   */
  public final void resetKeyboard()
  {
    this.m_keyboardFocus = 2;
    this.m_selectedLetter = 0;
    this.m_nameLength = 0;
  }

  /**
   * The second soft key is 69 while a name exists and the notice is not shown, 73 otherwise.
   */
  public void setKeyboardSoftKeys()
  {
    if ((this.m_nameLength > 0) && (this.m_keyboardFocus != 3)) {
      this.m_app.setSoftKeyIds(71, 69);
    } else {
      this.m_app.setSoftKeyIds(71, 73);
    }
  }

  private final void drawLineInfo(Graphics g, int area, String text)
  {
    this.m_imgInput.computeBounds(area, this.m_arrRect);
    this.m_keyFont.draw(g, text, this.m_arrRect[0], this.m_arrRect[1], this.m_arrRect[2], (short)3);
  }

  private final void updateNameText()
  {
    // The string is built from all 10 bytes and cut to m_nameLength, so bytes left from deleted
    // letters never show.
    this.m_nameText = new String(this.m_arrNameBytes);
    if (this.m_nameText.length() > this.m_nameLength)
      this.m_nameText = this.m_nameText.substring(0, this.m_nameLength);
  }

  // moves the selection within its row, wrapping around
  private final void moveInRow(int step)
  {
    // Example with 9 columns: from 20, a step of +1 gives (21 + 9) % 9 + 18 = 21. From 25 it gives
    // 26, past the letters, so it wraps to 18. From 18, a step of -1 gives 26 and goes to 25.
    int row = this.m_selectedLetter / this.m_columns;
    int next = (this.m_selectedLetter + step + this.m_columns) % this.m_columns + row * this.m_columns;
    if (next >= 26) {
      if (step > 0) {
        next = this.m_lastRowStart;
      } else {
        next = 25;
      }
    }
    this.m_selectedLetter = next;
  }

  /**
   * A new screen starts dirty so it is drawn at least once.
   */
  public GameScreen()
  {
    this.m_bRedraw = true;
  }

  public byte getType()
  {
    return this.m_type;
  }

  public boolean isDirty()
  {
    return this.m_bRedraw;
  }

  // List and keyboard screens draw only their own box, so the screens beneath stay visible.
  public boolean isOverlay()
  {
    return (this.m_type == 1) || (this.m_type == 15);
  }

  public boolean isFinished()
  {
    return this.m_bFinish;
  }

  public boolean isExitRequested()
  {
    return this.m_bExitRequested;
  }

  public void clearExitRequest()
  {
    this.m_bExitRequested = false;
  }

  /**
   * Draws the scene for m_type; unknown types draw nothing.
   */
  public void drawScene(Graphics g)
  {
    if (s_lastType != this.m_type) {
      s_lastType = this.m_type;

      System.out.println("m_type*************1:" + s_lastType);
    }
    switch (this.m_type) {
      case 1:
        drawListMenu(g);
        break;
      case 3:
        drawLevel(g);
        break;
      case 11:
        drawTargetDrop(g);
        break;
      case 12:
        drawQuizGame(g);
        break;
      case 14:
        drawRhythmGame(g);
        break;
      case 15:
        drawKeyboard(g);
        break;
      default:
        break;
    }
  }

  /**
   * Type 15 has no timed behaviour, so it is not updated.
   */
  public void updateScene(int deltaTime)
  {
    switch (this.m_type) {
      case 1:
        updateListMenu(deltaTime);
        break;
      case 3:
        advanceHold(deltaTime);
        break;
      case 11:
        updateTargetDrop(deltaTime);
        break;
      case 12:
        updateQuizGame(deltaTime);
        break;
      case 14:
        updateRhythmGame(deltaTime);
        break;
      default:
        break;
    }
  }

  public void setSoftKeys()
  {
    switch (this.m_type) {
      case 1:
        setListSoftKeys();
        break;
      case 3:
        updateHintKeys();
        break;
      case 11:
        setTargetDropSoftKeys();
        break;
      case 12:
        setQuizSoftKeys();
        break;
      case 14:
        setTypingSoftKeys();
        break;
      case 15:
        setKeyboardSoftKeys();
        break;
      default:
        break;
    }
  }

  /**
   * Routes a key to the handler of m_type; unknown types report it as not consumed.
   */
  public boolean handleKey(int keyPressed, boolean bStartTimer)
  {
    switch (this.m_type) {
      case 1:
        return handleListMenu(keyPressed);
      case 3:
        return handleLevelKey(keyPressed);
      case 11:
        return handleTargetDropKey(keyPressed);
      case 12:
        return handleQuizKey(keyPressed);
      case 14:
        return handleTypingKey(keyPressed);
      case 15:
        return handleKeyboardKey(keyPressed);
      default:
        return false;
    }
  }

  /**
   * Level screens and unknown types resume the script with 0.
   */
  public void saveState(ScriptInterpreter sw)
  {
    switch (this.m_type) {
      case 1:
        saveListIndex(sw);
        break;
      case 11:
        saveTargetDropScore(sw);
        break;
      case 12:
        saveQuizScore(sw);
        break;
      case 14:
        saveScore(sw);
        break;
      case 15:
        saveKeyboard(sw);
        break;
      default:
        sw.resumeWith(0);
        break;
    }
  }

  public void hideScene()
  {
    switch (this.m_type) {
      case 1:
        onListMenuHide();
        break;
      case 3:
        onLevelHide();
        break;
      case 11:
        onTargetDropHide();
        break;
      case 12:
        onQuizHide();
        break;
      case 14:
        onTypingHide();
        break;
      case 15:
        onKeyboardHide();
        break;
      default:
        break;
    }
  }

  // reads the big-endian short at the given short index
  public static short readShort(byte[] arrData, int nIndex)
  {
    // Example: bytes 1 and 44 give 300. The high byte keeps its sign, so bytes -1 and -1 give -1.
    return (short)((arrData[(nIndex * 2)] << 8) + (arrData[(nIndex * 2 + 1)] & 0xFF));
  }

  /**
   * Paints the layout sprite of the current mode.
   */
  public void drawBackground(Graphics g)
  {
    m_imgInput.paint(g);
  }

  // what: bit mask of the corners to cut (1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left)
  public static final void drawProgressBar(Graphics g, short[] area, int value, int maxValue, int what)
  {
    g.setColor(16777215);
    g.fillRect(area[0], area[1], area[2], area[3]);

    g.setColor(16304128);
    // The fill is proportional: value 30 of 120 over 80 px gives 20 px. A maxValue of 0 (no limit)
    // leaves it empty, and values above the maximum overflow the area.
    int fillWidth = maxValue == 0 ? 0 : value * area[2] / maxValue;
    g.fillRect(area[0], area[1], fillWidth, area[3]);

    // A line marks the fill's edge whenever anything is filled.
    if (fillWidth > 0) {
      g.setColor(14184512);
      g.drawLine(area[0] + fillWidth, area[1], area[0] + fillWidth, area[1] + area[3] - 1);
    }

    // Each set bit of what paints one corner pixel with colour 0.
    g.setColor(0);
    if ((what & 0x8) != 0) g.fillRect(area[0], area[1] + area[3] - 1, 1, 1);
    if ((what & 0x4) != 0) g.fillRect(area[0] + area[2] - 1, area[1] + area[3] - 1, 1, 1);
    if ((what & 0x1) != 0) g.fillRect(area[0], area[1], 1, 1);
    if ((what & 0x2) != 0) g.fillRect(area[0] + area[2] - 1, area[1], 1, 1);
  }
}
