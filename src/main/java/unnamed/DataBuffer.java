package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One loaded script (a `.s` file) and the interpreter that runs it.
 *
 * <p>Script format: UTF-8 text, one statement per line ('\r' is ignored). Blank lines and lines
 * starting with '#' are skipped. Tokens are separated by spaces or tabs; a token in double quotes
 * is a string (it may hold spaces; \" \\ and \n are escapes), {@code true}/{@code false} are
 * booleans, an optional '-' followed by digits is an int, and any other bare word is a string
 * (quote strings that look like numbers, e.g. {@code "05"}).
 * <pre>
 * main:                          a label: a line holding one word that ends in ':'
 * addNpc 3 /n.sprite /n.png /npc/n.s 10 12 0
 *                                a command and its arguments, written in natural order
 * say "你好。"                    talk: shows the text in this script's box until confirmed
 * if missionIsOver 3 goto done   runs the command, jumps when its result is true / non-zero
 * if getLabel 5 == 2 goto two    the same with a comparison: == != &lt; &gt; &lt;= &gt;=
 * goto main                      jump to a label
 * end                            the script stops
 * </pre>
 * Execution runs on through label lines until {@code end} or the end of the file.
 *
 * <p>Arguments are pushed in the order written, so a handler's first read gets the last one
 * written. After a command its unread arguments are dropped; the last value it pushed with
 * writeInt/writeBoolean is the result an {@code if} tests (none pushed reads as 0 / false).
 * Each command goes to the engine's LabelStore, then to the script's handler, then to the world
 * when the handler is an NPC. A handler holds the script by setting {@link #finished} false;
 * game code sets it true again to let the script go on.
 */
public final class DataBuffer
{

    private static final byte CMD = 0;
    private static final byte SAY = 1;
    private static final byte IF = 2;
    private static final byte GOTO = 3;
    private static final byte END = 4;

    /** The confirm key (FIRE or '5') that closes a talk box. */
    private static final int CONFIRM = 131136;

    /** Every script that is running, stepped by updateAll. */
    private static final Vector running = new Vector();

    /** The one LabelStore that sees every command first. */
    private static final LabelStore labelStore = new LabelStore();

    /** False holds the script after the current command; true lets it go on. */
    public boolean finished = true;

    /** This script's talk box; open while mode is not 0. */
    public final Dialog dialog = new Dialog();

    private final CommandHandler handler;
    /**
     * Label name to the index of the statement after it. With a repeated label, the last one wins.
     */
    private final Hashtable labels = new Hashtable();
    private final byte[] ops;
    private final String[] names;
    private final Object[][] args;
    private final String[] tests;
    private final int[] values;
    private final String[] targets;
    private int pc;
    private final Vector stack = new Vector();
    private int argsLeft;
    private Object result;

    /**
     * The talk box of a script: mode 1 is talk, mode 2 a title line (set by getMissionName).
     */
    public static final class Dialog
    {
        public int mode;
        public String text;
    }

    /**
     * Parses the script text; the script does not run until {@link #run(String)}.
     */
    public DataBuffer(byte[] data, CommandHandler handler)
    {
        this.handler = handler;
        String[] lines = Db.lines(data);
        Vector code = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            Vector t = tokens(lines[i]);
            if (t.size() == 0)
                continue;
            Object first = t.elementAt(0);
            // A first token that is a number or boolean is never a label but still makes a
            // command.
            String word = first instanceof String ? (String)first : "";
            // A label at the end of the file points past the last statement, so jumping to it ends
            // the script.
            if (t.size() == 1 && word.endsWith(":"))
                labels.put(word.substring(0, word.length() - 1), new Integer(code.size()));
            else
                code.addElement(t);
        }
        int n = code.size();
        ops = new byte[n];
        names = new String[n];
        args = new Object[n][];
        tests = new String[n];
        values = new int[n];
        targets = new String[n];
        for (int i = 0; i < n; i++)
        {
            Vector t = (Vector)code.elementAt(i);
            // valueOf lets a number or boolean token still serve as a command name.
            String word = String.valueOf(t.elementAt(0));
            int from = 1;
            int to = t.size();
            if (word.equals("say"))
            {
                ops[i] = SAY;
                // say and goto take only the next token; any later tokens are ignored.
                names[i] = String.valueOf(t.elementAt(1));
                continue;
            }
            if (word.equals("goto"))
            {
                ops[i] = GOTO;
                names[i] = String.valueOf(t.elementAt(1));
                continue;
            }
            if (word.equals("end"))
            {
                ops[i] = END;
                continue;
            }
            if (word.equals("if"))
            {
                // if NAME ARGS... [OP VALUE] goto LABEL
                ops[i] = IF;
                // The last token is the label. The token before it is taken to be "goto" and
                // dropped unchecked.
                targets[i] = String.valueOf(t.elementAt(to - 1));
                to -= 2;
                // "if getLabel 5 == 2 goto two": target "two", test "==" against 2, command
                // getLabel with argument 5. Without a test, "if missionIsOver 3 goto done" calls
                // missionIsOver 3.
                if (to - 2 > 1 && isTest(t.elementAt(to - 2)))
                {
                    tests[i] = (String)t.elementAt(to - 2);
                    // A compare value that is not a number throws while parsing.
                    values[i] = toInt(t.elementAt(to - 1));
                    to -= 2;
                }
                word = String.valueOf(t.elementAt(1));
                from = 2;
            }
            names[i] = word;
            // Kept in written order and pushed the same way, so the last one written is read
            // first.
            args[i] = new Object[to - from];
            for (int j = from; j < to; j++)
                args[i][j - from] = t.elementAt(j);
        }
        // pc past the end keeps the script idle until run.
        pc = n;
    }

    /**
     * Starts (or restarts) the script at the label. It runs from the next updateAll on; an
     * unknown label ends it at once.
     */
    public void run(String label)
    {
        // A restart also drops any hold or open box.
        jump(label);
        finished = true;
        dialog.mode = 0;
        // A script is listed only once however often it is run.
        if (!running.contains(this))
            running.addElement(this);
    }

    /**
     * Steps every running script once: a confirm press closes the first talk box that was
     * already showing, each script runs until it waits or ends, and open boxes are queued for
     * drawing. GameCanvas calls this every frame, loading or running.
     */
    public static void updateAll()
    {
        // A copy, because stepping removes ended scripts and commands may start others. Those
        // started now are stepped from the next call.
        DataBuffer[] list = new DataBuffer[running.size()];
        running.copyInto(list);
        boolean confirmed = false;
        for (int i = 0; i < list.length; i++)
        {
            DataBuffer db = list[i];
            if (!running.contains(db))
                continue;
            // One press closes at most one box, the first in list order. That script then goes on
            // this same frame.
            if (db.dialog.mode != 0 && !confirmed && KeyMap.wasPressed(CONFIRM))
            {
                db.dialog.mode = 0;
                confirmed = true;
            }
            db.step();
            if (db.dialog.mode != 0)
                db.drawDialog();
        }
    }

    /**
     * Drops every running script except the one ScriptHolder holds (a restore replaces the game).
     */
    static void stopAll()
    {
        // The held script survives; every other one is dropped.
        boolean keep = running.contains(ScriptHolder.held);
        running.removeAllElements();
        if (keep)
            running.addElement(ScriptHolder.held);
    }

    public int readInt()
    {
        // A missing argument reads as 0. A string that is not a number throws.
        return toInt(pop());
    }

    public boolean readBoolean()
    {
        return toInt(pop()) != 0;
    }

    public String readString()
    {
        Object o = pop();
        return o == null ? "" : o.toString();
    }

    public void writeInt(int value)
    {
        stack.addElement(new Integer(value));
    }

    public void writeBoolean(boolean value)
    {
        stack.addElement(value ? Boolean.TRUE : Boolean.FALSE);
    }

    private void step()
    {
        while (finished && dialog.mode == 0)
        {
            if (pc >= ops.length)
            {
                running.removeElement(this);
                // Control goes back to the player once the last running script has ended.
                if (running.isEmpty())
                    GameWorld.resetPlayerAction();
                return;
            }
            // pc moves on before the command runs, so a run or jump made by the command itself is
            // not overwritten.
            int i = pc++;
            switch (ops[i])
            {
            case CMD:
                call(i);
                break;
            case SAY:
                dialog.mode = 1;
                dialog.text = names[i];
                break;
            case IF:
                call(i);
                int r = toInt(result);
                String op = tests[i];
                int v = values[i];
                // Without a test, any non-zero result jumps. The last branch is ">=".
                if (op == null ? r != 0 : op.equals("==") ? r == v : op.equals("!=") ? r != v
                        : op.equals("<") ? r < v : op.equals(">") ? r > v
                        : op.equals("<=") ? r <= v : r >= v)
                    jump(targets[i]);
                break;
            case GOTO:
                jump(names[i]);
                break;
            default:
                // end moves past the last statement, so the script is removed on the next pass of
                // the loop.
                pc = ops.length;
                break;
            }
        }
    }

    /**
     * Pushes the arguments, offers the command to every handler, then keeps the last value
     * pushed as the result and drops whatever is left.
     */
    private void call(int i)
    {
        Object[] a = args[i];
        String name = names[i];
        stack.removeAllElements();
        for (int j = 0; j < a.length; j++)
            stack.addElement(a[j]);
        // All three handlers share this stack, so a read by one leaves fewer arguments for the
        // next.
        argsLeft = a.length;
        labelStore.handleScript(this, name);
        handler.handleScript(this, name);
        // The world sees commands only from NPC scripts.
        if (handler instanceof RouteSprite && GameCanvas.world != null)
            GameCanvas.world.handleScript(this, name);
        // With 2 arguments, one read and one value pushed, size 2 is above argsLeft 1, so the
        // pushed value is the result. Nothing pushed gives null.
        result = stack.size() > argsLeft ? stack.lastElement() : null;
        stack.removeAllElements();
    }

    private void jump(String label)
    {
        Integer at = (Integer)labels.get(label);
        // An unknown label moves past the end, which stops the script.
        pc = at == null ? ops.length : at.intValue();
    }

    private Object pop()
    {
        int n = stack.size();
        // Nothing left reads as null, which becomes 0, false or "".
        if (n == 0)
            return null;
        if (argsLeft > 0)
            argsLeft--;
        Object o = stack.elementAt(n - 1);
        stack.removeElementAt(n - 1);
        return o;
    }

    /**
     * The talk box: a framed panel at the bottom of the screen (a title in mid-screen), text
     * wrapped inside, above everything else.
     */
    private void drawDialog()
    {
        int w = GameCanvas.screenWidth - 8;
        // Three text lines plus padding: a 12-pixel font gives 14 * 3 + 8 = 50.
        int h = (GameCanvas.fontHeight + 2) * 3 + 8;
        // A title is centred; talk sits 4 pixels above the bottom edge.
        int y = dialog.mode == 2 ? (GameCanvas.screenHeight - h) / 2 : GameCanvas.screenHeight - h - 4;
        // Filled first, then outlined over the fill.
        SpriteLoader.drawRect((byte)1, 4, y, w, h, true, 0, 4868682, 2300);
        SpriteLoader.drawRect((byte)1, 4, y, w, h, false, 0, 16768957, 2300);
        if (dialog.text != null)
            Db.drawWrappedText(dialog.text, 10, y + 4, w - 12, h - 8, 0, 5914657, 16768957, 2300);
    }

    private static int toInt(Object o)
    {
        if (o instanceof Integer)
            return ((Integer)o).intValue();
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue() ? 1 : 0;
        // Any other string is parsed, and one that is not a number throws.
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    private static boolean isTest(Object o)
    {
        return "==".equals(o) || "!=".equals(o) || "<".equals(o) || ">".equals(o) || "<=".equals(o)
                || ">=".equals(o);
    }

    /**
     * Splits one line into Integer, Boolean and String tokens; a line starting with '#' gives none.
     */
    private static Vector tokens(String line)
    {
        Vector t = new Vector();
        int n = line.length();
        int i = 0;
        while (i < n)
        {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t')
            {
                i++;
                continue;
            }
            // '#' starts a comment only as the first token; later it is part of a word.
            if (c == '#' && t.size() == 0)
                break;
            StringBuffer sb = new StringBuffer();
            if (c == '"')
            {
                for (i++; i < n && line.charAt(i) != '"'; i++)
                {
                    c = line.charAt(i);
                    // A backslash at the end of the line stays a backslash. Any other escaped
                    // character stands for itself.
                    if (c == '\\' && i + 1 < n)
                    {
                        c = line.charAt(++i);
                        if (c == 'n')
                            c = '\n';
                    }
                    sb.append(c);
                }
                // An unclosed quote runs to the end of the line and still makes a token.
                i++;
                t.addElement(sb.toString());
                continue;
            }
            for (; i < n && line.charAt(i) != ' ' && line.charAt(i) != '\t'; i++)
                sb.append(line.charAt(i));
            String s = sb.toString();
            // Only the bare words are booleans; "true" in quotes stays a string.
            if (s.equals("true") || s.equals("false"))
                t.addElement(s.equals("true") ? Boolean.TRUE : Boolean.FALSE);
            else if (isNumber(s))
                t.addElement(new Integer(Integer.parseInt(s)));
            else
                t.addElement(s);
        }
        return t;
    }

    private static boolean isNumber(String s)
    {
        // "-" alone is a string. Digits beyond int range throw in parseInt.
        int start = s.startsWith("-") ? 1 : 0;
        if (s.length() == start)
            return false;
        for (int i = start; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        return true;
    }
}
