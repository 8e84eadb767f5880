/*
 * Runs a MIDlet game on a worker thread, started by startApp, that loops every 10 ms: it drains
 * the one-slot key event queue, advances the current mode under KEY_HANDLER_LOCK, then forces a
 * repaint. The byte mode field selects the behaviour: 3 loads resources one step per frame behind
 * a splash, 4 shows data-driven menus, 1 runs the game world, 17 shows a final error, and 111 and
 * 112 draw demo prompts. Menus come from one byte table read through the shared dataPos cursor,
 * and screens sit on a small stack of menu ids. Saves go to RecordStore stores named key~0, key~1
 * and so on, and palette images are rebuilt as PNG bytes in memory.
 */
package cs.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.GameState;
import unnamed.GameView;
import unnamed.HttpDownloader;
import unnamed.ImageFrame;
import unnamed.KeyHandler;
import unnamed.ListMenu;
import unnamed.ResourceArchive;
import unnamed.ScrollList;
import unnamed.Sprite;
import unnamed.SpriteSet;

/*
 * MIDlet entry point
 */
public class GameMidlet extends MIDlet implements Runnable
{	
	/**
	 * Set before each repaint request and cleared only when repaintView also services the repaint
	 * at once, so it stays true after a deferred request.
	 */
	public boolean repainting;
	private long defaultDemoTime = 120000L;
	public static boolean LOG = false;
	/**
	 * Filled in run from the "Game-Purchase-URL" application property and opened by OpenUrl when
	 * the left key code -6 is pressed in mode 111; getAppProperty gives null when the property is
	 * absent.
	 */
	private String productUrl = "";
	/**
	 * Filled in run from the "GMGUrl" application property and opened from mode 112 with key code
	 * -6.
	 */
	private String moreGameUrl = "";
    /**
     * When true, updateGame returns before reading the clock, so lastFrame_t keeps its old value
     * and the first update after resuming is clamped to 1500 ms.
     */
    public boolean updatesPaused;
    /**
     * Milliseconds spent in the current mode; setMode zeroes it and updateGame adds the clamped
     * frame time. The splash waits until it passes 2000.
     */
    protected int modeTime;
    //keep track of last keypressed 
    public static boolean keyPress = false;
    /**
     * After each update the run loop, if keyPress is set, sends this code to view.keyReleased and
     * then sets it to 0.
     */
    public static int lastKeyPress = -100;
    public boolean bRun = true;
    /**
     * Soft key codes set through setSoftKeys; values 69, 71, 65 and 73 name icons in
     * drawSoftKeyIcon, and Integer.MIN_VALUE means no key is drawn.
     */
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public BitmapFont defaultFont = null;
    /**
     * Held by startApp and around every updateGame call in the run loop, so a resume cannot
     * interleave with a logic update.
     */
    public static final Object KEY_HANDLER_LOCK = new Object();
    protected Thread t_worker;
    protected Display disp;
    public GameView view;
    protected long lastFrame_t;
    protected long lastElapsed;
    /**
     * Current application mode; -1 until initSession calls setMode(3). setMode refuses any change
     * once it is 17, while keyDown, triggerMenuAction and updateLogic also assign 4, 111 and 112
     * directly, which skips the resets setMode performs.
     */
    public byte mode = -1;
    /**
     * Screen size read by getScreenWidth and getScreenHeight for all layout here.
     */
    public static int SCR_MAX_X;
    public static int SCR_MAX_Y;
    public boolean pause;
    public boolean endApp;
    /**
     * Set by initDisplay before anything else runs; the static helpers openResource, startSound
     * and stopSound reach the instance through it.
     */
    public static GameMidlet current;
    /**
     * Parallel with codeMenu: entry i of this vector holds the digit sequence and entry i of
     * codeMenu holds the code that matchMenuKey returns for it.
     */
    Vector v_menu = new Vector(  );
    Vector codeMenu = new Vector(  );
    /**
     * Length of the longest registered sequence; matchMenuKey uses it to decide how many old
     * characters to drop from typedKeys.
     */
    int maxCodeLen = 0;
    /**
     * Rolling record of the last keys typed, digits as themselves and any other key as '-', so a
     * non-digit breaks a sequence.
     */
    StringBuffer typedKeys = new StringBuffer( 12 );
    //time used to demo logic
    long demoStart_t = -1L;
    /**
     * Demo length in ms, parsed in run from the "Demo-Time" property given in seconds (for example
     * "120" gives 120000). If the property is missing or not a number it stays 0, so the expiry
     * check passes on the next loop after demoStart_t is set.
     */
    private long demoDuration;
    /**
     * Downloader driven by updateDownload; load step 1 starts it and resetDownload, clearDownload
     * and the completion paths reset it.
     */
    HttpDownloader tkrap_download_task = new HttpDownloader(  );
    /**
     * Download phase: 0 idle, 1 counting down before the request, 2 waiting on the request, 3
     * while the success handler runs, 4 while the failure handler runs.
     */
    short downloadState;
    /**
     * Counts down by each frame's delta from downloadDelayInit, which the constructor sets to 2000
     * ms, before the request is sent.
     */
    int downloadDelay;
    int downloadDelayInit;
    byte[] downloadPostData;
    String downloadUrl;
    /**
     * Body of the last completed download, taken from the downloader; parseList reads it as a
     * tagged list and saveDownloaded stores it as a pack. clearDownload sets it back to null.
     */
    byte[] downloadData;
    int downloadStatus;
    int downloadLength;
    /**
     * One-shot flag: the next poll of an in-flight download treats the request as failed and
     * clears the flag.
     */
    boolean downloadCancel;
    /**
     * True between markFrameStart and markFrameEnd, which bracket each updateLogic call.
     */
    public boolean frameActive;
    public boolean frameDelayed;
    /**
     * frameDelayed is set by pauseFor and cleared at the end of each frame; frameStart_t is the
     * clock reading at frame start, pulled back by pauseFor.
     */
    public boolean skipFrame;
    public long frameStart_t;
    /**
     * One-slot key event queue: eventTypes holds 0 for empty, 1 for press or 2 for release,
     * eventArgs the boxed key code; both index fields stay at 0. Access is synchronized on the
     * eventTypes array.
     */
    protected int[] eventTypes = new int[ 1 ];
    protected Object[] eventArgs = new Object[ 1 ];
    protected int eventReadPos = 0;
    protected int eventWritePos = 0;
    /**
     * Held by dispatchEvents for the whole drain, so at most one thread processes key events at a
     * time.
     */
    protected static final Object EVENT_LOCK = new Object(  );
    public static Random rnd = new Random( System.currentTimeMillis(  ) );
    /**
     * Offsets of the eight spinner dots inside the 18 by 17 box drawn by drawProgress; the dot at
     * index animate % 8 is filled red, the rest drawn as grey outlines.
     */
    public static final int[][] SPINNER_DOTS = { { 13, 7 }, { 12, 11 }, { 8, 12 }, { 4, 11 }, { 3, 7 }, { 4, 3 }, { 8, 2 }, { 12, 3 } };
    // first resource id of each resource pack
    public static final short[] RESOURCE_PACKS = { 1, 13, 16, 1000, 1100, 1500, 1514, 1526, 2000, 2027, 2500, 3000, 3014, 10000,
            10002, 10003, 10004, 10005, 10006, 10007, 10008, 10010, 10011, 10012, 10014, 10015, 10017, 11000, 11001,
            11002, 11003, 11004, 11005, 11006, 11007 };
    /**
     * Sized by the first byte of the level stream in loadLevel and filled through setAtlas; index
     * 0 is the menu sprite set after load step 5.
     */
    public SpriteSet[] atlases;
    /**
     * Sized by loadLevel's second byte; load step 5 puts images 1001 and 1002 in slots 0 and 1,
     * and saveDownloaded drops slot 1 while writing a pack.
     */
    public ImageFrame[] pictures;
    /**
     * numConstants ints read by loadLevel right after the two counts and returned by getConstant.
     */
    public int[] constants;
    public byte numConstants;
    // object data
    public short numObjects;
    /**
     * numObjects sprites read from the level stream; fixed indexes such as 0, 1, 9, 10, 26, 31, 32
     * and 43 are used below as soft key frames, menu frames and HUD panels.
     */
    public Sprite[] objects;
    public static boolean MODE_DEMO = false;
    // sine of 0..90 degrees in 16.16 fixed point
    static final int[] SIN_TABLE = { 0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742,
            15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767,
            31772, 32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695,
            45525, 46340, 47142, 47930, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577,
            56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672,
            62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496,
            65526, 65535 };
    static final int[] TAN_TABLE = { 0, 17560, 37837, 65536, 113511, 244583, 655360000 };
    static final int[] TAN_TABLE_NEG = { -244583, -113511, -65536, -37837, -17560, -1143 };
    //Resource pools: the latter is replaced at runtime with the streamed assets
    public ResourceArchive rt = new ResourceArchive(  );
    /**
     * Archive that holds the active game's content: either rt itself for the built-in content or a
     * pack loaded from a saved slot. saveGame records which of the two it is, and getMenuFor picks
     * it for ids of 10000 and above.
     */
    public ResourceArchive dly;
    /**
     * Frames since the last setMode. In mode 3 it is also the load step index for tryLoadStep and
     * the progress value drawn out of 8 under the splash.
     */
    public int stateFrame;
    public int totalTime;
    /**
     * Milliseconds added each frame; paintGame scrolls the menu 16 banner one pixel per 50 ms of
     * it and zeroes it once the text has passed.
     */
    public int iTime_;
    public static GameMidlet instance;
    public GameState world = new GameState(  );
    String title;
    String message;
    public ImageFrame splash_screen;
    public SpriteSet atlasSpriteData;
    /**
     * Scratch x, y, width, height array that drawStats reuses for every computeBounds result.
     */
    public short[] hudBounds = new short[ 4 ];
    /**
     * Points to the same font as my_menu_font from load step 3 on.
     */
    public BitmapFont font_big;
    public BitmapFont my_menu_font;
    public BitmapFont font_small;
    public BitmapFont font_tiny;
    /**
     * Cleared by showMenuScreen and set on the first mode-4 paint; keyDown ignores menu keys until
     * then, so no key reaches a screen that has not been painted.
     */
    public boolean menuLoaded;
    /**
     * Packs offered for download, filled by parseList as parallel name and pack-path arrays;
     * pruneSubs drops entries whose names match a saved slot.
     */
    public int subCount;
    public String[] subNames;
    public String[] subPacks;
    /**
     * Number of filled save slots, 0 to 2, with names and record store keys in savedSlotNames and
     * savedSlotFiles; slotNo is the slot or offered pack the current command works on.
     */
    public int savedSlotCount;
    public int slotNo;
    public String[] savedSlotNames = new String[ 2 ];
    public String[] savedSlotFiles = new String[ 2 ];
    /**
     * Text scrolled after "DEMO VERSION" on menu 16; load step 5 sets it from string 39 and an
     * "info" tag in a downloaded list replaces it.
     */
    public String my_message_string;
    /**
     * Loading caption from string 18, drawn beside the spinner when drawProgress has no total.
     */
    public String progressText;
    /**
     * hudVisible is the target state of the stats panel; hudTimer counts ms since the last change,
     * and 600 or more means the slide has finished.
     */
    public boolean hudVisible;
    public int hudTimer;
    /**
     * Set by handleCommand for ids 24 and 25; while it is set, rebuilding menu 16 keeps iTime_ so
     * the banner does not restart.
     */
    boolean flag_back;
    /**
     * Last slot command used to start a game while one was in progress; command 47 re-enters it.
     */
    public short lastMenuID;
    /**
     * Menu 16 plays sound 3007 once when this is true and then clears it; setMode(1) and the
     * constructor set it again.
     */
    public boolean firstFrame;
    public int animate;
    public boolean saveDisabled;
    /**
     * Set by every setMode and whenever a menu key triggers an action, and cleared at the start of
     * each updateLogic, so keys arriving in between are dropped by keyDown.
     */
    public boolean inputLocked;
    public int cheatCode;
    /**
     * Set after the splash is painted once; until then paintHud draws the generic centred box
     * instead of the bar under the image.
     */
    public boolean splashDrawn;
    /**
     * Set by checkDemoPause when the app is paused in mode 1 and cleared by updateLogic in any
     * other mode.
     */
    public boolean pausedInGame;
    /**
     * Raw string table from resource 14; getString reads offsets from it directly, and stringCount
     * is the count read from its header.
     */
    private byte[] stringData;
    private short stringCount;
    private static boolean soundOn;
    public static final Object renderLock_ = new Object(  );
    /**
     * Used here only to start and stop sounds.
     */
    public KeyHandler keys = new KeyHandler( this );
    public static byte startMode_ = -1;
    /**
     * Screens indexed by menu id; isScreenLoaded marks the ones pushScreen built, which
     * clearScreens drops on entering mode 1.
     */
    public ScrollList[] screens;
    public boolean[] isScreenLoaded;
    private static final int MENU_STACK_SIZE = 12;
    /**
     * stackMenuID holds the menu ids from the base screen up; stackDepth is the index of the top
     * entry, -1 when empty.
     */
    public short[] stackMenuID = new short[ MENU_STACK_SIZE ]; //menus to follow in RT
    public short stackDepth = -1;
    /**
     * Menu table: it begins with one big-endian short offset per menu id, and itemTableOffset
     * locates a second table with one offset per item id.
     */
    public byte[] dataMenus;
    /**
     * Shared read cursor for dataMenus. Every reader moves it, so code that must return to a
     * position saves and restores it, as loadScreen and loadScreenItems do.
     */
    public int dataPos;
    public int itemTableOffset;
    public byte menuCount;
    public byte menuVer;
    /**
     * Bit flags tested by checkFlag for positive flag ids; load step 6 sets bit 1.
     */
    public int flagsCopy;
    /**
     * Screen object shared by every openScreen id that had none of its own, and rebuilt on every
     * paint in modes 111 and 112.
     */
    public ScrollList modalOverlay;
    /**
     * Static scratch state for decodeImages and encodePng: the CRC table is built once, while the
     * PNG buffer, its write position and the palette are replaced per image or image set, so only
     * one image can be built at a time.
     */
    private static int[] crc32Table_;
    private static byte[] pngBuffer;
    private static int pngPos;
    private static byte[] paletteBytes;
    public static String lastMessage = null;
    public byte flag_show_screen = 2;
    public String sAMM = "Checking Subscription";
    String URL = null;
    String URL_FALLBACK = null;
    public long checkStart_t = -1L;
    public long checkElapsed = 0L;
    public static int recordBlockSize = 16384;
    /**
     * One-byte array that loadSave returns when a magic header's length does not match the data,
     * so callers see non-null data in that case.
     */
    public static final byte[] EMPTY_BYTES = new byte[ 1 ];

    /**
     * Stops sound, asks the platform to open the link, then exits whether or not the request
     * threw.
     */
    private final void OpenUrl( String url )
    {
        stopSound(  );
        try
        {
            platformRequest( url );
        }
        catch ( Exception e )
        {
            e.printStackTrace(  );
        }
        tryDestroy(  );
    }
    public final void setSoftKeyIds( int x, int y )
    {
        leftSoftKey = x;
        rightSoftKey = y;
    }
    /**
     * Must run before anything that uses current, view or disp; the constructor calls it first.
     */
    public void initDisplay(  )
    {
        current = this;
        view = new GameView( this );
        disp = Display.getDisplay( this );
        disp.setCurrent( view );
    }
    public static int getScreenWidth(  )
    {
        return SCR_MAX_X;
    }
    public static int getScreenHeight(  )
    {
        return SCR_MAX_Y;
    }
    /**
     * Copies the whole resource into memory in 256-byte chunks. Any failure, including id -1 for
     * which openResource returns null, ends in the catch and gives null.
     */
    public static byte[] readResource( int id )
    {
        try
        {
            DataInputStream dis = openResource( id );
            ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
            byte[] buf = new byte[ 256 ];
            int read;
            while ( ( read = dis.read( buf, 0, 256 ) ) != -1 )
            {
                bos.write( buf, 0, read );
            }
            dis.close(  );
            return bos.toByteArray(  );
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    /**
     * Scans the ascending start ids from the end and returns the first start not above id; for
     * example 1510 gives 1500 and 10009 gives 10008. Ids below 1 give -1.
     */
    public static int findPack( int id )
    {
        for ( int i = RESOURCE_PACKS.length - 1; i >= 0; i-- )
        {
            if ( id >= RESOURCE_PACKS[ i ] )
                return RESOURCE_PACKS[ i ];
        }
        return -1;
    }
    /**
     * Pack layout: an int, a byte count, count short ids, count int offsets measured from the
     * start of the pack, then the data. Asking for a pack's own start id returns the whole stream.
     * The last entry is returned as a stream positioned at its data and running to the end of the
     * pack; any other entry is copied into memory with its length taken from the next offset.
     */
    public static DataInputStream openResource( int id )
    {
        if ( id == -1 )
            return null;
        try
        {
            int pack = findPack( id );
            DataInputStream dis = new DataInputStream( current.getClass(  ).getResourceAsStream( "/" + pack ) );
            if ( pack == id )
                return dis;
            dis.readInt(  );
            byte count = dis.readByte(  );
            // Every id is read even after a match, so the stream always ends up just past the id
            // list.
            int index = -1;
            for ( int i = 0; i < count; i++ )
            {
                if ( id == dis.readShort(  ) )
                    index = i;
            }
            boolean isLast = index == count - 1;
            // Moves to this entry's offset. skip may skip fewer bytes than asked, so each such
            // loop repeats until the remainder reaches 0.
            if ( index > 0 )
            {
                int toSkip = index * 4;
                while ( ( toSkip = ( int ) ( toSkip - dis.skip( toSkip ) ) ) > 0 ) {}
            }
            int start = dis.readInt(  );
            int len = -1;
            if ( !isLast )
                len = dis.readInt(  ) - start;
            // Bytes consumed so far are the int, the count byte, the ids, the skipped offsets and
            // the one or two offsets read. Example: count 3, index 1, offsets 50 and 80: 4+1+6
            // ids, skip 4, read 4, read 4 gives 23 bytes, so 27 more reach offset 50 and the entry
            // is 30 bytes long.
            int toSkip = start - index * 4 - 1 - 4 - 4 - count * 2 - ( !isLast ? 4 : 0 );
            while ( ( toSkip = ( int ) ( toSkip - dis.skip( toSkip ) ) ) > 0 ) {}
            if ( isLast )
                return dis;
            byte[] data = new byte[ len ];
            dis.readFully( data );
            dis.close(  );
            return new DataInputStream( new ByteArrayInputStream( data ) );
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    /**
     * Registers a digit sequence that matchMenuKey recognises and returns item for.
     */
    void addMenuItem( int item, String label )
    {
        v_menu.addElement( label );
        codeMenu.addElement( new Integer( item ) );
        int len = label.length(  );
        if ( len > maxCodeLen )
            maxCodeLen = len;
    }
    int getMenuCode( int item )
    {
        return ( ( Integer ) codeMenu.elementAt( item ) ).intValue(  );
    }
    String getMenuLabel( int item )
    {
        return ( String ) v_menu.elementAt( item );
    }
    /**
     * Appends the key to typedKeys and returns the code of the first registered sequence that the
     * typed text now ends with, or -1. Because sequences are matched as suffixes, digits typed
     * earlier do not prevent a match.
     */
    int matchMenuKey( int keyCode )
    {
        char dig = '-'; // not a digit
        if ( ( keyCode >= 48 ) && ( keyCode <= 57 ) ) //digits
            dig = ( char ) ( 48 + ( keyCode - 48 ) );
        typedKeys.append( dig );
        // Example: with maxCodeLen 8, the 13th character makes 13, so the first 4 are dropped and
        // 9 remain, which still holds the longest sequence.
        if ( typedKeys.length(  ) > 12 )
            typedKeys.delete( 0, 12 - maxCodeLen );
        // check typed key sequence against the registered codes
        for ( int i = 0; i < v_menu.size(  ); i++ )
        {
            String label = getMenuLabel( i );
            if ( typedKeys.toString(  ).endsWith( label ) )
                return getMenuCode( i );
        }
        return -1;
    }
    public static void logMessage( String msg )
    {
    }
    /**
     * Does nothing when hasGameData fails. On a resume with the worker still alive only onResume
     * runs; otherwise initSession puts mode 3 in place before the new thread's first update.
     */
    public void startApp(  )
    {
        synchronized ( KEY_HANDLER_LOCK )
        {
            if ( !hasGameData(  ) )
                return;
            pause = false;
            if ( t_worker != null && t_worker.isAlive(  ) )
            {
                onResume(  );
                return;
            }
            initSession(  );
            t_worker = new Thread( this );
            t_worker.start(  );
            t_worker.setPriority( 1 );
        }
    }
    /**
     * destroyApp(true) saves preferences first. A MIDletStateChangeException keeps the app alive,
     * while any other exception is ignored and the app still ends; endApp lets the run loop
     * finish.
     */
    public boolean tryDestroy(  )
    {
        boolean done = true;
        try
        {
            destroyApp( true );
        }
        catch ( MIDletStateChangeException ex )
        {
            done = false;
        }
        catch ( Exception e )
        {
        }
        if ( done )
        {
            endApp = true;
            notifyDestroyed(  );
        }
        return true;
    }
    public void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
		pause = false;
        onDestroy(  );
    }
    /**
     * Silences sound and, in mode 1, marks the game as paused through checkDemoPause.
     */
    public void pauseApp(  )
    {
        stopSound(  );
        pause = true;
        checkDemoPause(  );
    }
    /**
     * Reads the three application properties once, then runs the frame loop until endApp. An
     * exception inside one iteration is swallowed and the loop continues with the next.
     */
    public void run(  ) 
    {
        // Moreinfo URL
        try
        {
            productUrl = getAppProperty( "Game-Purchase-URL" );
        }
        catch ( Exception e )
        {
            e.printStackTrace(  );
        }
        // Moregames URL
        try
        {
            moreGameUrl = getAppProperty( "GMGUrl" );
        }
        catch ( Exception e )
        {
            e.printStackTrace(  );
        }
        // Demo timeout
        try
        {
            String dt_str = getAppProperty( "Demo-Time" );
            if ( dt_str != null )
                demoDuration = Integer.parseInt( dt_str ) * 1000;
        }
        catch ( Exception e )
        {
        }
        try
        {
            lastFrame_t = System.currentTimeMillis(  );
            while ( !endApp )
            {
                //check for demoversion timer expiry 
                if ( demoStart_t != -1 && System.currentTimeMillis(  ) - demoStart_t >= demoDuration && mode == 1 )
                {
                    System.out.println( "SWITCH DEMO MODE" );
                    mode = 111;
                }
                try
                {
                    dispatchEvents(  );
                    // Demo modes 7 and 8 get an extra repaint before the update.
                    if ( isDemoMode(  ) )
                        repaintView( true );
                    synchronized ( KEY_HANDLER_LOCK )
                    {
                        updateGame(  );
                    }
                    repaintView( true );
                    // Sends a release for the last recorded key after each frame, then clears the
                    // record.
                    if ( keyPress )
                    {
                        keyPress = false;
                        view.keyReleased( lastKeyPress );
                        lastKeyPress = 0;
                    }
                    Thread.sleep( 10 );
                }
                catch ( Exception jle )
                {
                }
            }
        }
        catch ( Exception jle )
        {
        }
    }
	/**
	 * With serviceNow the paint completes before returning, which the run loop relies on so
	 * updates and paints alternate.
	 */
	private void repaintView( boolean serviceNow )
	{
		repainting = true;
		view.repaint(  );
		if ( serviceNow )
		{
			view.serviceRepaints(  );
			repainting = false;
		}
	}
    /**
     * Measures wall time since the previous update and clamps it: a negative gap reuses the last
     * good gap, or 1500 if there is none, and a gap over 1500 becomes 1500. Example: a 10 s resume
     * gives 1500 here, which updateLogic clamps again to 200, while modeTime still gains 1500.
     */
    protected void updateGame(  )
    {
        if ( updatesPaused )
            return;
        long currFrame_t = System.currentTimeMillis(  );
        long elapsed = currFrame_t - lastFrame_t;
        if ( elapsed < 0 )
        {
            if ( lastElapsed > 0 )
                elapsed = lastElapsed;
            else
                elapsed = 1500;
        }
        else
        {
            // after a pause the app may resume with an enormous frame gap
            if ( elapsed > 1500 )
                elapsed = 1500; //max one-and-a-half second elapsed
            lastElapsed = elapsed;
        }
        lastFrame_t = currFrame_t;
        modeTime += elapsed;
        markFrameStart(  );
        updateLogic( ( int ) elapsed );
        markFrameEnd(  );
    }
    /**
     * Drops any pending request and returns the downloader to idle but keeps the last result
     * fields; clearDownload clears those too.
     */
    public void resetDownload(  )
    {
        downloadUrl = null;
        downloadState = 0;
        tkrap_download_task.reset(  );
        downloadPostData = null;
    }
    /**
     * The URL is built now, from the screen on top at this moment, so for a pack download slotNo
     * is fixed from that screen's selection.
     */
    public void startDownload( short action )
    {
        resetDownload(  );
        downloadDelay = downloadDelayInit;
        downloadState = 1;
        downloadUrl = buildUrl( action, currentScreen(  ) );
    }
    public void clearDownload(  )
    {
        resetDownload(  );
        downloadData = null;
        downloadStatus = -1;
        downloadLength = -1;
    }
    /**
     * Called each frame in mode 4. In phase 1 the countdown runs down from downloadDelayInit
     * before the request is sent; in phase 2 the downloader is polled. Any status other than error
     * or completed leaves the phase unchanged for the next frame.
     */
    public void updateDownload( int delta )
    {
        switch ( downloadState )
        {
            case 1:
                downloadDelay -= delta;
                if ( downloadDelay < 0 )
                {
                    // The request is sent only when no post data is pending; pending post data is
                    // discarded instead.
                    if ( downloadPostData == null )
                        tkrap_download_task.request( downloadUrl );
                    else
                        downloadPostData = null;
                    downloadUrl = null;
                    downloadState = 2;
                }
                break;
            case 2:
            {
                int state = tkrap_download_task.getStatus(  );
                if ( downloadCancel )
                {
                    state = HttpDownloader.HTTP_STATUS_ERROR;
                    downloadCancel = false;
                }
                switch ( state )
                {
                    // On failure the current menu's handler runs with succeeded false, which
                    // returns false, so the first item in the current screen's list (slot 0 via
                    // readMenuEntry) is triggered as the failure action.
                    case HttpDownloader.HTTP_STATUS_ERROR:
                        tkrap_download_task.reset(  );
                        downloadState = 4;
                        if ( !handleMenuAction( ( short ) currentMenuID(  ), false ) )
                            triggerMenuAction( readMenuEntry( currentMenuID(  ), 0 ) );
                        downloadState = 0;
                        return;
                    // On success the body is taken from the downloader; unless handleMenuAction
                    // reports that it opened a screen itself, the second item in the current
                    // screen's list (slot 1) is triggered. The phase returns to 0 either way.
                    case HttpDownloader.HTTP_STATUS_COMPLETED:
                        downloadData = null;
                        downloadStatus = tkrap_download_task.getStatus(  );
                        downloadLength = tkrap_download_task.getDataLength(  );
                        downloadData = tkrap_download_task.takeData(  );
                        tkrap_download_task.reset(  );
                        downloadState = 3;
                        if ( !handleMenuAction( ( short ) currentMenuID(  ), true ) )
                            triggerMenuAction( readMenuEntry( currentMenuID(  ), 1 ) );
                        downloadState = 0;
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }
    public final void markFrameStart(  )
    {
        frameActive = true;
        frameStart_t = System.currentTimeMillis(  );
    }
    public final void markFrameEnd(  )
    {
        frameActive = false;
        frameDelayed = false;
    }
    /**
     * Marks the frame as delayed and moves frameStart_t back by 1750 ms before sleeping; ms of 0
     * or less skips the sleep.
     */
    public final void pauseFor( int ms )
    {
        frameDelayed = true;
        frameStart_t -= 1750L;
        try
        {
            if ( ms > 0 )
                Thread.sleep( ms );
        }
        catch ( Exception e )
        {
        }
    }
    /**
     * Only queues the key; processKeyPress runs later on the worker thread inside dispatchEvents.
     */
    public void onKeyPress( int k )
    {
        queueEvent( 1, new Integer( k ) );
    }
    public void onKeyReleased( int k )
    {
        queueEvent( 2, new Integer( k ) );
    }
    /**
     * Drops the event when the slot still holds an unread one, so a second key before the worker
     * drains the queue is lost.
     */
    protected void queueEvent( int type, Object arg )
    {
        synchronized ( eventTypes )
        {
            int slot;
            // the queue holds a single event, so the slot always wraps to 0
            for ( slot = eventWritePos + 1; slot >= 1; slot-- ) {}
            if ( eventTypes[ slot ] != 0 )
                return;
            eventTypes[ slot ] = type;
            eventArgs[ slot ] = arg;
            eventWritePos = slot;
        }
    }
    /**
     * Returns {type, arg} and empties the slot, or null when it is empty; the read index is
     * brought back to 0 afterwards.
     */
    protected Object[] pollEvent(  )
    {
        synchronized ( eventTypes )
        {
            int type = eventTypes[ eventReadPos ];
            if ( type == 0 )
                return null;
            Object[] event = new Object[ 2 ];
            event[ 0 ] = new Integer( type );
            event[ 1 ] = eventArgs[ eventReadPos ];
            eventTypes[ eventReadPos ] = 0;
            eventArgs[ eventReadPos ] = null;
            eventReadPos++;
            while ( eventReadPos >= 1 )
                eventReadPos--;
            return event;
        }
    }
    /**
     * Drains every queued event, sending presses to processKeyPress and releases to
     * processKeyRelease; unknown types are discarded.
     */
    protected void dispatchEvents(  )
    {
        synchronized ( EVENT_LOCK )
        {
            while ( true )
            {
                Object[] event = pollEvent(  );
                if ( event == null )
                    return;
                switch ( ( ( Integer ) event[ 0 ] ).intValue(  ) )
                {
                    case 1:
                        processKeyPress( ( ( Integer ) event[ 1 ] ).intValue(  ) );
                        break;
                    case 2:
                        processKeyRelease( ( ( Integer ) event[ 1 ] ).intValue(  ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }
    public static int randomInt(  )
    {
        return Math.abs( rnd.nextInt(  ) );
    }
    /**
     * Level layout: byte atlas count, byte picture count, byte constant count and that many ints,
     * then a short object count and each object's data read by Sprite.load. allocBits runs in a
     * second pass only after every object is read. A read failure is swallowed and leaves the
     * arrays partly filled.
     */
    public void loadLevel( DataInputStream dis )
    {
        try
        {
            byte atlasCount = dis.readByte(  );
            byte pictureCount = dis.readByte(  );
            atlases = new SpriteSet[ atlasCount ];
            pictures = new ImageFrame[ pictureCount ];
            numConstants = dis.readByte(  );
            constants = new int[ numConstants ];
            for ( int i = 0; i < numConstants; i++ )
            {
                constants[ i ] = dis.readInt(  );
            }
            // load object data            
            numObjects = dis.readShort(  );
            objects = new Sprite[ numObjects ];
            for ( int i = 0; i < numObjects; i++ )
            {
                objects[ i ] = new Sprite(  );
                objects[ i ].load( this, dis );
            }
            for ( int i = 0; i < numObjects; i++ )
            {
                objects[ i ].allocBits( this );
            }
        }
        catch ( Exception e )
        {}
    }
    public void setAtlas( short i, SpriteSet s )
    {
        atlases[ i ] = s;
    }
    public void setPicture( short i, ImageFrame f )
    {
        pictures[ i ] = f;
    }
    public Sprite getObject( int i )
    {
        return objects[ i ];
    }
    public ImageFrame getAtlasPicture( short atlas, short i )
    {
        return atlases[ atlas ].getCell( i );
    }
    public ImageFrame getPicture( short i )
    {
        return pictures[ i ];
    }
    public int getConstant( int i )
    {
        return constants[ i ];
    }
    /**
     * initDisplay runs first so current, view and disp exist before any other setup; each slot
     * name and file starts as an empty string rather than null.
     */
    public GameMidlet(  )
    {
        initDisplay(  );
        hudTimer = 600;
        firstFrame = true;
        instance = this;
        disp.setCurrent( view );
        for ( int i = 0; i < 2; i++ )
        {
            savedSlotNames[ i ] = new String(  );
            savedSlotFiles[ i ] = new String(  );
        }
        firstFrame = true;
        progressText = "";
        setSoftKeys( -1, -1 );
        world.midlet = this;
        downloadDelayInit = 2000;
    }
    public boolean hasGameData(  )
    {
        if ( world == null )
            return false;
        return true;
    }
    public final void clearUserArchive(  )
    {
        dly = null;
    }
    /**
     * rt must be loaded before setMode(3), because entering mode 3 fetches the splash image 12
     * from rt.
     */
    public final void initSession(  )
    {
        world.midlet = this;
        rt.loadFile( null ); //main resources manager	
        setMode( ( byte ) 3 );
    }
    /**
     * Called from destroyApp, so the sound setting, slots and world variables are written on exit.
     */
    public void onDestroy(  )
    {
        // keeps the sound choice across a restart
        savePrefs(  );
    }
    /**
     * Only mode 1 records a pause; mode 7 returns early and other modes do nothing.
     */
    public final void checkDemoPause(  )
    {
        switch ( mode )
        {
            case 1:
                pausedInGame = true;
                break;
            case 7:
                return;
            default:
                break;
        }
    }
    public final void onResume(  )
    {
    }
    public static final void clearStrings( String[] a_str )
    {
        for ( int i = 0; i < a_str.length; i++ )
        {
            a_str[ i ] = "";
        }
    }
    /**
     * Ignores a change to the current mode and any change out of mode 17, so the first error shown
     * stays. Leaving mode 3 drops the splash image; entering mode 1 stops sound, drops built
     * screens, empties the screen stack and runs the garbage collector.
     */
    public void setMode( byte mode )
    {
        if ( mode == this.mode || this.mode == 17 )
            return; //don't do impossible state transitions
        switch ( this.mode )
        {
            case 3:
                splash_screen = null;
                break;
            default:
                break;
        }
        // Locks input until the next updateLogic so keys are not applied to the new mode before it
        // has run once.
        inputLocked = true;
        this.mode = mode;
        modeTime = 0;
        stateFrame = 0;
        switch ( mode )
        {
            case 1:
            {
				stopSound(  );
				System.out.println( "game starts from here i guess" );
                clearScreens(  );
                resetStack(  );
                System.gc(  );
                firstFrame = true;
                break;
            }
            case 3:
            {
                // Splash image id 12 comes from rt, which initSession loads just before this.
                this.splash_screen = rt.getImage( 12 );
                break;
            }
            default:
                break;
        }
    }
    /**
     * pauseFor(0) only marks the frame as delayed without sleeping, then the screen is painted at
     * once, for example before deleteSlot's slow storage work.
     */
    public void flushFrame(  )
    {
        pauseFor( 0 );
        this.repaintView( true );
    }
    /**
     * Does nothing when already in mode 17; otherwise switches to it and keeps both lines for
     * paintGame to draw.
     */
    public void showError( String line1, String line2 )
    {
        if ( mode == 17 )
            return;
        setMode( ( byte ) 17 );
        this.title = line1;
        this.message = line2;
    }
    public void showOutOfMemory(  )
    {
        showError( "Error", "Out of memory! Press 0 to exit." );
    }
    public final void playMenuSound( int command )
    {
        playEffect( ( short ) command );
    }
    public void showBuyScreen(  )
    {
        setMode( ( byte ) 7 );
    }
    public final boolean isDemoMode(  )
    {
        return mode == 7 || mode == 8;
    }
    /**
     * Clamps delta to at most 200 ms and treats a negative delta as 200, then runs the current
     * mode's step and advances the shared counters.
     */
    public void updateLogic( int delta )
    {
        inputLocked = false;
        if ( delta > 200 || delta < 0 )
        {
            delta = 200; //one-fifth second elapsed
        }
        if ( mode != 1 )
            pausedInGame = false;
        switch ( mode )
        {
            case 1:
            {
                if ( demoStart_t == -1 )
                {
                    demoStart_t = System.currentTimeMillis(  );
                }
                world.tick( delta );
                break;
            }
            case 3:
            {
                // One load step per frame; isLoaded becomes true once stateFrame passes the last
                // step or a step throws. The menu is shown only after both 2000 ms in mode 3 and
                // the steps, so the splash lasts at least 2 s.
                boolean isLoaded = tryLoadStep(  );
                if ( modeTime > 2000 && isLoaded )
                {
                    // Present a menu based on whether the game is already purchased
                    if ( isPurchased(  ) )
					{
						showMenuScreen( 15 );
					}
					else
					{
						showMenuScreen( 16 );
					}
                }
                break;
            }
            case 4:
            {
                updateDownload( delta );
                break;
            }
            case 7:
            {
                // Mode 7 is left at once for the mode 111 prompt, assigned directly without
                // setMode.
                mode = 111;
                break;
            }
            default:
                break;
        }
        // The HUD slide timer stops in world game mode 5.
        if ( world.gameMode != 5 )
            hudTimer += delta;
        stateFrame++;
        totalTime += delta;
        iTime_ += delta;
    }
    public void setSoftKeys( int left, int right )
    {
        setSoftKeyIds( left, right );
    }
    /**
     * Converts a screen's soft key code into an icon code for the soft keys: 8 and 17 give 69, 14
     * and 16 give 71, 15 gives 65; -1 and anything else give Integer.MIN_VALUE, which
     * drawSoftKeyIcon skips and getSoftKeyHeight counts as 0.
     */
    int mapKeyToCode( int keyCode )
    {
        switch ( keyCode )
        {
            case -1:
                return Integer.MIN_VALUE;
            case 8:
            case 17:
                return 69;
            case 14:
            case 16:
                return 71;
            case 15:
                return 65;
            default:
                return Integer.MIN_VALUE;
        }
    }
    public final boolean isFalse(  )
    {
        return false;
    }
    /**
     * Hides the more-above and more-below indicator areas in the screen's viewport when it has
     * one; -1 means the screen has no such area.
     */
    public final void unloadScreen( ScrollList pm )
    {
        if ( pm.viewport != null )
        {
            if ( pm.moreBelowIndex != -1 )
                pm.viewport.setVisible( pm.moreBelowIndex, false );
            if ( pm.moreAboveIndex != -1 )
                pm.viewport.setVisible( pm.moreAboveIndex, false );
        }
    }
    /**
     * Paints only the scroll indicators whose flags say more content lies that way.
     */
    public final void drawScreenSprites( Graphics g, ScrollList pm )
    {
        if ( pm.hasMoreAbove )
        {
            pm.viewport.paintSingleArea( g, pm.moreAboveIndex );
        }
        if ( pm.hasMoreBelow )
        {
            pm.viewport.paintSingleArea( g, pm.moreBelowIndex );
        }
    }
    /**
     * Negative ids encode dynamic items: -3000 and below select zone -3000-id (for example -3002
     * selects zone 2) and open screen 14 as a list of that zone's entries; -2000 to -2999 and 29
     * start a game from slot -2000-id or the built-in content; -1000 to -1999 open slot options
     * screen 21 for slot -1000-id. These ranges match the ids loadScreenState gives to generated
     * items.
     */
    public final boolean handleCommand( short menuID_ ) //returns whether processed command
    {
        flag_back = false;
        // dynamic commands: selection menu for needs sliders
        if ( menuID_ <= -3000 )
        {
            // The title is taken before openScreen replaces the current screen, because it comes
            // from the item on the screen still on top.
            world.zoneSelection = ( byte ) ( -3000 - menuID_ );
            String title = currentScreen(  ).getText( currentScreen(  ).indexOfValue( menuID_ ) );
            openScreen( ( short ) 14 );
            ListMenu menu = ( ListMenu ) currentScreen(  );
            menu.bindViewport(
                    getObject( 32 ),
                    ( short ) 38,
                    ( short ) 39,
                    ( short ) 39,
                    ( short ) 41,
                    ( short ) 42 );
            menu.setInset(
                    atlasSpriteData.getWidth( ( short ) 76 ) +
                    4 );
            menu.layout(  );
            menu.removeAt( 0 ); //remove caption line
            menu.setTitle( title );
            menu.setItemFont( my_menu_font );
			menu.font = my_menu_font;
            // Each entry gets id -4000+i, which falls in the -3000-and-below range and so would be
            // handled as a zone command if triggered.
            for ( int i = 0; i < world.zoneData[ world.zoneSelection ]; i++ )
            {
                menu.addItem( -4000 + i, world.zoneTexts[ world.zoneSelection ][ i ] );
            }
            return true;
        }
        else if ( ( menuID_ <= -2000 ) || ( menuID_ == 29 ) )
        {
            // Both branches start the game; a game in progress only additionally records the slot
            // in lastMenuID so command 47 can return to it.
            if ( !world.isNewGame )
            {
                lastMenuID = menuID_;
                enterScreen( menuID_ );
            }
            else
            {
                enterScreen( menuID_ );
            }
            return true;
        }
        else if ( menuID_ <= -1000 )
        {
            pushScreen( ( short ) 21, true );
            slotNo = -1000 - menuID_;
            currentScreen(  ).setTitle( savedSlotNames[ slotNo ] );
            return true;
        }
        switch ( menuID_ )
        {
            case 5:
            {
                setMode( ( byte ) 1 );
                world.setModeWith( ( byte ) 1, ( byte ) 3, ( byte ) 2 );
                return true;
            }
            case 7:
            case 39:
            case 51:
            {
                // Download and save entries: with both slots full, modal 4 opens; with no offered
                // packs, modal 3 opens, except for command 39; otherwise false lets the item's
                // table actions run.
                if ( savedSlotCount >= 2 )
                {
                    openModal( ( short ) 4 ); // no free slot
                    return true;
                }
                if ( menuID_ != 39 && subCount == 0 )
                {
                    openModal( ( short ) 3 );
                    return true;
                }
                return false;
            }
            case 13:
            {
                // Command 13 resumes play when the world reports the screen done, else returns to
                // screen 28 if it is on the stack, else falls through to the table actions.
                if ( world.screenDone )
                {
                    world.screenDone = false;
                    setMode( ( byte ) 1 );
                    closeScreen(  );
                    setMode( ( byte ) 1 );
                    if ( world.gameMode == 9 || world.session.musicEnabled )
                        setHudVisible( true, false );
                    world.setModeWith( ( byte ) 1, ( byte ) 3, world.gameMode );
                    return true;
                }
                if ( isOnStack( 28 ) )
                {
                    popToScreen( 28 );
                    return true;
                }
                return false;
            }
            case 21:
            {
                setMode( ( byte ) 1 );
                world.setModeWith( ( byte ) 1, ( byte ) 3, world.gameMode );
                if ( world.gameMode == 9 )
                    setHudVisible( true, false );
                return true;
            }
            case 24:
            case 25:
            {
                flag_back = true;
                return false;
            }
            case 43:
            {
                deleteSlot( slotNo );
                return false;
            }
            case 47:
            {
                enterScreen( lastMenuID );
                return true;
            }
            // Quits to play when the world is outside game mode 3 with session id 77, or when a
            // quit was requested; in the first case the session's finished flag is also cleared.
            case 53:
            {
                boolean quit = false;
                boolean special = false;
                if ( world.gameMode != 3 && world.session.nativeId == 77 )
                {
                    quit = true;
                    special = true;
                }
                else if ( world.quitRequested )
                {
                    quit = true;
                }
                if ( quit )
                {
                    resetStack(  ); //return to main screen eventually
                    setMode( ( byte ) 1 );
                    setHudVisible( false, false );
                    if ( world.gameMode == 9 || world.session.musicEnabled )
                        setHudVisible( true, false );
                    world.setModeWith( ( byte ) 1, ( byte ) 3, world.gameMode );
                    world.quitRequested = false;
                    if ( special )
                        world.session.finished = false;
                    return true;
                }
                return false;
            }
            case 54:
            {
                setMode( ( byte ) 1 );
                setHudVisible( false, false );
                if ( world.gameMode == 9 || world.session.musicEnabled )
                    setHudVisible( true, false );
                world.setModeWith( ( byte ) 1, ( byte ) 3, world.gameMode );
                closeScreen(  );
                return true;
            }
            // 58 and 59 start hiding the stats panel, reversing any slide in progress, and still
            // run their table actions.
            case 58:
            case 59:
            {
                setHudVisible( false, true );
                return false;
            }
            case 60:
            {
                setMode( ( byte ) 1 );
                world.setModeWith( ( byte ) 1, world.gameMode, ( byte ) 8 );
                setHudVisible( false, false );
                return false;
            }
            default:
                return false;
        }
    }
    /**
     * Fills screen content that is not in the menu table, chosen by the id on top of the stack,
     * before the screen is rebuilt.
     */
    public final void updateScreen( ScrollList pm, boolean force )
    {
        int menuID = currentMenuID(  );
        switch ( menuID )
        {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                // Menus 8 to 13 show rt entries 2 to 7 as plain text.
                String s = new String( rt.readEntry( 2 + ( menuID - 8 ) ) );
                // Each rewrite replaces the pattern with a placeholder and the placeholder with
                // the final text; replaceAll restarts from the beginning after each change, so a
                // direct replacement containing the pattern would never finish.
                if ( menuID == 11 )
                    s = replaceAll( replaceAll( s, "startlet", "@@@" ), "@@@", "starlet" );
                if ( menuID == 13 )
                {
                    // Puts the MIDlet-Version property in place of $VERSION and adds a support
                    // line and a DEMO suffix to the title text.
                    int i = s.indexOf( "$VERSION" );
                    s = s.substring( 0, i ) + getAppProperty( "MIDlet-Version" ) +
                            s.substring( i + "$VERSION".length(  ), s.length(  ) );
                    s += "\n \n Support Email: help@support.example";
                    s = replaceAll( s, "Surviving Hollywood", "###" );
                    s = replaceAll( s, "###", "Surviving Hollywood DEMO" );
                }
                s = replaceAll( s, "OK/SELECT/LEFT SOFT KEY", "@@@" );
                s = replaceAll( s, "@@@", "OK/LEFT SOFT KEY" );
                s = replaceAll( s, "CLR/RIGHT SOFT KEY", "@@@" );
                s = replaceAll( s, "@@@", "C KEY/RIGHT SOFT KEY" );
                pm.setCaption( s );
                break;
            }
            case 15:
            {
                // Selects item 19 when sound is on and item 20 when it is off.
                if ( isSoundOn(  ) )
                    pm.selectValue( 19 );
                else
                    pm.selectValue( 20 );
                break;
            }
            case 16:
            {
                if ( !flag_back )
                    iTime_ = 0;
                if ( firstFrame )
				{
					playMenuSound( 3007 ); 
					firstFrame = false;
				}
                getObject( 3 );
                Sprite arrow_down = getObject( 9 );
                // ys is the bottom edge of the content area and ye lies one cell-36 height lower;
                // both are written into frames 14 and 15 of sprite 9.
                int ys = pm.contentBounds[ 1 ] + pm.contentBounds[ 3 ];
                int ye = ys + atlasSpriteData.getCell( ( short ) 36 ).getHeight(  );
                arrow_down.setFrameData(
					14,
					-9999,
					ys,
					-9999,
					0,
					-9999,
					ye,
					-9999,
					0 );
                arrow_down.setFrameData(
                        15,
                        -9999,
                        ys,
                        -9999,
                        0,
                        -9999,
                        ye,
                        -9999,
                        0 );
                break;
            }
            case 22:
            {
                // Screen 22's title depends on whether the selected slot's pack is the archive now
                // in play.
                if ( dly != null && dly != rt &&
                        dly.getName(  ).equals( savedSlotFiles[ slotNo ] ) )
                    pm.setTitle( getString( 30 ) );
                else
                    pm.setTitle( getString( 31 ) );
                break;
            }
            case 27:
            {
                pm.setTitle( getString( 38 ) + '\n' + world.getPlaceTime( world.weekIndex ) );
                break;
            }
            case 28:
            {
                setHudVisible( true, true );
                break;
            }
            default:
                break;
        }
    }
    /**
     * Replaces every occurrence, searching again from index 0 after each change. The pattern must
     * be non-empty and the replacement must not contain it, or the loop does not end.
     */
    public static String replaceAll( String source, String pattern, String replacement )
    {
        while ( true )
        {
            int pos = source.indexOf( pattern, 0 );
            if ( pos == -1 )
                break;
            source = source.substring( 0, pos ) + replacement + source.substring( pos + pattern.length(  ) );
        }
        return source;
    }
    public short getFeedbackSound(  )
    {
        return 3014;
    }
    /**
     * Mode 1 builds a full menu screen for menuID; modes 2 to 4 build the plain text overlay used
     * by openScreen; any other mode gives null.
     */
    public ScrollList createScreen( short menuID, int mode )
    {
        ListMenu pm = new ListMenu(  );
        switch ( mode )
        {
            case 1:
                setupScreen( pm, menuID, ( short ) -1 );
                return pm;
            case 2:
            case 3:
            case 4:
                initScreen( pm, true );
                return pm;
            default:
                return null;
        }
    }
    /**
     * Rebuilds generated lists while layout is held off by the updating flag, then lays out once
     * so measurements are correct. Screen 17 lists slots as -2000-i, screen 20 as -1000-i and
     * screen 27 lists zones as -3000-i, matching the id ranges handleCommand decodes. The screen
     * must be on the stack, since findScreen searches only there.
     */
    public void loadScreenState( short menuID, short state )
    {
        ScrollList pm = findScreen( menuID );
        pm.updating = true; //delay layout
        switch ( menuID )
        {
            case 17:
                switch ( state )
                {
                    case 0:
                        pm.rebuildAll(  ); //clears history
                        for ( int i = 0; i < savedSlotCount; i++ )
                        {
                            pm.insertAt( i + 1, -2000 - i, savedSlotNames[ i ] );
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch ( state )
                {
                    case 0:
                        pm.rebuildAll(  ); //clears history
                        for ( int i = 0; i < savedSlotCount; i++ )
                        {
                            pm.insertAt( i + 1, -1000 - i, savedSlotNames[ i ] );
                        }
                        break;
                    default:
                        break;
                }
                break;
            // State 0 lists every offered pack not already saved; state 1 prunes again and removes
            // the row at slotNo.
            case 25:
                switch ( state )
                {
                    case 0:
                        pm.rebuildAll(  ); //clears history
                        pruneSubs(  );
                        for ( int i = 0; i < subCount; i++ )
                        {
                            pm.insertItem( 0, subNames[ i ], subPacks[ i ], ( short ) 50 );
                        }
                        break;
                    case 1:
						pruneSubs(  );
                        pm.removeAt( slotNo );
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch ( state )
                {
                    case 0:
                        pm.rebuildAll(  ); //clears history
                        setHudVisible( false, true );
                        world.restartScene(  );
                        for ( int i = 0; i < world.zoneCount; i++ )
                        {
                            pm.insertAt( i, -3000 - i, world.zoneNames[ i ] );
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        pm.updating = false;
        pm.layout(  ); //so get correct metrics
    }
    /**
     * Action 2 requests the pack list and action 3 a single pack; action 3 also stores the
     * selected row in slotNo, which saveDownloaded later uses as the index into subNames and
     * subPacks. Other actions give an empty URL.
     */
    public String buildUrl( short action_, ScrollList pm )
    {
        String param = "ph=" + getAppProperty( "phone-id" ) + "&car=" +
                "mobilecarrier" + "&sku=" + "large";
        String baseUrl = "downloads.example/games/shw/shw_get.php";
        switch ( action_ )
        {
            case 2:
                return baseUrl + "?do_action=list&" + param;
            case 3:
                slotNo = pm.selected;
                return baseUrl + "?do_action=dl&pack=" +
                        subPacks[ slotNo ] + "&" + param;
            default:
                return "";
        }
    }
    /**
     * Returns true only when saving a downloaded pack fails and the out-of-space modal has been
     * opened, telling updateDownload to skip the item's table action. A failure always returns
     * false here.
     */
    public boolean handleMenuAction( short what, boolean succeeded )
    {
        if ( !succeeded )
            return false;
        switch ( what )
        {
            case 6: //fill list
                refreshList(  );
                break;
            case 7: //save
                if ( !saveDownloaded(  ) )
                {
                    openModal( ( short ) 2 ); // out of space
                    return true;
                }
                // The new slot is counted and preferences saved only after the pack data has been
                // written.
                savedSlotCount++;
                savePrefs(  );
                // the saved pack is no longer on offer, for handleCommand's checks of item 7
                pruneSubs(  );
                break;
            default:
                break;
        }
        clearDownload(  );
        return false;
    }
	/**
	 * Draws the 18 by 17 spinner box at x and a second box of width w beside it, holding either a
	 * progress bar or progressText. A negative yOff centres it vertically; a negative total sizes
	 * the box to the text and centres it horizontally.
	 */
	public final void drawProgress( Graphics g, int yOff, int done, int total )
	{
		int boxX;
		int x, y, w, h;
		if ( done > total )
			done = total;
		if ( yOff < 0 )
			yOff = getScreenHeight(  ) / 2;
		x = 10;
		y = yOff - 8;
		w = getScreenWidth(  ) - 20 - 18;
		h = 10;
		// center the box when no total is available
		if ( total < 0 )
		{
			if ( my_menu_font != null )
			{
				w = 12 + my_menu_font.getTextWidth( progressText );
				h = my_menu_font.getLineHeight(  ) + 4 + 2 - 1;
				x = ( getScreenWidth(  ) - w - 18 ) / 2;
			}
			else
				x = ( getScreenWidth(  ) - 18 ) / 2;
		}
		boxX = x + 18;
		yOff = y + ( 17 - h ) / 2;
		g.setColor( 0x000000 );
		g.fillRect( x, y, 18, 17 );
		g.fillRect( x + 1, y + 1, 18, 17 );
		g.setColor( 0xffffff );
		g.fillRect( x + 1, y + 1, 16, 15 );
		if ( ( total >= 0 ) || ( my_menu_font != null ) )
		{
			g.setColor( 0x000000 );
			g.fillRect( boxX, yOff, w, h );
			g.fillRect( boxX + 1, yOff + 1, w, h );
			g.setColor( 0xffffff );
			g.fillRect( boxX - 1, yOff + 1, w, h - 2 );
		}
		for ( int i = 0; i < 8; i++ )
		{
			if ( animate % 8 == i )
			{
				g.setColor( 0xFF0000 );
				g.fillRect( x + SPINNER_DOTS[ i ][ 0 ], y + SPINNER_DOTS[ i ][ 1 ], 3, 3 );
			}
			else
			{
				g.setColor( 0x777777 );
				g.drawRect( x + SPINNER_DOTS[ i ][ 0 ], y + SPINNER_DOTS[ i ][ 1 ], 2, 2 );
			}
		}
		// Bar fill is (w - 4) * done / total - 2 pixels. Example: screen width 240 gives w 202 and
		// bar width 198, so 4 of 8 fills 97 pixels.
		if ( done > 0 )
		{
			int barW = w - 4;
			int fillWidth = barW * done / total - 2;
			g.setColor( 0x000000 );
			int barX = boxX + 2;
			int barY = yOff + 1 + 1;
			g.drawRect( barX - 2, barY, barW, 5 );
			g.setColor( 0xFF0000 );
			g.fillRect( barX + 1 - 2, barY + 1, fillWidth, 4 );
		}
		else if ( my_menu_font != null )
		{
			my_menu_font.draw( g, progressText, boxX + 6, yOff + 2 );
		}
		// Advances the lit spinner dot by one position per call.
		animate++;
	}
    public final void paintOverlay( Graphics g )
    {
        paintHud( g );
    }
    /**
     * Under the splash the progress shows stateFrame out of 8 as a bar. drawProgress draws 8 above
     * its yOff, so the added 8 puts the box 2 pixels below the splash image as placed by
     * paintGame.
     */
    public final void paintHud( Graphics g )
    {
        if ( splashDrawn && mode == 3 )
        {
            // load bar below the splash
			drawProgress( g, ( getScreenWidth(  ) == 0 ? 0 : 0 ) + ( getScreenHeight(  ) - ( splash_screen.getHeight(  ) + 17 ) ) / 2 + 2 + splash_screen.getHeight(  ) + 2 + 8,
                          stateFrame, 8 );
        }
        else
        {
            drawProgress( g, -1, -1, -1 );
        }
    }
    /**
     * Draws the current mode with the clip set to the screen, then resets the clip and draws the
     * stats panel on top in every mode.
     */
    public final void paintGame( Graphics g )
    {
        g.setClip( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
        switch ( mode )
        {
            case 1:
            {
                world.onBackKey(  );
                int left = leftSoftKey;
                // The right soft key is hidden while the world's idle timer is at most 2000 ms and
                // its blink phase is on.
                if ( rightSoftKey == 73 && world.idleTimer <= 2000 && world.blinkPhase )
                    setSoftKeys( left, Integer.MIN_VALUE );
                world.paintFrame( g );
                break;
            }
            case 3:
            {
                setSoftKeys( Integer.MIN_VALUE, Integer.MIN_VALUE );
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                if ( splash_screen != null )
                {
					int splashY = ( getScreenHeight(  ) - ( splash_screen.getHeight(  ) + 17 ) ) / 2 + 2;
                    splash_screen.drawAligned( g, getScreenWidth(  ) / 2, splashY, Graphics.HCENTER );
                }
                splashDrawn = true;
                paintHud( g );
                break;
            }
            case 4:
            {
                menuLoaded = true;
                ListMenu pm = ( ListMenu ) currentScreen(  );
                int menuID = currentMenuID(  );
                // The current screen's pageSize and minHeight fields hold the soft key codes read
                // from the menu table and are converted by mapKeyToCode.
                setSoftKeys( mapKeyToCode( pm.pageSize ), mapKeyToCode( pm.minHeight ) );
                pm.paint( g );
                drawScreenSprites( g, pm );
                if ( menuID == 16 )
                {
                    // scrolling demo banner
                    short bannerBounds[] = new short[ 4 ];
                    pm.getViewport(  ).computeBounds( 55, bannerBounds );
                    // The banner starts at the right edge of area 55 and moves left one pixel per
                    // 50 ms of iTime_; once it has moved farther than the message width plus the
                    // area width, iTime_ is zeroed and the text enters again from the right.
                    int textStartPos = bannerBounds[ 0 ] + bannerBounds[ 2 ] - iTime_ / 50;
                    my_menu_font.draw( g, "DEMO VERSION             " + my_message_string,
                    textStartPos, bannerBounds[ 1 ] + ( bannerBounds[ 3 ] - my_menu_font.getLineHeight(  ) ) / 2, 5000 );
                    if ( iTime_ / 50 > my_menu_font.getTextWidth( my_message_string ) + bannerBounds[ 2 ] )
                    {
                        iTime_ = 0;
                    }
                    break;
                }
                // Screens 14, 27 and 28 also draw the world summary over the menu.
                if ( menuID != 28 && menuID != 27 && menuID != 14 )
                    break;
                world.drawSummary( g );
                break;
            }
            case 17:
            {
                setSoftKeys( -1, -1 );
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                g.setColor( 0 );
                g.drawString( title, 10, 10, Graphics.TOP | Graphics.LEFT );
                g.drawString( message, 10, 10 + g.getFont(  ).getHeight(  ), Graphics.TOP | Graphics.LEFT );
                break;
            }
            case 111:
            {   
				// Both demo prompts rebuild the shared overlay on every paint, so any screen left
				// in modalOverlay is replaced.
				modalOverlay = createScreen( ( short ) -1, 2 );
				setSoftKeys( 71, 69 );
				modalOverlay.resetItems(  );
				modalOverlay.clearPrefix(  );
				modalOverlay.setTitle( "Demo version" );
				modalOverlay.setCaption( "Thank you for playing the demo. To purchase this game please press left soft key or center d-pad. If you do not wish to purchase this game, please press right soft key." );
				modalOverlay.paint( g );
                break;
            }
			case 112:
            {   
				System.out.println( "drawing application mode game" );
				modalOverlay = createScreen( ( short ) -1, 2 );
				setSoftKeys( 71, 69 );
				modalOverlay.resetItems(  );
				modalOverlay.clearPrefix(  );
				modalOverlay.setTitle( "Demo version" );
				modalOverlay.setCaption( "Are you sure you want to exit the game and open the more games link?" );
				modalOverlay.paint( g );
                break;
            }
            default:
                break;
        }
        g.setClip( 0, 0, 1000, 1000 ); //ensure clipping reset
        drawStats( g );
    }
    /**
     * Runs the load step whose number is stateFrame, one per frame, and returns true once all
     * steps are past or a step throws. The order matters: strings come before progressText, the
     * sprite set in step 4 before the level in step 5 that refers to it, and the objects before
     * step 6 sizes them.
     */
    public final boolean tryLoadStep(  )
    {
        try
        {
            switch ( stateFrame )
            {
                case 0:
                    // Registers the digit sequence for code 1, which keyDown checks on menu 16 to
                    // open screen 29.
                    addMenuItem( 1, "84836316" );
                    world.refreshScreenSize(  );
                    return false;
                case 1:
                    // With no stored preferences, slots are rebuilt from the packs found in
                    // storage and a fresh preferences record is written.
                    if ( !loadPrefs(  ) )
                    {
                        scanSlots(  );
                        savePrefs(  );
                    }
                    tkrap_download_task.start(  );
                    startSound( isSoundOn(  ), 14 );
                    return false;
                case 2:
                {
                    loadStringStream( rt.getStream( 14 ) );
                    progressText = getString( 18 );
                    DataInputStream dis = rt.getStream( 8 );
                    my_menu_font = new BitmapFont(  );
                    my_menu_font.load( dis );
                    DataInputStream dis2 = rt.getStream( 10 );
                    font_small = new BitmapFont(  );
                    font_small.load( dis2 );
                    return false;
                }
                case 3:
                {
                    DataInputStream dis = rt.getStream( 11 );
                    font_tiny = new BitmapFont(  );
                    font_tiny.load( dis );
                    font_big = my_menu_font;
                    return false;
                }
                case 4:
                {
                    atlasSpriteData = new SpriteSet(  );
                    DataInputStream dis = rt.getStream( 16 );
                    atlasSpriteData.load( dis );
                    return false;
                }
                case 5:
                    my_message_string = getString( 39 );
                    loadLevel( rt.getStream( 15 ) );
                    setAtlas( ( short ) 0, atlasSpriteData );
                    setPicture( ( short ) 0, rt.getImage( 1001 ) );
                    setPicture( ( short ) 1, rt.getImage( 1002 ) );
                    return false;
                case 6:
                    getObject( 9 ).setRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                    getObject( 10 ).setRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                    getObject( 32 ).setRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                    getObject( 26 ).setRect( 0, 0, getScreenWidth(  ), getScreenHeight(  ) );
                    // Menu table resource 1003 is read after the screen-sized sprites it refers to
                    // have been sized.
                    loadScreens( rt.getStream( 1003 ) );
                    setFlag( ( short ) 1, true );
                    break;
                case 7:
                    // The saved game is loaded if present; whether it loads or not, loading
                    // continues.
                    if ( !loadGame(  ) )
                        return false;
                    return false;
                case 8:
                    return false;
                default:
                    return true;
            }
            return false;
        }
        catch ( Exception e )
        {
            return true;
        }
    }
	/**
	 * Ids of 10000 and above come from the active game's archive, all others from rt.
	 */
	public final ResourceArchive getMenuFor( int menuID )
    {
        return ( menuID >= 10000 ) ? dly : rt;
    }
    /**
     * Clears menuLoaded so keys wait for the first paint, switches to mode 4 and pushes the menu,
     * keeping its selection.
     */
    public final void showMenuScreen( int menuID )
    {
        menuLoaded = false;
        setMode( ( byte ) 4 );
        pushScreen( ( short ) menuID, true );
    }
    public void processKeyPress( int k )
    {
        keyDown( k );
    }
    public void processKeyRelease( int k )
    {
    }
    /**
     * Ignores keys while input is locked, then checks typed digit sequences in every mode before
     * the mode-specific handling.
     */
    public final void keyDown( int k )
    {
		if ( inputLocked )
            return;
        cheatCode = matchMenuKey( k );
        if ( ( cheatCode == 1 ) && ( mode == 4 ) &&
                ( currentMenuID(  ) == 16 ) )
            enterScreen( 29 );
        switch ( mode )
        {
            case 1:
            {
                world.handleKey( k );
                break;
            }
            case 4:
            {
                if ( !menuLoaded )
                    break;
                ScrollList page = currentScreen(  );
                switch ( k )
                {
                    // Key -7 triggers the id stored in the screen's padding field from the menu
                    // table, when it is not negative; key -6 triggers the selected item. Both lock
                    // input until the next update, so a held key cannot trigger twice in one
                    // frame.
                    case -7:
                    {
                        if ( page.padding >= 0 )
                        {
                            inputLocked = true;
                            triggerMenuAction( ( short ) page.padding );
                        }
                        return;
                    }
                    case -6:
                    {
                        inputLocked = true;
                        triggerMenuAction( ( short ) page.getSelected(  ) );
                        return;
                    }
                    default:
                    {
                        page.handleKey( k );
                        return;
                    }
                }
            }
            case 17:
            {
                // Key code 48, the 0 key named in the out-of-memory message, exits from the error
                // screen.
                if ( k == 48 )
                    tryDestroy(  );
                break;
            }
            case 111:
            {
                System.out.println( "MODE DEMO" );
                if ( k == -6 )
                {
					OpenUrl( productUrl );
                }
                if ( k == -7 )
                {
					tryDestroy(  );
                }
                break;
            }
			case 112:
            {
                System.out.println( "handle key MODE MORE GAMES" );
                if ( k == -6 )
                {
					OpenUrl( moreGameUrl );
                }
                if ( k == -7 )
                {
					// Returning from the more-games prompt assigns mode 4 directly, so the menu
					// stack and screen are kept as they were.
					mode = 4;
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Sets up a full menu screen: scroll step defaults to 2 and is 1 for menu 16, and the inset m
     * is the widths of cells 59 and 76 plus 4. Each group of menus gets its own frame sprite and
     * area indexes for the viewport.
     */
    public final void setupScreen( ListMenu pm, short menuID, short scrollStep )
    {
        if ( scrollStep < 0 )
            scrollStep = 2;
        if ( menuID == 16 ) //side text
            scrollStep = 1;
        int margins = 0;
        int width = getScreenWidth(  ) - margins;
        int height = getScreenHeight(  );
        pm.setup( ( byte ) 1, font_big, "", 3, 0, margins, width, height, scrollStep );
        int m = atlasSpriteData.getWidth( ( short ) 59 ) + atlasSpriteData.getWidth( ( short ) 76 ) + 4;
        pm.font = my_menu_font;
        switch ( menuID )
        {
            case -2:
            {
                pm.bindViewport(
                        getObject( 26 ),
                        ( short ) -1,
                        ( short ) 51, ( short ) 51, ( short ) 58,
                        ( short ) 57 );
                pm.setInset( m );
                break;
            }
            case 16:
            {
                // Building menu 16 stops the demo timer; it restarts on the next mode-1 update.
                demoStart_t = -1;
                pm.expanded = true;
                pm.bindViewport(
                        getObject( 9 ),
                        ( short ) -1,
                        ( short ) 13,
                        ( short ) 13,
                        ( short ) 15,
                        ( short ) 14 );
                pm.setStepSize( getObject( 3 ).baseHeight + scrollStep );
                pm.setScrollStep( pm.measureHeight( 16, 1 ) + pm.itemSpacing );
                pm.font = font_big;
                break;
            }
            case 27: //allotment menu
            {
                pm.bindViewport(
                        getObject( 32 ),
                        ( short ) 38, //0
                        ( short ) 39, ( short ) 39, //1,2
                        ( short ) 41, ( short ) 42 ); //3,4
                pm.setInset( m );
                pm.setItemFont( my_menu_font );
                break;
            }
            case 28:
            {
                pm.bindViewport(
                        getObject( 32 ),
                        ( short ) 38, //0
                        ( short ) 40, ( short ) 40, //1,2
                        ( short ) 41, ( short ) 42 ); //3,4
                pm.setInset( m );
                pm.setItemFont( my_menu_font );
                break;
            }
            default:
            {
                pm.bindViewport(
                        getObject( 10 ),
                        ( short ) 31, //0
                        ( short ) 33, ( short ) 33, //1,2
                        ( short ) 34, ( short ) 35 ); //3,4
                pm.setInset( m );
                break;
            }
        }
        if ( menuID == 25 )
        {
            pm.setGrouped( true );
        }
    }
    public int drawItem( Graphics g, ScrollList pm, int x, int y, int width, int inset, boolean isMnemonic )
    {
        return 0;
    }
    /**
     * Grouped screens get a page line added below the text, with arrows when there is more than
     * one group. The text is centred vertically within inset; the result is the larger of the
     * wrapped text height and the header area height, so a null Graphics only measures.
     */
    public int drawText( Graphics g, ScrollList pm, String text, int x, int y, int width, int inset )
    {
        if ( pm.grouped )
        {
            if ( pm.groupCount > 1 )
			{
				text += "\n" + "< Page " + pm.currentGroup + " of " + pm.groupCount + " >";
			}
			else
			{
				text += "\n" + "Page " + pm.currentGroup + " of " + pm.groupCount;
			}
    	}
        if ( g != null && pm.itemFont != null )
        {
            pm.itemFont.draw( g, text, x, y + ( inset - pm.itemFont.getWrappedHeight( text, width ) ) / 2, width, pm.columns );
        }
        if ( pm.itemFont != null )
        {
            short[] b = new short[ 4 ];
            pm.getViewport(  ).computeBounds( pm.headerIndex, b );
            int h = pm.itemFont.getWrappedHeight( text, width );
            if ( h > b[ 3 ] )
                return h;
            else
                return b[ 3 ];
        }
        else
            return 0;
    }
    /**
     * Sets up an overlay-style text screen one font line per step; with textBuffers the screen
     * width and height are passed as the two margins.
     */
    public final void initScreen( ScrollList pm, boolean textBuffers )
    {
        ListMenu menu = ( ListMenu ) pm;
        menu.resetItems(  );
        int leftMargin = 0, rightMargin = 0;
        if ( textBuffers )
        {
            leftMargin = getScreenWidth(  );
            rightMargin = getScreenHeight(  );
        }
        menu.setup( ( byte ) 2, font_big, "", 3, 0, 0, getScreenWidth(  ), getScreenHeight(  ), 2 );
        menu.font = my_menu_font;
        menu.setMargins( leftMargin, rightMargin );
        menu.setStepSize( menu.font.getLineStep(  ) );
        menu.setScrollStep( menu.font.getLineStep(  ) * 1 );
    }
    /**
     * When the slot being removed holds the pack in play, the game save is deleted as well and
     * menu 16's checked states are refreshed so items tied to continuing a game follow the new
     * state. Later slots move down one place: deleting slot 0 of 2 moves slot 1 to 0 and leaves a
     * count of 1.
     */
    public final void deleteSlot( int slot )
    {
        flushFrame(  );
        try
        {
            // the active game belongs to the slot being removed
            if ( dly != null && dly != rt && dly.getName(  ).equals( savedSlotFiles[ slot ] ) )
            {
                deleteSave( "shw.sav" );
                world.isNewGame = true;
                loadScreenItems( 16, screens[ 16 ] );
            }
            deleteSave( savedSlotFiles[ slot ] );
            for ( int i = slot; i < savedSlotCount - 1; i++ )
            {
                savedSlotNames[ i ] = savedSlotNames[ i + 1 ];
                savedSlotFiles[ i ] = savedSlotFiles[ i + 1 ];
            }
            savedSlotCount--;
            savePrefs(  );
        }
        catch ( Exception e )
        {
        }
    }
    /**
     * Rebuilds the slot list from stored names containing ".exp"; a pack that fails to load or
     * lacks title entry 1 is deleted. The scan stops once both slots are filled.
     */
    public final void scanSlots(  )
    {
        savedSlotCount = 0;
        String[] names = listSaveNames(  );
        for ( int i = 0; i < names.length; i++ )
        {
            String name = names[ i ];
            if ( name.indexOf( ".exp" ) != -1 )
            {
                ResourceArchive pack = new ResourceArchive(  );
                if ( !pack.loadFile( name ) )
                {
                    deleteSave( name );
                }
                else
                {
                    byte[] packTitle = pack.readEntry( 1 );
                    if ( packTitle == null )
                    {
                        deleteSave( name );
                    }
                    else
                    {
                        savedSlotNames[ savedSlotCount ] = new String( packTitle );
                        savedSlotFiles[ savedSlotCount ] = name;
                        savedSlotCount++;
                        if ( savedSlotCount == 2 )
                            return;
                    }
                }
            }
        }
    }
    /**
     * Fills the slot at index savedSlotCount; handleCommand has already refused when both are
     * full. Picture 1 and the world's cached images are dropped before the copy is built to free
     * memory, then restored after the write. The magic header is written here, so writeSave is
     * called without adding another.
     */
    public final boolean saveDownloaded(  )
    {
        savedSlotNames[ savedSlotCount ] = subNames[ slotNo ];
        savedSlotFiles[ savedSlotCount ] = fileName( subPacks[ slotNo ] );
        setPicture( ( short ) 1, null );
        world.backgroundBitmap = null;
        world.releaseCache(  );
        byte[] data = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
            DataOutputStream dos = new DataOutputStream( bos );
            dos.writeInt( 0x12345678 );
            dos.writeInt( 0x87654321 );
            dos.writeInt( downloadData.length );
            dos.write( downloadData );
            downloadData = null;
            data = bos.toByteArray(  );
        }
        catch ( Exception e )
        {
        }
        if ( !writeSave( savedSlotFiles[ savedSlotCount ], data, false, false, false ) )
        {
            deleteSave( savedSlotFiles[ savedSlotCount ] );
            setPicture( ( short ) 1, rt.getImage( 1002 ) );
            return false;
        }
        setPicture( ( short ) 1, rt.getImage( 1002 ) );
        return true;
    }
    /**
     * Replaces the offered pack list with the one in the last download and removes packs already
     * saved.
     */
    public final void refreshList(  )
    {
        clearList(  );
        parseList(  );
        pruneSubs(  );
    }
    /**
     * The body is a stream of UTF tags: "motd" with one ignored value, "info" with the banner
     * text, "list" with an int count and name and pack pairs, and "end" or "dl_err" to finish.
     * Running out of data before "end" returns false.
     */
    private final boolean parseList(  )
    {
        try
        {
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( downloadData ) );
            while ( true )
            {
                String tag = dis.readUTF(  );
                if ( "motd".equals( tag ) )
                {
                    dis.readUTF(  );
                    continue;
                }
                if ( "info".equals( tag ) )
                {
                    my_message_string = dis.readUTF(  );
                    continue;
                }
                if ( "list".equals( tag ) )
                {
                    subCount = dis.readInt(  );
                    subNames = new String[ subCount ];
                    subPacks = new String[ subCount ];
                    for ( int i = 0; i < subCount; i++ )
                    {
                        subNames[ i ] = dis.readUTF(  );
                        subPacks[ i ] = dis.readUTF(  );
                    }
                    continue;
                }
                if ( "end".equals( tag ) )
                    return true;
                if ( "dl_err".equals( tag ) )
                    return false;
            }
        }
        catch ( Exception e )
        {
            return false;
        }
    }
    public final void clearList(  )
    {
        subNames = null;
        subPacks = null;
        subCount = 0;
    }
    /**
     * Returns the part after the last slash or backslash; "packs/a.exp" gives "a.exp", and a path
     * without either character is returned whole.
     */
    public final String fileName( String path )
    {
        int len;
        for ( len = path.length(  ); len > 0 && path.charAt( len - 1 ) != '\\' && path.charAt( len - 1 ) != '/'; len-- ) {}
        return path.substring( len, path.length(  ) );
    }
    public final void pruneSubs(  )
    {
        // drop offered packs that are already saved
        for ( int i = 0; i < subCount; i++ )
        {
            int found = -1;
            for ( int j = 0; j < savedSlotCount; j++ )
            {
                if ( savedSlotNames[ j ].equals( subNames[ i ] ) )
                {
                    found = i;
                    break;
                }
            }
            if ( found >= 0 )
            {
                // The entry at i is removed by shifting the rest down, and i is decremented so the
                // entry moved into i is checked next.
                i--;
                for ( int j = found; j < subCount - 1; j++ )
                {
                    subNames[ j ] = subNames[ j + 1 ];
                    subPacks[ j ] = subPacks[ j + 1 ];
                }
                subCount--;
            }
        }
    }
    /**
     * Height of a soft key's art: 0 for no key, cell 57 for code 73, otherwise the height of frame
     * object 0.
     */
    public final int getSoftKeyHeight( int key )
    {
        switch ( key )
        {
            case Integer.MIN_VALUE:
                return 0;
            case 73:
                return atlasSpriteData.getCell( ( short ) 57 ).getHeight(  );
            default:
                return getObject( 0 ).baseHeight;
        }
    }
    public final void drawSoftKey( Graphics g, boolean left, int key )
    {
        drawSoftKeyIcon( g, key, left );
    }
    /**
     * Code 73 draws cell 57 alone in the bottom corner. Other codes paint frame object 0 on the
     * right or object 1 on the left and centre atlas cell key-16 in area 3 of it, so 69 uses cell
     * 53, 71 cell 55 and 65 cell 49.
     */
    public final void drawSoftKeyIcon( Graphics g, int key, boolean left )
    {
        switch ( key )
        {
            case 73:
            {
                ImageFrame img = atlasSpriteData.getCell( ( short ) 57 );
                int x = getScreenWidth(  ) - img.getWidth(  );
                if ( left )
                    x = 0;
                img.draw( g, x, getScreenHeight(  ) - img.getHeight(  ) );
                break;
            }
            default:
                if ( key != Integer.MIN_VALUE )
                {
                    Sprite frame = getObject( 0 );
                    int part = 3;
                    int x = getScreenWidth(  ) - frame.baseWidth;
                    int y = getScreenHeight(  ) - frame.baseHeight;
                    if ( left )
                    {
                        frame = getObject( 1 );
                        x = 0;
                        part = 3;
                    }
                    frame.reset(  );
                    frame.paintAt( g, x, y );
                    ImageFrame icon = atlasSpriteData.getCell( ( short ) ( key - 16 ) );
                    short[] b = new short[ 4 ];
                    frame.computeBounds( part, b );
                    icon.draw( g, x + b[ 0 ] + ( b[ 2 ] - icon.getWidth(  ) ) / 2, y + b[ 1 ] + ( b[ 3 ] - icon.getHeight(  ) ) / 2 );
                }
                break;
        }
    }
    /**
     * Layout: boolean sound, byte slot count, each slot's name and file as UTF, then the world's
     * variables. The stored sound choice is applied only when isPurchased is true; otherwise sound
     * is forced off.
     */
    public final boolean loadPrefs(  )
    {
        byte[] data = loadSave( "prefs.sav", false );
        if ( data == null )
            return false;
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
        try
        {
            if ( isPurchased(  ) )
            {
                setSoundOn( dis.readBoolean(  ), false );
            }
            else
            {
                dis.readBoolean(  );
                setSoundOn( false, false );
            }
            savedSlotCount = dis.readByte(  );
            for ( int i = 0; i < savedSlotCount; i++ )
            {
                savedSlotNames[ i ] = dis.readUTF(  );
                savedSlotFiles[ i ] = dis.readUTF(  );
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        world.readVars( dis );
        return true;
    }
    /**
     * Writes the same layout loadPrefs reads. If storage fails, both the game save and preferences
     * are deleted so no half-written pair remains.
     */
    public final boolean savePrefs(  )
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
        DataOutputStream dos = new DataOutputStream( bos );
        try
        {
            dos.writeBoolean( isSoundOn(  ) );
            dos.writeByte( savedSlotCount );
            for ( int i = 0; i < savedSlotCount; i++ )
            {
                dos.writeUTF( savedSlotNames[ i ] );
                dos.writeUTF( savedSlotFiles[ i ] );
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        world.writeVars( dos );
        if ( !writeSave( "prefs.sav", bos.toByteArray(  ), true, false, false ) )
        {
            deleteSave( "shw.sav" );
            deleteSave( "prefs.sav" );
            return false;
        }
        return true;
    }
    /**
     * Layout: a boolean that is false for rt's content, or true followed by the UTF name of the
     * pack to load; the world state follows. A pack that fails to load leaves dly null and returns
     * false.
     */
    public final boolean loadGame(  )
    {
        byte[] data = loadSave( "shw.sav", false );
        if ( data == null )
            return false;
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
        try
        {
            if ( !dis.readBoolean(  ) )
            {
                dly = rt;
            }
            else
            {
                String name = dis.readUTF(  );
                dly = null;
                try
                {
                    dly = new ResourceArchive(  );
                }
                catch ( Throwable e )
                {
                }
                if ( dly == null )
                    instance.showOutOfMemory(  );
                if ( !dly.loadFile( name ) )
                {
                    dly = null;
                    return false;
                }
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        world.loadState( dis );
        return true;
    }
    /**
     * Writes the layout loadGame expects, with dly's name when it is a pack. saveDisabled reports
     * success without writing.
     */
    public final boolean saveGame(  )
    {
        if ( saveDisabled )
            return true;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
        DataOutputStream dos = new DataOutputStream( bos );
        try
        {
            if ( dly == rt )
            {
                dos.writeBoolean( false );
            }
            else
            {
                dos.writeBoolean( true );
                dos.writeUTF( dly.getName(  ) );
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        world.saveState( dos );
        if ( !writeSave( "shw.sav", bos.toByteArray(  ), true, false, false ) )
        {
            deleteSave( "shw.sav" );
            return false;
        }
        return true;
    }
    public final void onShortEvent( short event )
    {
    }
    public final boolean isPurchased(  )
    {
        return true;
    }
    /**
     * Without toggle the timer is set to 600, so the panel jumps to its end state. With toggle a
     * slide in progress is reversed from where it is: showing at hudTimer 200 draws angle 30;
     * hiding at 600 - 200 = 400 draws 90 - 60 = 30, the same position. A timer already past 600
     * gives a negative value and is clamped to 0.
     */
    public final void setHudVisible( boolean visible, boolean toggle )
    {
        if ( toggle )
        {
            if ( this.hudVisible == visible )
                return;
            hudTimer = 600 - hudTimer;
        }
        else
        {
            hudTimer = 600;
        }
        if ( hudTimer < 0 )
            hudTimer = 0;
        this.hudVisible = visible;
    }
    /**
     * Drawn while the panel is shown or still sliding away; the panel is sized to fit one row per
     * stat and anchored to the top of a menu frame area or the game screen's answer sprite.
     */
    public final void drawStats( Graphics g )
    {
        if ( hudVisible || hudTimer < 600 )
        {
            if ( world.gameMode != 5 )
            {
                Sprite panel = getObject( 31 );
                Sprite row = getObject( 43 );
                panel.fitSize( 4, -1, ( row.baseHeight + 2 ) * world.statCount - 2 );
                if ( mode != 1 )
                    getObject( 32 ).computeBounds( 22, hudBounds );
                else
                    world.mainScreen.m_spriteAnswer.computeBounds( 56, hudBounds );
                short top = hudBounds[ 1 ];
                // the panel slides in from the right edge
                int angle = hudTimer * 90 / 600;
                if ( angle > 90 )
                    angle = 90;
                if ( !hudVisible )
                    angle = 90 - angle;
                int slide = mulSin( panel.baseWidth, angle );
                panel.setRect( getScreenWidth(  ) - slide, top, panel.width, panel.height );
                panel.paint( g );
                row.setRect( 0, 0, row.baseWidth, row.baseHeight );
                panel.computeBounds( 4, hudBounds );
                int rowY = hudBounds[ 1 ];
                short rowX = hudBounds[ 0 ];
                for ( int i = 0; i < world.statCount; i++ )
                {
                    ImageFrame icon = world.getPlaceImage( world.statDefaults[ i ] );
                    row.computeBounds( 1, hudBounds );
                    icon.draw( g, hudBounds[ 0 ] + rowX + ( hudBounds[ 2 ] - icon.getWidth(  ) ) / 2, hudBounds[ 1 ] + rowY );
                    row.computeBounds( 2, hudBounds );
                    hudBounds[ 0 ] += rowX;
                    hudBounds[ 1 ] += rowY;
                    int value = world.statSnapshot[ i ];
                    // In game mode 9, after the slide, each value moves from its snapshot to the
                    // current value over 2000 ms; for example snapshot 10, target 30 and hudTimer
                    // 1600 gives 50 percent and shows 20.
                    if ( mode == 1 && world.gameMode == 9 && hudTimer > 600 )
                    {
                        int percent = ( hudTimer - 600 ) * 100 / 2000;
                        if ( percent > 100 )
                            percent = 100;
                        value += ( world.getListItem( ( short ) ( 1 + i ) ) - world.statSnapshot[ i ] ) * percent / 100;
                    }
                    font_tiny.drawInRect( g, "" + value, hudBounds );
                    rowY += row.height + 2;
                }
            }
        }
    }
    /**
     * Deletes any saved game first so the new game starts fresh. Id 29 plays rt's own content; any
     * other id names slot -2000-id, whose pack is loaded into a new archive.
     */
    public final void enterScreen( int menuID )
    {
        clearUserArchive(  );
        deleteSave( "shw.sav" );
        if ( menuID == 29 )
        {
            dly = rt;
        }
        else
        {
            int slot = -2000 - menuID;
            dly = null;
            try
            {
                dly = new ResourceArchive(  );
            }
            catch ( Throwable e )
            {
            }
            if ( dly == null )
                showOutOfMemory(  );
            dly.loadFile( savedSlotFiles[ slot ] );
        }
        setMode( ( byte ) 1 );
        world.newGame(  );
    }
    /**
     * Edges that only touch count as overlapping because the comparisons include equality.
     */
    public static final boolean intersects( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
    {
        return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
    }
    /**
     * Takes whole degrees, folds them into 0 to 359 and then into the 0 to 90 table, negating from
     * 180 on. Example: 210 becomes 30 and negative, so -32768, which is -0.5 in 16.16.
     */
    static int sin( int angle )
    {
        for ( ; angle < 0; angle += 360 ) {}
        for ( ; angle >= 360; angle -= 360 ) {}
        boolean negative = false;
        if ( angle >= 180 )
        {
            angle -= 180;
            negative = true;
        }
        int index;
        if ( angle <= 90 )
            index = angle;
        else
            index = 180 - angle;
        return negative ? -SIN_TABLE[ index ] : SIN_TABLE[ index ];
    }
    static int cos( int angle )
    {
        return sin( angle + 90 );
    }
    /**
     * Drops 8 fraction bits, giving 8.8 fixed point, so sin8(90) is 255.
     */
    public static int sin8( int angle )
    {
        return sin( angle ) >> 8;
    }
    public static int cos8( int angle )
    {
        return cos( angle ) >> 8;
    }
    /**
     * Scales value by the sine; 100 at 30 degrees gives 100 * 32768 >> 16 = 50. The product must
     * fit an int, so values stay within about plus or minus 32768.
     */
    public static int mulSin( int value, int angle )
    {
        return value * sin( angle ) >> 16;
    }
    /**
     * Reads the whole stream into memory in 256-byte chunks and closes it before handing the bytes
     * on.
     */
    public final void loadStringStream( InputStream is ) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
        byte[] buf = new byte[ 256 ];
        int read;
        while ( ( read = is.read( buf, 0, 256 ) ) != -1 )
        {
            bos.write( buf, 0, read );
        }
        is.close(  );
        setStringData( bos.toByteArray(  ) );
    }
    /**
     * Header: int, boolean, short, then the string count short, which is 9 bytes before the offset
     * table that getString reads.
     */
    public final void setStringData( byte[] data ) throws IOException
    {
        this.stringData = data;
        int length = this.stringData.length;
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( this.stringData ) );
        dis.readInt(  );
        dis.readBoolean(  );
        dis.readShort(  );
        stringCount = dis.readShort(  );
    }
    /**
     * The big-endian offset of string id sits at byte 9 + 2 * id, and the string runs from there
     * up to a zero byte, each byte taken as one character from 0 to 255. A negative id gives an
     * empty string and an id past the data gives null.
     */
    public String getString( int id )
    {
        if ( id < 0 )
            return "";
        try
        {
            int idx = 9 + 2 * id;
            int start = ( stringData[ idx ] & 0xff ) << 8 | stringData[ idx + 1 ] & 0xff;
            int end = start;
            while ( stringData[ end++ ] != 0 ) {}
            StringBuffer buffer = new StringBuffer(  );
            for ( int i = start; i < end - 1; i++ )
            {
                byte b = stringData[ i ];
                if ( b < 0 )
                    buffer.append( ( char ) ( b + 256 ) );
                else
                    buffer.append( ( char ) b );
            }
            return buffer.toString(  );
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    /**
     * Sets the sound flag without feedback, then asks the key handler to play id with its true
     * flag.
     */
    public static void startSound( boolean on, int id )
    {
        setSoundOn( on, false );
        current.keys.play( id, true );
    }
    /**
     * Plays only while sound is on.
     */
    public static void playSound( int id, boolean loop )
    {
        if ( soundOn )
            current.keys.play( id, false );
    }
    public static void stopSound(  )
    {
        current.keys.stop(  );
    }
    public static boolean isSoundOn(  )
    {
        return soundOn;
    }
    /**
     * Turning sound off stops any playing sound; feedback plays the confirmation sound from
     * getFeedbackSound, heard only when sound is now on.
     */
    public static void setSoundOn( boolean on, boolean feedback )
    {
        GameMidlet.soundOn = on;
        if ( !GameMidlet.soundOn )
            stopSound(  );
        if ( feedback )
            playEffect( instance.getFeedbackSound(  ) );
    }
    public static void playEffect( int id )
    {
        playSound( id, false );
    }
    /**
     * Drops only the screens pushScreen built; ids that share modalOverlay keep their entries, but
     * the overlay reference itself is released.
     */
    public final void clearScreens(  )
    {
        for ( int i = 0; i < menuCount; i++ )
        {
            if ( isScreenLoaded[ i ] && screens[ i ] != null )
            {
                screens[ i ] = null;
                isScreenLoaded[ i ] = false;
            }
        }
        modalOverlay = null;
    }
    /**
     * Header: byte menu count, byte version, short item table offset and short table length, then
     * the table bytes, read until all arrive. A short stream ends the read early and leaves the
     * remainder zero.
     */
    public final void loadScreens( DataInputStream dis )
    {
        try
        {
            menuCount = dis.readByte(  );
            menuVer = dis.readByte(  );
            screens = new ScrollList[ menuCount ];
            isScreenLoaded = new boolean[ menuCount ];
            itemTableOffset = dis.readShort(  );
            short resCount = dis.readShort(  );
            dataMenus = new byte[ resCount ];
            int got;
            for ( int read = 0; read < resCount; read += got )
            {
                got = dis.read( dataMenus, read, resCount - read );
                if ( got < 0 )
                    return;
            }
        }
        catch ( Exception e )
        {
        }
    }
    public final void setFlag( short mask, boolean state )
    {
        if ( state )
            flagsCopy |= mask;
        else
            flagsCopy &= ~mask;
    }
    /**
     * Only menus on the stack are found; any other id gives null.
     */
    public final ScrollList findScreen( int menuID )
    {
        for ( int i = 0; i <= stackDepth; i++ )
        {
            if ( stackMenuID[ i ] == menuID )
            {
                return screens[ stackMenuID[ i ] ];
            }
        }
        return null;
    }
    public final ScrollList currentScreen(  )
    {
        if ( stackDepth == -1 )
            return null;
        return screens[ stackMenuID[ stackDepth ] ];
    }
    /**
     * Item ids are read from the screen record, and each item's details from the item table
     * through itemTableOffset.
     */
    public final void loadScreen( ScrollList pm, short menuID )
    {
        // The screen is stored before its text is read, because loadScreenText leaves dataPos at
        // the item count that follows.
        screens[ menuID ] = pm;
        loadScreenText( pm, menuID );
        byte count = readByte(  );
        for ( int i = 0; i < count; i++ )
        {
            short id = readShort(  );
            // Each item id is looked up in the item table; the cursor is saved so reading
            // continues with the next id in this screen's list.
            int savedPos = this.dataPos;
            this.dataPos = readShortAt( itemTableOffset + id * 2 );
            short textRef = readShort(  );
            byte flag = readByte(  );
            // Menu 16 gets two fixed entries: "Buy the Game" before the first table item, also
            // selected first, and "More Games" before the fourth; triggerMenuAction maps their ids
            // to modes 111 and 112.
            if ( menuID == 16 && i == 0 )
            {
                pm.addItem( 9998, "Buy the Game" );
                pm.pendingSelection = 9998;
            }
            if ( menuID == 16 && i == 3 )
            {
                pm.addItem( 9997, "More Games" );
            }
            pm.addItem( id, getString( textRef ) );
            pm.setChecked( id, checkFlag( flag ) );
            byte skipCount = readByte(  );
            this.dataPos += ( skipCount * 3 );
            this.dataPos = savedPos;
        }
    }
    /**
     * Lets updateScreen fill table-independent content first, then rebuilds the top screen.
     */
    public void showScreen( boolean inBackground )
    {
        ScrollList pm = currentScreen(  );
        instance.updateScreen( pm, inBackground );
		pm.rebuild(  );
    }
    public final void resetStack(  )
    {
        stackDepth = -1;
    }
    /**
     * Negative ids are built-in flags (-1 always true, -2 and -3 follow sound, -5 a game to
     * continue); others are bits tested in flagsCopy.
     */
    public final boolean checkFlag( int index )
    {
        switch ( index )
        {
            case -5:
                return !world.isNewGame;
            case -4:
                return isFalse(  );
            case -3:
                return !isSoundOn(  ) && isPurchased(  );
            case -2:
                return isSoundOn(  ) && isPurchased(  );
            case -1:
                break;
            default:
                if ( ( flagsCopy & index ) == 0 )
                    return false;
                break;
        }
        return true;
    }
    /**
     * Skips the six header shorts (12 bytes) of the screen record, then refreshes each item's
     * checked state from its flag byte without changing text or order.
     */
    public final void loadScreenItems( int screen, ScrollList pm )
    {
        this.dataPos = readShortAt( screen * 2 );
        this.dataPos += 12;
        byte count = readByte(  );
        for ( int i = 0; i < count; i++ )
        {
            short id = readShort(  );
            int savedPos = this.dataPos;
            this.dataPos = readShortAt( itemTableOffset + id * 2 );
            readShort(  );
            pm.setChecked( id, checkFlag( readByte(  ) ) );
            this.dataPos = savedPos;
        }
    }
    /**
     * A menu already on the stack is popped back to, so no id appears twice. Screens are built on
     * first use. A top screen whose mode is not 1, such as an overlay, is replaced rather than
     * covered.
     */
    public final void pushScreen( short menuID, boolean keepSelection )
    {
        System.out.println( "menuID:" + menuID );
        if ( isOnStack( menuID ) )
        {
            popToScreen( menuID );
            return;
        }
        ScrollList pm = screens[ menuID ];
        if ( pm == null )
        {
            screens[ menuID ] = pm = createScreen( menuID, 1 );
            isScreenLoaded[ menuID ] = true;
            loadScreen( pm, menuID );
        }
        if ( stackDepth > -1 && screens[ stackMenuID[ stackDepth ] ].getMode(  ) != 1 )
            stackDepth--;
        stackDepth++;
        stackMenuID[ stackDepth ] = menuID;
        loadScreenItems( menuID, pm );
        if ( keepSelection )
            pm.restoreSelection(  );
        showScreen( true );
    }
    /**
     * Expects a non-empty stack; stackDepth -1 would index outside the array.
     */
    public final int currentMenuID(  )
    {
        return stackMenuID[ stackDepth ];
    }
    /**
     * Returns the item id at position slot in the menu's item list, read after the 12-byte header
     * and the count byte; updateDownload uses slots 0 and 1 as failure and success actions.
     */
    public final short readMenuEntry( int menu, int slot )
    {
        dataPos = readShortAt( menu * 2 );
        dataPos += 12;
        readByte(  );
        dataPos += ( 2 * slot );
        return readShort(  );
    }
    public final boolean isOnStack( int menuID )
    {
        for ( int i = 0; i <= stackDepth; i++ )
        {
            if ( stackMenuID[ i ] == menuID )
            {
                return true;
            }
        }
        return false;
    }
    public final void popScreen(  )
    {
        stackDepth--;
        showScreen( false );
    }
    /**
     * Drops entries above the first match from the top. If the id is not on the stack, the stack
     * is emptied and the menu pushed as the only screen.
     */
    public final void popToScreen( int menuID )
    {
        boolean found = true;
        short stackSaved = this.stackDepth;
        while ( stackMenuID[ this.stackDepth ] != menuID )
        {
            this.stackDepth--;
            if ( this.stackDepth == -1 )
            {
                found = false;
                break;
            }
        }
        if ( !found )
        {
            this.stackDepth = -1;
            pushScreen( ( short ) menuID, true );
            return;
        }
        loadScreenItems( menuID, currentScreen(  ) );
        showScreen( false );
    }
    /**
     * Ids without a screen of their own share modalOverlay. The text is reloaded each time and
     * mode 2 set before the push, and pushing with keepSelection false starts at the table's
     * default selection.
     */
    public final void openScreen( short menuID )
    {
        if ( screens[ menuID ] == null )
        {
            if ( modalOverlay == null )
                modalOverlay = createScreen( menuID, 2 );
            screens[ menuID ] = modalOverlay;
        }
        ScrollList pm = screens[ menuID ];
        loadScreenText( pm, menuID );
        pm.setMode( ( byte ) 2 );
        pushScreen( menuID, false );
    }
    /**
     * Like openScreen but marks the new top as mode 3; openSubScreen marks it mode 4. Since
     * pushScreen replaces any top that is not mode 1, a second overlay replaces the first.
     */
    public final void openModal( short menuID )
    {
        openScreen( menuID );
        currentScreen(  ).setMode( ( byte ) 3 );
    }
    public final void openSubScreen( short menuID )
    {
        openScreen( menuID );
        currentScreen(  ).setMode( ( byte ) 4 );
    }
    /**
     * 9997 and 9998 switch straight to the more-games and purchase prompts. Negative ids are first
     * translated by the current screen, then handleCommand gets a chance; only a non-negative id
     * left unhandled runs the item's action list from the table.
     */
    public final void triggerMenuAction( short menuID )
    {
        System.out.println( "menu id:" + menuID );
        if ( menuID == 9997 )
        {
            System.out.println( "set application mode APP_MODE_MORE_GAME" );
            mode = 112;
            return;
        }
        if ( menuID == 9998 )
        {
            mode = 111;
            return;
        }
        if ( menuID < 0 )
            menuID = currentScreen(  ).getAltCode( menuID );
        if ( handleCommand( menuID ) )
            return;
        if ( menuID < 0 )
            return;
        // Item record: short text reference, byte flag, byte action count, then three-byte actions
        // each made of a type byte and a short argument.
        this.dataPos = readShortAt( itemTableOffset + menuID * 2 );
        readShort(  );
        readByte(  );
        byte actionCount = readByte(  );
        int nextAction = this.dataPos;
        for ( int i = 0; i < actionCount; i++ )
        {
            this.dataPos = nextAction;
            byte action = readByte(  );
            short arg = readShort(  );
            nextAction = this.dataPos;
            switch ( action )
            {
                case 1:
                {
                    popScreen(  );
                    break;
                }
                case 2:
                {
                    popToScreen( arg );
                    break;
                }
                case 3:
                {
                    pushScreen( arg, true );
                    break;
                }
                case 4:
                {
                    setMode( ( byte ) arg );
                    break;
                }
                case 5:
                {
                    showBuyScreen(  );
                    break;
                }
                case 6:
                case 7:
                {
                    // Action 6 turns sound on and 7 turns it off, with feedback when the argument
                    // is non-zero; the current screen is then popped and pushed again so its
                    // checked states are reread.
                    setSoundOn( action == 6, ( arg != 0 ) );
                    stackDepth--;
                    pushScreen( stackMenuID[ stackDepth + 1 ], false );
                    currentScreen(  ).moveUp(  );
                    break;
                }
                case 8:
                {
                    openScreen( arg );
                    break;
                }
                case 9:
                {
                    resetStack(  );
                    break;
                }
                case 10:
                {
                    resetDownload(  );
                    break;
                }
                case 11:
                {
                    // start download
                    this.dataPos++;
                    startDownload( readShort(  ) );
                    openSubScreen( arg );
                    break;
                }
                case 12:
                {
                    openModal( arg );
                    break;
                }
                case 14:
                {
                    // build dynamic menu
                    this.dataPos++;
                    loadScreenState( arg, readShort(  ) );
                    currentScreen(  ).rebuild(  );
                    break;
                }
                case 15:
                {
                    onShortEvent( arg );
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Reads one signed byte and advances the cursor.
     */
    public final byte readByte(  )
    {
        return dataMenus[ dataPos++ ];
    }
    public final short readShort(  )
    {
        return readShortAt( dataPos );
    }
    /**
     * Moves the cursor to p and reads a big-endian short, leaving the cursor at p + 2.
     */
    public final short readShortAt( int p )
    {
        dataPos = p;
        return ( short ) ( ( dataMenus[ dataPos++ ] & 0xFF ) << 8 | dataMenus[ dataPos++ ] & 0xFF );
    }
    /**
     * The base screen at depth 0 is never removed; an overlay in mode 2 has its items cleared as
     * it closes.
     */
    public final void closeScreen(  )
    {
        if ( stackDepth > 0 ) // don't close base screen
        {
            ScrollList pm = screens[ stackMenuID[ stackDepth ] ];
            if ( pm.getMode(  ) == 2 )
            {
                pm.resetItems(  );
            }
            stackDepth--;
        }
    }
    /**
     * Screen record header: six shorts for the title string, caption string, initial selection,
     * the id triggered by key -7, and the two soft key codes. The return value and dataPos point
     * at the item count that follows.
     */
    public final int loadScreenText( ScrollList pm, short menuID )
    {
        dataPos = readShortAt( menuID * 2 );
        pm.resetItems(  );
        pm.setTitle( getString( readShort(  ) ) );
        pm.setCaption( getString( readShort(  ) ) );
        pm.pendingSelection = readShort(  );
        pm.padding = readShort(  );
        pm.pageSize = readShort(  );
        pm.minHeight = readShort(  );
        return dataPos;
    }
    public static final Image[] load( InputStream dis )
    {
        return decodeImages( dis, null, null, 0, 1 );
    }
    /**
     * Image set layout: short palette size, RGB triples, short image count, then for each image an
     * unsigned byte width and height followed by width * height palette indexes. Work can be split
     * over passes: the call with idx 0 reads the header and creates the array, and later calls
     * pass it back. Example: 10 images in 3 passes give ranges 0-3, 3-6 and 6-10.
     */
    public static final Image[] decodeImages( InputStream rawData, InputStream resData, Image[] arr, int idx, int passes )
    {
        try
        {
            DataInputStream dis = new DataInputStream( rawData );
            short count;
            if ( idx == 0 )
            {
                initCrc32Table(  );
                short palBytes = dis.readShort(  );
                paletteBytes = new byte[ palBytes * 3 ];
                for ( int i = 0; i < palBytes; i++ )
                {
                    paletteBytes[ i * 3 + 0 ] = ( byte ) ( dis.readByte(  ) & 0xFF ); // r
                    paletteBytes[ i * 3 + 1 ] = ( byte ) ( dis.readByte(  ) & 0xFF ); // g
                    paletteBytes[ i * 3 + 2 ] = ( byte ) ( dis.readByte(  ) & 0xFF ); // b
                }
                count = dis.readShort(  );
                arr = new Image[ count ];
            }
            else
                count = ( short ) arr.length;
            int partStart = idx * count / passes;
            int partEnd = idx == passes - 1 ? count : ( idx + 1 ) * count / passes;
            for ( int n = partStart; n < partEnd; n++ )
            {
                int width = dis.readByte(  );
                int height = dis.readByte(  );
                if ( width < 0 )
                    width += 256;
                if ( height < 0 )
                    height += 256;
                int colCnt = paletteBytes.length / 3;
                arr[ n ] = encodePng( dis, width, height, paletteBytes, colCnt );
            }
            // The palette is released only after the part that reaches the last image.
            if ( partEnd == count )
            {
                paletteBytes = null;
            }
            return arr;
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    /**
     * Builds a complete PNG in memory from raw palette indexes and decodes it with the platform's
     * PNG support: signature, IHDR, PLTE, a one-byte tRNS, an IDAT holding one stored zlib block,
     * and IEND. A stored block holds at most 65535 bytes, so (width + 1) * height must stay within
     * that; 64 by 64 needs 4160.
     */
    public static final Image encodePng( DataInputStream dis, int width, int height, byte[] a_pal, int cpal )
    {
        try
        {
            initCrc32Table(  );
            int palLen = cpal * 3;
            // Room for the palette, one filter byte plus width bytes per row, and the fixed chunk
            // overhead.
            pngBuffer = new byte[ palLen + ( width + 1 ) * height + 80 + 13 ];
            pngPos = 0;
            writeInt32( -1991225785L ); // PNG signature
            writeInt32( 218765834L );
            writeInt32( 13L );
            writeInt32( 1229472850L ); // IHDR
            writeInt32( width );
            writeInt32( height );
            writeInt32( 134414336L ); // 8 bit, indexed colour
            // IHDR data is 13 bytes and four were just written, so skipping to 29 leaves the
            // interlace byte at 0 in the fresh buffer. The CRC covers the type and data, 17 bytes
            // starting at 12.
            pngPos = 29;
            writeInt32( crc32( pngBuffer, 12, 17 ) ); // header crc
			// palette
            writeInt32( palLen );
            int blobStart = pngPos;
            writeInt32( 1347179589L ); // PLTE
            System.arraycopy( a_pal, 0, pngBuffer, pngPos, palLen );
            pngPos += palLen;
            writeInt32( crc32( pngBuffer, blobStart, pngPos - blobStart ) );
			// transparency: palette entry 0
            writeInt32( 1L );
            blobStart = pngPos;
            writeInt32( 1951551059L ); // tRNS
            // The single tRNS byte is left at 0, giving palette entry 0 an alpha of 0.
            pngPos++;
            writeInt32( crc32( pngBuffer, blobStart, pngPos - blobStart ) );
			// image data as a single stored deflate block
            int blockLen = ( width + 1 ) * height;
            writeInt32( blockLen + 11 );
            blobStart = pngPos;
            writeInt32( 1229209940L ); // IDAT
            // zlib header bytes, then 1 marks the final stored deflate block, followed by its
            // length low byte first and the one's complement of that length.
            pngBuffer[ pngPos++ ] = 120;
            pngBuffer[ pngPos++ ] = -38;
            pngBuffer[ pngPos++ ] = 1;
            pngBuffer[ pngPos++ ] = ( byte ) ( blockLen & 0xff );
            pngBuffer[ pngPos++ ] = ( byte ) ( ( blockLen >>> 8 ) & 0xff );
            pngBuffer[ pngPos ] = ( byte ) ~pngBuffer[ pngPos - 2 ];
            pngPos++;
            pngBuffer[ pngPos ] = ( byte ) ~pngBuffer[ pngPos - 2 ];
            pngPos++;
            int rowPos = pngPos;
            for ( int y = 0; y < height; y++ )
            {
                // The filter byte stays 0, meaning no filtering, and then up to width bytes are
                // read for the row; the loop stops at the end of the stream.
                pngPos++; // filter byte (0)
                int total = 0, got;
                while ( ( got = dis.read( pngBuffer, pngPos + total, width - total ) ) != -1 )
                {
                    total += got;
                    if ( total >= width )
                        break;
                }
                pngPos += width;
            }
			// adler-32 checksum
            int c1 = 1, c2 = 0;
            // Adler-32 runs over every byte of the stored payload, filter bytes included; reducing
            // both sums modulo 65521 after each byte keeps them inside an int.
            for ( int n = 0; n < blockLen; n++ )
            {
                c1 += pngBuffer[ rowPos + n ] & 0xff;
                c2 += c1;
                c1 %= 65521;
                c2 %= 65521;
            }
            writeInt32( ( c2 << 16 ) | c1 );
            writeInt32( crc32( pngBuffer, blobStart, pngPos - blobStart ) );
            writeInt32( 0L ); // length
            writeInt32( 1229278788L ); // IEND
            // The IEND chunk has no data, so its CRC is a fixed value.
            writeInt32( -1371381630L );
            return Image.createImage( pngBuffer, 0, pngPos );
        }
        catch ( Exception e )
        {
            return null;
        }
        finally
        {
            // The buffer is released even when decoding fails; the method then returns null.
            pngBuffer = null;
        }
    }
    /**
     * Writes the low 32 bits big-endian, which lets CRC values held in a long be written
     * unchanged.
     */
    private static final void writeInt32( long i )
    {
        pngBuffer[ pngPos++ ] = ( byte ) ( ( i >>> 24 ) & 0xFFL );
        pngBuffer[ pngPos++ ] = ( byte ) ( ( i >>> 16 ) & 0xFFL );
        pngBuffer[ pngPos++ ] = ( byte ) ( ( i >>> 8 ) & 0xFFL );
        pngBuffer[ pngPos++ ] = ( byte ) ( i & 0xFFL );
    }
    /**
     * Standard CRC-32 over len bytes from pos, using the table built by initCrc32Table; the result
     * is masked to an unsigned long.
     */
    private static final long crc32( byte[] a, int pos, int len )
    {
        int c = 0xFFFFFFFF;
        while ( --len >= 0 )
        {
            c = crc32Table_[ ( c ^ a[ pos++ ] ) & 0xFF ] ^ ( c >>> 8 );
        }
        return ~c & 0xFFFFFFFFL;
    }
    /**
     * Builds the 256-entry table once, from the reflected polynomial 0xEDB88320.
     */
    private static final void initCrc32Table(  )
    {
        if ( crc32Table_ != null )
            return;
        crc32Table_ = new int[ 256 ];
        int c;
        for ( int n = 0; n < 256; n++ )
        {
            c = n;
            for ( int k = 8; --k >= 0; )
            {
                if ( ( c & 1 ) != 0 )
                    c = 0xEDB88320 ^ ( c >>> 1 );
                else
                    c = c >>> 1;
            }
            crc32Table_[ n ] = c;
        }
    }
    /**
     * Collapses chunk stores named key~n to key and lists each such key once; names without "~"
     * are kept as they are.
     */
    public static final String[] listSaveNames(  )
    {
        String[] a_names = RecordStore.listRecordStores(  );
        if ( a_names == null )
            return new String[ 0 ];
        Vector v = new Vector(  );
        for ( int i = 0; i < a_names.length; i++ )
        {
            String name = a_names[ i ];
            int pos = name.indexOf( "~" ); // over separator
            if ( pos == -1 ) // no separator
            {
                v.addElement( name );
            }
            else
            {
                String sub = name.substring( 0, pos );
                boolean found = false;
                for ( int j = 0; j < v.size(  ); j++ )
                {
                    if ( sub.equals( v.elementAt( j ) ) )
                    {
                        found = true;
                    }
                }
                if ( !found )
                {
                    v.addElement( sub );
                }
            }
        }
        String[] sv = new String[ v.size(  ) ];
        for ( int i = 0; i < sv.length; i++ )
        {
            sv[ i ] = ( String ) v.elementAt( i );
        }
        return sv;
    }
    /**
     * Concatenates stores key~0, key~1 and so on until one is missing, waiting 100 ms first. Data
     * starting with the magic pair and a matching length returns only the payload, a length
     * mismatch returns EMPTY_BYTES, other data is returned whole, and a missing key~0 gives null.
     */
    public static final byte[] loadSave( String key, boolean extraSleep )
    {
        byte[] a_data = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
        try
        {
            Thread.sleep( 100 );
        }
        catch ( Exception e )
        {}
        boolean theEnd = false;
        int i = 0;
        while ( !theEnd )
        {
            a_data = readRecord( key + "~" + i );
            if ( extraSleep )
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch ( Exception e )
                {}
            }
            if ( a_data != null )
            {
                try
                {
                    bos.write( a_data );
                }
                catch ( Exception e )
                {}
                i++;
            }
            else
            {
                theEnd = true;
            }
        }
        if ( i > 0 )
        {
            a_data = bos.toByteArray(  );
            // verify magic header
            try
            {
                DataInputStream dis = new DataInputStream( new ByteArrayInputStream( a_data ) );
                int magic_0 = dis.readInt(  );
                int magic_1 = dis.readInt(  );
                if ( magic_0 != 0x12345678 || magic_1 != 0x87654321 )
                    return a_data;
                int len = dis.readInt(  );
                if ( len != a_data.length - 12 )
                    return EMPTY_BYTES;
                byte[] a_real = new byte[ len ];
                dis.read( a_real );
                return a_real;
            }
            catch ( Exception e )
            {
                return a_data; // not magic file, just return what we have
            }
        }
        else
        {
            return null;
        }
    }
    /**
     * Returns record 1 of the named store, or null when the store is absent or empty; the store is
     * closed in every case.
     */
    public static final byte[] readRecord( String name )
    {
        RecordStore rs = null;
        byte[] data;
        try
        {
            rs = RecordStore.openRecordStore( name, false );
            if ( rs.getNumRecords(  ) > 0 )
                data = rs.getRecord( 1 );
            else
                data = null;
            return data;
        }
        catch ( Exception e )
        {}
        finally
        {
            if ( rs != null )
            {
                try
                {
                    rs.closeRecordStore(  );
                }
                catch ( Exception e )
                {}
            }
        }
        return null;
    }
    /**
     * Counts key~ stores once, deletes the bare key and key~0 up to that count, then lists the
     * stores again and repeats while any remain, at most 40 times.
     */
    public static void deleteSave( String key )
    {
        int i, maxDelete = 0;
        boolean remaining;
        int attempts = 0;
        String[] a_names = RecordStore.listRecordStores(  );
        if ( a_names == null )
            return; // nothing to delete
        for ( i = 0; i < a_names.length; i++ )
        {
            if ( a_names[ i ].startsWith( key + "~" ) )
                maxDelete++;
        }
        do
        {
            attempts++;
            try
            {
                RecordStore.deleteRecordStore( key );
            }
            catch ( Exception e )
            {}
            for ( i = 0; i < maxDelete; i++ )
            {
                try
                {
                    RecordStore.deleteRecordStore( key + "~" + i );
                }
                catch ( Exception e )
                {}
            }
            // does the save remain?
            try
            {
                remaining = false;
                a_names = RecordStore.listRecordStores(  );
                for ( i = 0; a_names != null && i < a_names.length; i++ )
                {
                    if ( a_names[ i ].startsWith( key + "~" ) || a_names[ i ].equals( key ) )
                    {
                        remaining = true;
                    }
                }
            }
            catch ( Exception e )
            {
                remaining = true;
            }
        }
        while ( remaining && attempts < 40 );
    }
    /**
     * With magic, the data is wrapped in the 12-byte header loadSave checks. It is then written in
     * chunks of up to 65536 bytes, one record per store key~i: 150000 bytes use three stores
     * holding 65536, 65536 and 18928. A store without room for its chunk causes the whole key to
     * be deleted and false to be returned.
     */
    public static boolean writeSave( String key, byte[] data, boolean magic, boolean extraSleep, boolean doDelete )
    {
        int i;
        String myKey = "RMSRecordName";
        int attempt = 0;
        try
        {
            if ( extraSleep )
            {
                Thread.sleep( 100 );
            }
            if ( doDelete )
                deleteSave( key );
            if ( magic )
            {
			    // write magic header
                ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
                DataOutputStream dos = new DataOutputStream( bos );
                dos.writeInt( 0x12345678 );
                dos.writeInt( 0x87654321 );
                dos.writeInt( data.length );
                dos.write( data );
                data = bos.toByteArray(  );
            }
		}
        catch ( Exception e )
        {
            return false;
        }
        // the data is split over stores of at most 64k each
        int maxRS = data.length / 65536 + 1;
        for ( i = 0; i < maxRS; i++ )
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore( key + "~" + i, true );
                int offset = i * 65536;
                int len = data.length - offset;
                if ( len > 65536 )
                    len = 65536;
                if ( extraSleep )
                {
                    Thread.sleep( 100 );
                }
                if ( rs.getSizeAvailable(  ) < len )
                {
                    rs.closeRecordStore(  );
                    rs = null;
                    if ( extraSleep )
                    {
                        Thread.sleep( 100 );
                    }
                    deleteSave( key );
                    return false;
                }
                // add or replace
                if ( rs.getNumRecords(  ) > 0 )
                    rs.setRecord( 1, data, offset, len );
                else
                    rs.addRecord( data, offset, len ); // empty store
                if ( extraSleep )
                {
                    Thread.sleep( 100 );
                }
            }
            catch ( Exception e )
            {
                return false;
            }
            finally
            {
                if ( rs != null )
                {
                    try
                    {
                        rs.closeRecordStore(  );
                    }
                    catch ( Exception e )
                    {}
                }
            }
        }
        return attempt < 40;
    }

    /**
     * Static route to repaintView for code holding only a reference to the MIDlet.
     */
    public static void repaintMidlet( GameMidlet m, boolean b )
    {
    	m.repaintView( b );
    }
}
