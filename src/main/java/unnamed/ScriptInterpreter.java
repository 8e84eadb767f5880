package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stack based interpreter for compiled game scripts. Scripts call back into
 * the game through numbered native calls handled by {@link #callNative(int)}.
 */
public class ScriptInterpreter {
    public void allocateStack(int size) {
        stackSize = size;
        stack = new short[size];
    }

    protected boolean flag;
    protected byte[] opcodes;
    protected short[] operands;
    protected byte[] memory;
    protected short pc;
    protected short sp;
    protected short fp;
    protected short register;
    protected short accumulator;
    protected short temp;
    protected int stackSize;
    protected short[] stack;
    protected short varCount;
    protected short globalCount;
    protected byte state;
    public GameState scene;
    public short argCount;
    public short nativeId;
    public short counter;
    public int count;
    public int bitmask;
    public String text;
    public short values[];
    public boolean finished;
    public boolean musicEnabled;

    public void clearBuffers() {
        opcodes = null;
        operands = null;
        memory = null;
    }

    public void loadScript(InputStream source) throws IOException {
        state = 2;
        DataInputStream input = new DataInputStream(source);
        input.readInt();
        input.readByte();
        boolean extOpcodes = input.readBoolean();
        short headWords = input.readShort();
        short skippedWords = input.readShort();
        short tailWords = input.readShort();

        int programSize = input.readShort();
        if (extOpcodes) {
            input.readShort();
        }
        varCount = (short) (headWords + skippedWords + tailWords);
        globalCount = headWords;
        opcodes = null;
        operands = null;
        memory = null;
        opcodes = new byte[programSize];
        operands = new short[programSize];
        memory = new byte[varCount * 2];
        // the middle block of words is not stored in the file and stays zero
        input.readFully(memory, 0, headWords * 2);
        input.readFully(memory, (headWords + skippedWords) * 2, (headWords + skippedWords + tailWords - (headWords + skippedWords)) * 2);
        for (int i = 0; i < programSize; i++) {
            byte word = input.readByte();
            int hasOperand = hasOperand(word);
            opcodes[i] = word;
            if (hasOperand != 0) {
                operands[i] = input.readShort();
            }
        }
    }

    public void resetState() {
        pc = 0;
        sp = 0;
        fp = 0;
        state = 2;
    }

    public void writeWord(short address, short value) {
        if (address >= varCount) {
            stack[address - varCount] = value;
        } else {
            memory[address * 2] = (byte) (value >> 8);
            memory[address * 2 + 1] = (byte) (value & 255);
        }
    }

    public short readWord(int address) {
        short word;
        if (address >= varCount) {
            word = stack[address - varCount];
        } else {
            address *= 2;
            word = (short) (memory[address] << 8 | memory[address + 1] & 255);
        }
        return word;
    }

    public byte getState() {
        return state;
    }

    private void push(short value) {
        stack[sp] = value;
        sp++;
    }

    private void pushBool(boolean value) {
        push((short) (value ? 1 : 0));
    }

    private short pop() {
        short value = stack[sp - 1];
        sp--;
        return value;
    }

    public boolean run(int maxSteps) {
        if (state == 4) {
            return true;
        }

        if (maxSteps < 0) {
            maxSteps = 2147483647;
        }

        int executed = 0;

        while (executed < maxSteps) {
            byte opcode = opcodes[pc];
            short operand = operands[pc];
            short top = stack[sp];
            if (sp > 0) {
                top = stack[sp - 1];
            }

            state = 2;

            switch (opcode) {
                case 1: {
                    accumulator = operand;
                    break;
                }
                case 3: {
                    accumulator = pop();
                    break;
                }
                case 4: {
                    temp = pop();
                    break;
                }
                case 5: {
                    accumulator = top;
                    break;
                }
                case 7: {
                    push(accumulator);
                    break;
                }
                case 8: {
                    push(temp);
                    break;
                }
                case 10: {
                    short right = pop();
                    pushBool(pop() == right);
                    break;
                }
                case 11: {
                    short first = pop();
                    pushBool(first != pop());
                    break;
                }
                case 12: {
                    short first = pop();
                    pushBool(first < pop());
                    break;
                }
                case 13: {
                    short first = pop();
                    pushBool(first <= pop());
                    break;
                }
                case 14: {
                    short first = pop();
                    pushBool(first > pop());
                    break;
                }
                case 15: {
                    short first = pop();
                    pushBool(first >= pop());
                    break;
                }
                case 17: {
                    short right = pop();
                    boolean either = true;

                    if (pop() == 0) {
                        if (right != 0) {
                            either = true;
                        } else {
                            either = false;
                        }
                    }

                    pushBool(either);
                    break;
                }
                case 18: {
                    short first = pop();
                    short second = pop();

                    int both = first != 0 && second != 0 ? 1 : 0;
                    pushBool(both != 0);
                    break;
                }
                case 19: {
                    if (pop() == 0) {
                        push((short) 1);
                    } else {
                        push((short) 0);
                    }

                    break;
                }
                case 21: {
                    sp -= 1;
                    break;
                }
                case 22: {
                    sp -= 2;
                    break;
                }
                case 23: {
                    sp -= 3;
                    break;
                }
                case 24: {
                    sp -= 4;
                    break;
                }
                case 25: {
                    sp -= operand;
                    break;
                }
                case 26: {
                    push(operand);
                    break;
                }
                case 27: {
                    // pushes the two signed bytes packed into the operand
                    short low = (short) (operand & 255);
                    short high = (short) ((operand & 65280) >> 8);

                    if (low > 127) {
                        low = (short) (low - 256);
                    }

                    if (high > 127) {
                        high = (short) (high - 256);
                    }

                    push(low);
                    push(high);
                    break;
                }
                case 28: {
                    push(top);
                    break;
                }
                case 30: {
                    nativeId = operand;
                    state = 1;
                    pc += 1;
                    return false;
                }
                case 31: {
                    short low = (short) (operand & 255);
                    short high = (short) ((65280 & operand) >> 8);
                    register = low;
                    nativeId = high;
                    state = 1;
                    pc += 1;
                    return false;
                }
                case 32: {
                    register = operand;
                    break;
                }
                case 33: {
                    push(register);
                    break;
                }
                case 34: {
                    sp = (short) (fp - 1);
                    fp = stack[sp];
                    break;
                }
                case 35: {
                    push((short) (fp + operand + varCount));
                    break;
                }
                case 36: {
                    push((short) (-pop()));
                    break;
                }
                case 37: {
                    writeWord(accumulator, (short) (readWord(accumulator) + 1));
                    break;
                }
                case 38: {
                    writeWord(accumulator, (short) (readWord(accumulator) - 1));
                    break;
                }
                case 40: {
                    pc += operand - 1;
                    break;
                }
                case 41: {
                    pc = (short) (operand - 1);
                    break;
                }
                case 42: {
                    if (pop() != 0) {
                        pc += operand - 1;
                    }

                    break;
                }
                case 43: {
                    if (pop() == 0) {
                        pc += operand - 1;
                    }

                    break;
                }
                case 44: {
                    if (top != 0) {
                        pc += operand - 1;
                    }

                    break;
                }
                case 45: {
                    if (top == 0) {
                        pc += operand - 1;
                    }

                    break;
                }
                case 46: {
                    if (pop() == accumulator) {
                        pc += operand - 1;
                    }

                    break;
                }
                case 50: {
                    pc += 1;
                    state = 3;
                    return false;
                }
                case 51: {
                    state = 4;
                    return true;
                }
                case 62: {
                    short value = pop();

                    writeWord(pop(), value);
                    push(value);
                    break;
                }
                case 63: {
                    stack[sp - 1] = readWord(top);
                    break;
                }
                case 64: {
                    push(readWord(operand));
                    break;
                }
                case 65: {
                    push(readWord((short) (fp + operand + varCount)));
                    break;
                }
                case 66: {
                    push((short) (pc + 1));
                    break;
                }
                case 67: {
                    pc = pop();
                    break;
                }
                case 70: {
                    sp = pop();
                    break;
                }
                case 72: {
                    push(fp);
                    break;
                }
                case 74: {
                    fp = sp;
                    break;
                }
                case 80: {
                    push((short) (pop() + pop()));
                    break;
                }
                case 81: {
                    push((short) (-pop() + pop()));
                    break;
                }
                case 82: {
                    push((short) (pop() * pop()));
                    break;
                }
                case 83: {
                    short divisor = pop();
                    push((short) (pop() / divisor));
                    break;
                }
                case 84: {
                    short divisor = pop();
                    push((short) (pop() % divisor));
                    break;
                }
                case 90: {
                    push((short) 0);
                    break;
                }
                case 91: {
                    push((short) 1);
                    break;
                }
                case 92: {
                    short low = (short) (operand & 255);
                    short high = (short) ((65280 & operand) >> 8);
                    if (low == accumulator) {
                        pc += high - 1;
                    }

                    break;
                }
                default: {
                    // opcodes 95 to 98 push the address of one of the first four locals
                    if ((opcodes[pc] >= 95) && (opcodes[pc] <= 98)) {
                        push((short) (fp + (opcodes[pc] - 95) + varCount));
                    }
                }
            }

            pc += 1;
            executed += 1;
        }

        return true;
    }

    protected String readString(int address) {
        short word = 0;
        StringBuffer buffer = new StringBuffer();
        while (true) {
            int next = address + 1;
            word = readWord(address);
            byte high = (byte) (word >> 8 & 255);
            byte low = (byte) (word & 255);
            if (high == 0) {
                break;
            }

            buffer.append((char) high);
            if (low == 0) {
                break;
            }

            buffer.append((char) low);
            address = next;
        }

        return buffer.toString();
    }

    protected void writeString(String value, int address) {
        int startAddress = address;
        int length = value.length();
        boolean highByte = true;
        short packed = 0;
        int index = 0;

        // two characters per word, terminated by a zero byte
        while (index <= length) {
            char ch = '\u0000';
            if (index < length) {
                ch = value.charAt(index);
            }

            if (highByte) {
                packed |= (ch & 255) << 8;
                highByte = false;
            } else {
                short word = (short) (ch & 255 | packed);
                highByte = true;
                writeWord((short) address, word);
                packed = 0;
                address += 1;
            }

            index += 1;
        }

        if (!highByte) {
            writeWord((short) address, (short) 0);
        }
    }

    public static final int hasOperand(short opcode) {
        int result;

        switch (opcode) {
            case 1:
            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
            case 32:
            case 35:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 64:
            case 65:
            case 92: {
                result = 1;
                break;
            }
            default:
                result = 0;
        }

        return result;
    }

    public ScriptInterpreter() {
        state = 2;
        text = new String();
        values = new short[10];
        allocateStack(512);
        argCount = -1;
    }

    public final void setScene(GameState game) {
        scene = game;
    }

    public final void reset() {
        resetState();
        bitmask = 0;
        text = "";
        count = 0;
        musicEnabled = false;
        finished = false;
    }

    public final void setRegister(int value) {
        register = (short) value;
    }

    public final boolean execute() {
        if (finished) {
            return false;
        }
        while (!run(-1)) {
            if (state == 1) {
                callNative(nativeId);
                if (finished) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void resumeWith(int value) {
        setRegister(value);
        sp = (short) (sp - argCount);
        finished = false;
        state = 2;
    }

    public final String getStringArg(int index) {
        return readString(getArg(index));
    }

    public final String readStringAt(int address) {
        return readString(address);
    }

    public final int callNative(int id) {
        argCount = register;
        register = -1;
        GameMidlet midlet = GameMidlet.instance;
        int result = Integer.MIN_VALUE;
        short firstArg = getArg(1);
        GameScreen screen = scene.mainScreen;
        switch (id) {
            case 1: {
                formatString();
                result = firstArg;
                break;
            }
            case 6: {
                result = randomBelow(firstArg);
                break;
            }
            case 8: {
                result = values[firstArg];
                break;
            }
            case 5: {
                result = parseIntArg();
                break;
            }
            case 7: {
                writeString(text, firstArg);
                break;
            }
            case 9: {
                result = count;
                break;
            }
            case 36: {
                int outcomeCount = getArg(2);
                scene.placeCount = ((byte) firstArg);
                scene.remaining = ((short) outcomeCount);
                scene.locationNames = new String[firstArg];
                GameMidlet.clearStrings(scene.locationNames);
                scene.placeNames = new String[firstArg];
                GameMidlet.clearStrings(scene.placeNames);
                scene.placeRules = new byte[firstArg];
                scene.placeAvailable = new boolean[firstArg];
                scene.placeCosts = new short[firstArg];
                scene.placeBuckets = new byte[firstArg];
                scene.placeWeights = new short[firstArg];
                scene.placeOffsets = new short[firstArg];
                scene.outcomeNames = new String[getArg(2)];
                GameMidlet.clearStrings(scene.outcomeNames);
                break;
            }
            case 47: {
                scene.placeNames[firstArg] = getStringArg(2);
                break;
            }
            case 37: {
                scene.outcomeNames[firstArg] = getStringArg(2);
                break;
            }
            case 3: {
                result = stringsEqual();
                break;
            }
            case 4: {
                concatStrings();
                break;
            }
            case 10: {
                midlet.playMenuSound(firstArg);
                break;
            }
            case 13: {
                screen.setLevelCommand(firstArg);
                break;
            }
            case 14: {
                screen.setPrompt(getStringArg(1));
                break;
            }
            case 15: {
                screen.setBodyText(getStringArg(1));
                finished = true;
                break;
            }
            case 16:
            case 83: {
                String itemText = getStringArg(2);
                screen.setLevelItem(firstArg, itemText);
                if (nativeId == 83) {
                    screen.m_bHelp = true;
                }
                finished = true;
                break;
            }
            case 17: {
                int i = 0;
                while (i < argCount) {
                    bitmask |= 1 << getArg(i + 1);
                    i += 1;
                }
                break;
            }
            case 18: {
                String body = getStringArg(2);
                String title = getStringArg(1);
                GameScreen message = GameScreen.createTextScreen(midlet.font_big);
                message.showDialogEx(false, title, body, bitmask, getArg(4), getArg(3));
                bitmask = 0;
                scene.addScreen(message);
                finished = true;
                break;
            }
            case 19: {
                String body = getStringArg(2);
                String title = getStringArg(1);
                GameScreen keyboard = GameScreen.createKeyboard(midlet.my_menu_font, 12);
                keyboard.resetKeyboard();
                keyboard.setKeyboardText(title, body);
                scene.addScreen(keyboard);
                finished = true;
                break;
            }
            case 20: {
                String body = getStringArg(2);
                String title = getStringArg(1);
                GameScreen message = GameScreen.createTextScreen(midlet.font_big);
                message.showDialog(title, getArg(3), body, bitmask, getArg(4), getArg(5));
                bitmask = 0;
                scene.addScreen(message);
                finished = true;
                break;
            }
            case 48: {
                if (firstArg >= 0) {
                    short choice = getArg(2);
                    scene.setQueuedScript(firstArg, choice);
                }
                scene.setListItem(12, scene.dayIndex);
                scene.forceLastDay();
                break;
            }
            case 21: {
                GameScreen list = GameScreen.createTextScreen(midlet.font_big);
                list.setListData(firstArg, memory, getArg(2));
                scene.addScreen(list);
                finished = true;
                break;
            }
            case 22: {
                short value = getArg(2);
                scene.setListItem(getArg(1), value);
                break;
            }
            case 23: {
                result = scene.getListItem(getArg(1));
                break;
            }
            case 24: {
                String value = getStringArg(2);
                scene.putVar(getStringArg(1), value);
                break;
            }
            case 25: {
                short destAddr = getArg(2);
                String found = scene.getVar(getStringArg(1));
                writeString(found, destAddr);
                break;
            }
            case 26: {
                String name = getStringArg(2);
                scene.setSlotName(firstArg, name);
                break;
            }
            case 72: {
                scene.currentLocation = getStringArg(1);
                break;
            }
            case 73: {
                scene.footerText = getStringArg(1);
                scene.hintText = getStringArg(2);
                break;
            }
            case 54: {
                result = scene.tileWidth;
                break;
            }
            case 74: {
                scene.allocList(firstArg);
                break;
            }
            case 67: {
                scene.zoneNames[scene.zoneCount] = getStringArg(1);
                ++scene.zoneCount;
                break;
            }
            case 66: {
                scene.zoneNames = new String[firstArg];
                scene.zoneTexts = new String[firstArg][];
                scene.zoneData = new byte[firstArg];
                scene.zoneFlags = new byte[firstArg];
                scene.zoneCount = 0;
                scene.zoneIndex = ((byte) firstArg);
                break;
            }
            case 69: {
                scene.zoneTexts[firstArg][scene.zoneData[firstArg]] = getStringArg(2);
                ++scene.zoneData[firstArg];
                break;
            }
            case 68: {
                scene.zoneTexts[firstArg] = new String[getArg(2)];
                scene.zoneData[firstArg] = 0;
                scene.zoneFlags[firstArg] = ((byte) getArg(2));
                break;
            }
            case 75: {
                DataInputStream stream = midlet.dly.getStream(firstArg);
                scene.loadTiles(stream);
                break;
            }
            case 76: {
                scene.idleTimer = 0;
                midlet.playMenuSound(3014);
                break;
            }
            case 45: {
                int travel = 1;

                if (getArg(2) <= 0) {
                    travel = 0;
                }

                scene.moveToPlace(firstArg);
                scene.modeTimer = 1400;

                if (travel != 0) {
                    if (scene.currentPlace != scene.prevPlace) {
                        scene.setMode(((byte) 11));
                    } else {
                        this.scene.setModeWith((byte) 3, scene.gameMode, (byte) 4);
                    }

                    this.finished = true;
                } else {
                    screen.setLevelCommand(scene.placeCosts[scene.currentPlace]);
                }

                break;
            }
            case 53: {
                result = scene.weekIndex;
                break;
            }
            case 65: {
                GameScreen game = GameScreen.createTargetDrop();
                short arg1 = getArg(1);
                short arg2 = getArg(2);
                short arg3 = getArg(3);
                short arg4 = getArg(4);
                short arg5 = getArg(5);
                short arg6 = getArg(6);
                short arg7 = getArg(7);
                game.setupSideDrop(arg1, arg2, arg3, memory, arg4, arg5, arg6, arg7);
                game.resetTargetDrop();
                this.scene.addScreen(game);
                this.finished = true;
                break;
            }
            case 64: {
                GameScreen game = GameScreen.createTargetDrop();
                short arg1 = getArg(1);
                short arg2 = getArg(2);
                short arg3 = getArg(3);
                short arg4 = getArg(4);
                short arg5 = getArg(5);
                short arg6 = getArg(6);
                short arg7 = getArg(7);
                short arg8 = getArg(8);
                game.setupFallingDrop(arg1, arg2, arg3, memory, arg4, arg5, arg6, arg7, arg8);
                game.resetTargetDrop();
                this.scene.addScreen(game);
                this.finished = true;
                break;
            }
            case 63: {
                GameScreen game = GameScreen.createTargetDrop();
                short arg1 = getArg(1);
                short arg2 = getArg(2);
                short arg3 = getArg(3);
                short arg4 = getArg(4);
                short arg5 = getArg(5);
                short arg6 = getArg(6);
                short arg7 = getArg(7);
                game.setupCircleDrop(arg1, arg2, arg3, arg4, memory, arg5, arg6, arg7);
                game.resetTargetDrop();
                this.scene.addScreen(game);
                this.finished = true;
                break;
            }
            case 62: {
                GameScreen game = GameScreen.createRhythmGame();
                game.loadWords(memory, getArg(1));
                this.scene.addScreen(game);
                this.finished = true;
                break;
            }
            case 61: {
                GameScreen game = GameScreen.createQuizGame();
                short arg1 = getArg(1);
                short arg2 = getArg(2);
                short arg3 = getArg(3);
                short arg4 = getArg(4);
                short arg5 = getArg(5);
                short arg6 = getArg(6);
                short arg7 = getArg(7);
                short arg8 = getArg(8);
                short arg9 = getArg(9);
                short arg10 = getArg(10);
                game.setupQuiz(arg1, arg2, arg3, arg4, arg5, arg6, arg7, memory, arg8, arg9, arg10);
                this.scene.addScreen(game);
                this.finished = true;
                break;
            }
            case 49: {
                this.scene.setSelectedBonus(firstArg);
                this.scene.setSavedChoice(getArg(2));
                break;
            }
            case 50: {
                this.scene.markTurnEnded();
                this.state = 4;
                break;
            }
            case 70: {
                this.scene.targetPlace = ((byte) firstArg);
                break;
            }
            case 71: {
                result = scene.targetPlace;
                break;
            }
            case 78: {
                this.scene.setQueuedScript(firstArg, getArg(2));
                if (getArg(3) > 0) {
                    this.scene.setActive(false);
                }
                this.scene.markTurnEnded();
                this.state = 4;
                break;
            }
            case 31: {
                this.scene.setSlotValue(firstArg, getArg(2));
                break;
            }
            case 79: {
                this.musicEnabled = firstArg > 0;
                midlet.setHudVisible(firstArg > 0, true);
                break;
            }
            case 80: {
                screen.m_spriteAnswer.setVisible(52, true);
                screen.m_bRedraw = true;
                screen.m_helpDelay = firstArg;
                screen.m_helpTimeLimit = firstArg;
                screen.m_bHelp = true;
                break;
            }
            case 33: {
                short destAddr = getArg(2);
                String name = scene.getSlotName(firstArg);
                writeString(name, destAddr);
                break;
            }
            case 81: {
                scene.allocSlots(firstArg, getArg(2));
                break;
            }
            case 82: {
                this.scene.markVisited(firstArg);
                break;
            }
            case 51: {
                int mark = getArg(3) == 1 ? 1 : 0;
                int retry = getArg(4) == 1 ? 1 : 0;

                while (true) {
                    result = scene.randomUnsetBit(firstArg, getArg(2));
                    if (mark != 0 && result != -1) {
                        this.scene.setFlagBit(firstArg, result, 1);
                    }
                    if (retry == 0 || result != -1) {
                        break;
                    }
                    this.scene.setFlags(firstArg, 0);
                }

                break;
            }
            case 52: {
                result = scene.getWeekdayIndex(scene.getWeekIndex());
                break;
            }
            case 38: {
                this.scene.placeRules[firstArg] = ((byte) getArg(2));
                this.scene.locationNames[firstArg] = getStringArg(3);
                this.scene.placeCosts[firstArg] = getArg(4);
                this.scene.placeBuckets[firstArg] = ((byte) getArg(5));
                this.scene.placeWeights[firstArg] = getArg(6);
                this.scene.placeOffsets[firstArg] = getArg(7);
                this.scene.placeAvailable[firstArg] = this.scene.placeRules[firstArg] >= 0;
                break;
            }
            case 39: {
                result = scene.currentPlace;
                break;
            }
            case 41:
            case 40: {
                boolean available = true;
                if (id != 41) {
                    available = false;
                }

                this.scene.placeAvailable[firstArg] = available;
                break;
            }
            case 29: {
                scene.setFlags(firstArg, 0);
                break;
            }
            case 27: {
                scene.setFlagBit(firstArg, getArg(2), getArg(3));
                break;
            }
            case 28: {
                result = scene.getFlagBit(firstArg, getArg(2));
                break;
            }
            case 30: {
                result = scene.getFlags(firstArg);
                break;
            }
            case 42: {
                scene.dayIndex = ((byte) firstArg);
                scene.rollFailed = true;
                break;
            }
            case 43: {
                result = scene.getDayIndex();
                break;
            }
            case 55: {
                result = scene.getCurrentMonth();
                break;
            }
            case 56: {
                result = scene.advanceDay(scene.weekIndex);
                break;
            }
            case 44: {
                scene.weekIndex = firstArg;
                scene.rollFailed = true;
                break;
            }
            case 34: {
                scene.endGame();
                break;
            }
            case 58: {
                // arguments come in groups of four: id, name, two values
                scene.statCount = 0;
                int i = 0;
                while (i < argCount) {
                    short statId = getArg(i + 1);
                    String name = getStringArg(i + 2);
                    short value = getArg(i + 3);
                    short limit = getArg(i + 4);
                    scene.addStat(statId, name, value, limit);
                    i = i + 4;
                }
                break;
            }
            case 59: {
                scene.resetStats();
                break;
            }
            case 77: {
                scene.setModeWith((byte) 1, scene.gameMode, (byte) 12);
                finished = true;
                break;
            }
            case 46: {
                scene.setMode((byte) 4);
                finished = true;
                break;
            }
            case 60: {
                scene.showStatChanges();
                scene.setMode((byte) 9);
                finished = true;
                break;
            }
            case 35: {
                // picks an argument index at random, weighted by the argument values
                int total = 0;
                int i = 0;
                while (i < argCount) {
                    total += getArg(i + 1);
                    i = i + 1;
                }
                int roll = GameMidlet.randomInt() % total;
                int sum = 0;
                i = 0;
                result = -1;

                while (true) {
                    if (i >= argCount) {
                        if (result == -1) {
                            result = argCount - 1;
                        }
                        break;
                    } else {
                        int nextSum;
                        nextSum = sum + getArg(i + 1);
                        if (nextSum > roll) {
                            result = i;
                            break;
                        } else {
                            i++;
                            sum = nextSum;
                        }
                    }
                }
                break;
            }
            case 85: {
                result = midlet.mode == 1 ? 1 : 0;
                break;
            }
            case 86: {
                scene.effectKind = (byte) firstArg;
                scene.effectFirst = getArg(2);
                scene.effectSecond = getArg(3);
                break;
            }
        }

        if ((!this.finished || result != Integer.MIN_VALUE) && state != 4) {
            this.resumeWith(result);
        }
        return (short) result;
    }

    /**
     * Formats the string at argument 2 into the address at argument 1,
     * replacing %d and %s with the following arguments.
     */
    public final void formatString() {
        short destAddr = getArg(1);
        String sourceFmt = getStringArg(2);
        if (sourceFmt.length() == 0) {
            return;
        }

        String dest = "";

        int argIndex = 2;
        boolean appendLast = true;
        int last = sourceFmt.length() - 1;

        int i = 0;
        for (; i < last; i++) {
            char c0 = sourceFmt.charAt(i);
            char c1 = sourceFmt.charAt(i + 1);
            if (c0 == '%') {
                // a placeholder ending the string consumes its last character
                appendLast = i != last - 1;

                switch (c1) {
                    case 100: {
                        // 'd'
                        dest = new StringBuffer().append(dest).append(getArg(argIndex += 1)).toString();
                        i += 1; // skip
                        break;
                    }
                    case 115: {
                        // 's'
                        dest = new StringBuffer().append(dest).append(getStringArg(argIndex += 1)).toString();
                        i += 1; // skip
                        break;
                    }
                    default: {
                        // any other character after it is copied as it stands, percent sign included
                        appendLast = true;
                        dest = new StringBuffer().append(dest).append(c0).toString();
                        break;
                    }
                }
            } else {
                appendLast = true;
                dest = new StringBuffer().append(dest).append(sourceFmt.charAt(i)).toString();
            }
        }
        if (appendLast) {
            dest = new StringBuffer().append(dest).append(sourceFmt.charAt(last)).toString();
        }

        writeString(dest, destAddr);
    }

    public final short getArg(int index) {
        index = sp - argCount + index - 1;
        return stack[index];
    }

    public final int stringsEqual() {
        String a = getStringArg(1);
        String b = getStringArg(2);
        return (a.equals(b)) ? 1 : 0;
    }

    public final void concatStrings() {
        String left = getStringArg(1);
        String right = getStringArg(2);

        short destAddr = getArg(1);
        String merged = new StringBuffer().append(left).append(right).toString();

        writeString(merged, destAddr);
    }

    public final int parseIntArg() {
        return Integer.parseInt(getStringArg(1));
    }

    public final int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }

        int value = GameMidlet.randomInt() % bound;
        if (value < 0) {
            value = -value;
        }
        return value;
    }
}
