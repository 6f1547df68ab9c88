package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

/*
GameWorld
Game scene: loads a map with its entities and HUD state, draws the loading screen and handles quick-slot use.
*/
public final class GameWorld extends BaseScene implements CommandHandler {
    private static String[] tipTexts;
    private boolean dirty2;
    private boolean keyLocked;
    private boolean arrowActive;
    private static byte tipIndex;
    private static boolean blackScreenOn;
    private static boolean enemyVisible;
    public static boolean bossAlive;
    public static byte[] slotTypes;
    public static byte[] slotIds;
    private static DataBuffer activeDialog;
    private static byte difficulty;
    private static byte[][] eventTable;
    private static Entity[] allSprites;
    private Sprite effectSprite;
    private static short cameraY;
    public static MapLayer camera;
    public static Vector missions;
    public static Vector npcs = new Vector();
    public static boolean active;
    public static boolean demoMode;
    public static boolean[] effectActive2;
    public static Object[][] dialogTable;
    public static Attack activeSkill;
    public DialogBox bonus;
    public static boolean paused;
    public static boolean actionPending;
    private static boolean paused2;
    private static byte phase;
    private static Vector effectList = new Vector();
    public static Enemy player;
    private static short[] enemyStates;
    private static byte[] enemyTimers;
    private static short boundsLeft, boundsRight;
    private static short boundsTop, boundsBottom;
    private static short areaX, areaY;

    private static Item[] slotSprites;
    private static byte cameraSpeed = 10;
    private static String currentMapFile;
    private static short[][] enemyPos;
    private static boolean busy;
    public static DataBuffer activeCaller;
    private static short shakeX;
    private static boolean dirty;
    private static short areaOffsetX, areaOffsetY;
    private static String currentMap;
    private static Entity currentEntity;
    private static DataBuffer focusActor;
    private static boolean busy2;
    private static byte controlFlag;
    private static Table npcDb;
    private static String archiveName;
    private static DataStream dialogTarget;
    private static short mapWidth;
    private static int elapsedTicks;
    private static Vector effects = new Vector();
    private static boolean running = true;
    private static Vector enemies = new Vector();
    private static Vector objList = new Vector();
    public static byte mode = 0;
    public static byte subMode;
    private static byte[] mapData;
    private short hardSelect;
    private boolean stateFlag;
    private byte sceneState;

    /**
     * Chooses between a fresh map load (sceneState 1) and a restore from dialogTarget (sceneState
     * 2), then always draws the loading screen; nothing here runs while BeginMidlet.b is set.
     */
    public final void updateScene() {
        if (!BeginMidlet.b) {
            switch (this.sceneState) {
                case 1:
                    // Fresh map load, one step per call
                    switch (this.step) {
                        case 1:
                            SpriteLoader.reset();
                            this.keyLocked = false;
                            this.dirty2 = false;
                            this.arrowActive = false;
                            difficulty = 0;
                            setShake(0, 2, 0);
                            enemyVisible = true;
                            running = true;
                            Hud.hudVisible = true;
                            enemyPos = null;
                            enemyTimers = null;
                            enemyStates = null;
                            resetGameState();
                            GameCanvas.setRefresh(false);
                            if (camera != null) {
                                camera.release();
                                camera = null;
                            }
                            // The old map layer is released and its reference dropped before the
                            // collection, so its memory can be reclaimed before the new layer is
                            // built in step 3.
                            System.gc();
                            break;
                        case 3:
                            camera = new MapLayer();
                            camera.attach(this);
                            camera.load(currentMapFile);
                            camera.setStep(0);
                            break;
                        case 4:
                            camera.setStep(1);
                            break;
                        case 5:
                            camera.setStep(2);
                            camera.setStep(3);
                            camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                            active = true;
                            boundsLeft = 0;
                            boundsTop = 0;
                            boundsRight = camera.width;
                            boundsBottom = camera.height;
                            paused2 = false;
                            // areaX takes the map height and areaY takes the width; the restore
                            // branch reads them back in that same crossed order.
                            areaX = camera.height;
                            areaY = camera.width;
                            areaOffsetX = (short) 0;
                            areaOffsetY = (short) 0;
                            // A waiting caller is flagged once and its reference cleared, so it is
                            // notified only one time per load.
                            if (activeCaller != null) {
                                activeCaller.pending = true;
                                activeCaller = null;
                            }
                            dirty = true;
                            break;
                        case 10:
                            if (camera != null) {
                                camera.setLevel(difficulty);
                            }
                            this.buildWalkGrid();
                            int n = objList.size();
                            // Each object's sprite id is shifted by the difficulty byte before it
                            // is loaded, so at difficulty 2 an object with id 40 loads sprite 42;
                            // running this twice would shift the id twice.
                            for (int j = 0; j < n; j++) {
                                Entity spn;
                                SpriteLoader.select((spn = (Entity) objList.elementAt(j)).body.y);
                                spn.body.y = (short)(spn.body.y + (short) difficulty);
                                SpriteLoader.load(spn.body.y);
                            }
                            if (this.bonus != null) {
                                SpriteLoader.load(143);
                                SpriteLoader.load(114);
                                SpriteLoader.load(115);
                                SpriteLoader.load(116);
                                SpriteLoader.load(117);
                                SpriteLoader.load(118);
                                this.effectSprite = SpriteLoader.loadSprite("/xgg.sprite", "xgg", false);
                                SpriteLoader.load(98);
                            }
                            int layer = SpriteLoader.getLayer();
                            SpriteLoader.load(layer);
                            rebuildSpriteList(enemyVisible);
                            actionPending = false;
                            break;
                    }
                    // Steps 6 to 9 do no work in a fresh load, and once the step reaches 9 it only
                    // advances when it is already 10 or more, so a fresh load stops at 9 until
                    // something else moves it on.
                    if ((this.step < 9 || this.step >= 10)) {
                        this.step++;
                    }
                    break;
                case 2:
                    // Load that restores the scene from the data stream
                    try {
                        // The reads below must match the order in which the stream was written,
                        // field by field; moving, adding or removing any read shifts every value
                        // after it.
                        switch (this.step) {
                            case 1:
                                SpriteLoader.reset();
                                Db.reset();
                                this.keyLocked = false;
                                this.dirty2 = false;
                                this.arrowActive = false;
                                enemyPos = null;
                                enemyTimers = null;
                                enemyStates = null;
                                resetGameState();
                                GameCanvas.setRefresh(false);
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                // These three values are read in step 1 because step 3 needs
                                // currentMapFile to load the map.
                                mode = dialogTarget.readByte();
                                currentMapFile = dialogTarget.readString();
                                setRecordTitle(dialogTarget.readString());
                                break;
                            case 3:
                                camera = new MapLayer();
                                camera.attach(this);
                                camera.load(currentMapFile);
                                camera.setStep(0);
                                camera.setStep(1);
                                break;
                            case 4:
                                camera.setStep(2);
                                break;
                            case 5:
                                camera.setStep(3);
                                camera.setStep(4);
                                camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                                boundsLeft = dialogTarget.readShort();
                                boundsTop = dialogTarget.readShort();
                                boundsRight = dialogTarget.readShort();
                                boundsBottom = dialogTarget.readShort();
                                paused2 = dialogTarget.readBoolean();
                                areaOffsetY = dialogTarget.readShort();
                                areaOffsetX = dialogTarget.readShort();
                                areaY = dialogTarget.readShort();
                                areaX = dialogTarget.readShort();
                                break;
                            case 7:
                                player = null;
                                dialogTable = null;
                                effectActive2 = null;
                                createPlayer(true);
                                // Both coordinates are read in argument order, x first and then y,
                                // which matches Java's left-to-right evaluation of arguments.
                                player.setPosition(dialogTarget.readShort(), dialogTarget.readShort());
                                player.facing = dialogTarget.readByte();
                                player.stunned = dialogTarget.readBoolean();
                                player.setAction(4);
                                readPlayerState(dialogTarget);
                                player.setStandAnim(true);
                                loadMapData(dialogTarget);
                                break;
                            case 9:
                                // Npcs, monsters, objects and events are read in this fixed order
                                // to match the stream layout.
                                DataStream in = dialogTarget;
                                GameWorld gw = this;
                                gw.loadNpcs(in);
                                gw.loadMonsters(in);
                                gw.loadObjects(in);
                                gw.loadEvents(in);
                                gw.readEntryList();
                                break;
                            case 10:
                                int i;
                                actionPending = true;
                                controlFlag = 1;
                                centerViewOnPlayer();
                                demoMode = dialogTarget.readBoolean();
                                enemyVisible = dialogTarget.readBoolean();
                                running = dialogTarget.readBoolean();
                                Hud.hudVisible = dialogTarget.readBoolean();
                                rebuildSpriteList(enemyVisible);
                                // slotTypes and slotIds are read as interleaved pairs, one pair
                                // per slot; both arrays must already exist and have the same
                                // length.
                                for (i = 0; i < slotTypes.length; i++) {
                                    slotTypes[i] = dialogTarget.readByte();
                                    slotIds[i] = dialogTarget.readByte();
                                }
                                // Only column 1 of each event row is restored from the stream.
                                for (i = 0; i < eventTable.length; i++) {
                                    eventTable[i][1] = dialogTarget.readByte();
                                }
                                elapsedTicks = dialogTarget.readInt();
                                if (dialogTarget.readByte() == 1) {
                                    this.bonus = new DialogBox(this);
                                    this.bonus.load(dialogTarget);
                                    this.hardSelect = (short) this.bonus.choice;
                                }
                                readItemStates(dialogTarget);
                                dirty = true;
                                Settings.value = dialogTarget.readString();
                                active = dialogTarget.readBoolean();
                                difficulty = dialogTarget.readByte();
                                // Like the fresh load, this shifts every object's sprite id by the
                                // restored difficulty.
                                camera.setLevel(difficulty);
                                int n = objList.size();
                                for (int j = 0; j < n; j++) {
                                    Entity entity;
                                    SpriteLoader.select((entity = (Entity) objList.elementAt(j)).body.y);
                                    entity.body.y = (short)(entity.body.y + (short) difficulty);
                                    SpriteLoader.load(entity.body.y);
                                }
                                GameCanvas.showMessage(dialogTarget.readString(), -1);
                                Hud.missionList = new Mission[dialogTarget.readShort()];
                                for (i = 0; i < Hud.missionList.length; i++) {
                                    // Each mission record starts with a presence flag, so an empty
                                    // slot in the list costs only one boolean in the stream.
                                    if (dialogTarget.readBoolean()) {
                                        Hud.missionList[i] = new Mission();
                                        Hud.missionList[i].kind = dialogTarget.readByte();
                                        Hud.missionList[i].level = dialogTarget.readByte();
                                        Hud.missionList[i].cost = dialogTarget.readByte();
                                        Hud.missionList[i].reqA = dialogTarget.readString();
                                        Hud.missionList[i].reqB = dialogTarget.readString();
                                        Hud.missionList[i].reqC = dialogTarget.readString();
                                        Hud.missionList[i].rate = dialogTarget.readInt();
                                        Hud.missionList[i].bonus = dialogTarget.readInt();
                                        Hud.missionList[i].flagA = dialogTarget.readByte();
                                        Hud.missionList[i].flagB = dialogTarget.readByte();
                                        Hud.missionList[i].flagC = dialogTarget.readByte();
                                        Hud.missionList[i].flagD = dialogTarget.readByte();
                                        Hud.missionList[i].cooldown = dialogTarget.readInt();
                                        Hud.missionList[i].maxCooldown = dialogTarget.readInt();
                                        addMission(Hud.missionList[i]);
                                    }
                                }
                                // If slot 5 holds a skill, the player's attack is rebuilt from it,
                                // and this needs missionList to be filled first; a null entry at
                                // that index would throw here.
                                if (slotTypes[5] == 2) {
                                    Attack attack;
                                    (attack = new Attack(null, player)).init(Hud.missionList[slotIds[5]]);
                                    player.attack = attack;
                                }
                                // The entries block is optional, and its count, index and flag are
                                // read only when the leading boolean is true.
                                if (dialogTarget.readBoolean()) {
                                    int count;
                                    Hud.entries = new String[count = (int) dialogTarget.readShort()][6];
                                    for (i = 0; i < count; i++) {
                                        Hud.entries[i][0] = dialogTarget.readString();
                                        Hud.entries[i][1] = dialogTarget.readString();
                                        Hud.entries[i][2] = dialogTarget.readString();
                                        Hud.entries[i][3] = dialogTarget.readString();
                                        Hud.entries[i][4] = dialogTarget.readString();
                                        Hud.entries[i][5] = dialogTarget.readString();
                                    }
                                    Hud.entryIndex = dialogTarget.readInt();
                                    Hud.entryFlag = dialogTarget.readBoolean();
                                }
                                bossAlive = dialogTarget.readBoolean();
                                Enemy.rewardA = dialogTarget.readInt();
                                Enemy.rewardB = dialogTarget.readInt();
                                Hud.hudFlag = dialogTarget.readBoolean();
                                (dialogTarget).finish();
                                if (this.bonus != null) {
                                    SpriteLoader.load(143);
                                    SpriteLoader.load(114);
                                    SpriteLoader.load(115);
                                    SpriteLoader.load(116);
                                    SpriteLoader.load(117);
                                    SpriteLoader.load(118);
                                    this.effectSprite = SpriteLoader.loadSprite("/xgg.sprite", "xgg", false);
                                    SpriteLoader.load(98);
                                }
                                int layer = SpriteLoader.getLayer();
                                SpriteLoader.load(layer);
                                this.buildWalkGrid();
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The restore branch always advances, so it runs from step 1 through to the
                    // step 12 hand-off at step 11.
                    this.step++;
                    break;
            }
        }
        // Loading screen: background, a tip and the progress bar
        SpriteLoader.drawBar((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
        // The tips are built once and a random one is chosen only on the first draw; after that
        // the same tip stays up for the whole load.
        if (tipTexts == null) {
            tipTexts = new String[]{"\u526f\u672c\u8bc4\u4ef7\u5206\u4e3a“菜鸟”“老鸟”“精英”“至尊”“神将”"
                    , "宝箱分为“青铜”“白银”“黑铁”“黄金”“白金”"
                    , "主动技能与终结技能需要在技能设置中设置"
                    , "如果5个技能全满时可以使用数字“1”键循环释放"
                    , "装备可以到专门的商人处进行强化与分解"
                    , "副本评价越高奖励越好影响副本评价的因素是杀敌，连击与受伤"};
            tipIndex = (byte) Db.randomIndex(tipTexts.length);
        }
        Db.drawString(tipTexts[tipIndex], 20, GameCanvas.screenHeight / 2 - 30, GameCanvas.screenWidth - 40, 0, 16777215, 2000);
        // Reaching step 12 ends loading: the step is set back to 11 and the scene asks to move on
        // through nextState.
        if (this.step >= 12) {
            if (tipTexts != null) {
                // The next index wraps at half the tip count, so with 6 tips it only cycles
                // through indices 0 to 2.
                tipIndex = (byte) ((tipIndex + 1) % (tipTexts.length / 2));
            }
            Enemy.pendingSkill = null;
            Db.flush();
            this.step = 11;
            this.nextState = 1;
        }
        SpriteLoader.drawFrame(61, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 6);
        // The progress bar is step times 10 pixels wide, so step 11 gives 110, which matches the
        // 110 px span that runs from center minus 55.
        SpriteLoader.drawBar((byte) 1, GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, this.step * 10, 2, true, 0, 5497087, 2000);
        SpriteLoader.drawLine(GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, GameCanvas.screenWidth / 2 - 55 + this.step * 10, GameCanvas.screenHeight - 18, 0, 1934065, 2000);
        String string = "" + (this.step * 9 + 1) + "%";
    }

    /**
     * Adding or removing an effect sets busy so the change can be picked up elsewhere.
     */
    public static void addEffectItem(Item item) {
        effects.addElement(item);
        busy = true;
    }

    private static void removeEffectItem(Item item) {
        Item.uiSprite = null;
        effects.removeElement(item);
        busy = true;
    }

    /**
     * The slot type is always set to 2, whatever itemType is passed, so only the skill branch is
     * reached; for slot 5 it also rebuilds the player's attack from the mission at that id.
     */
    public static void assignSlot(int slot, int itemType, int id) {
        slotTypes[slot] = 2;
        slotIds[slot] = (byte) id;
        switch (slotTypes[slot]) {
            case 1:
                slotSprites[slot] = Item.bag[id];
                return;
            case 2:
                if (slot == 5) {
                    Attack attack;
                    (attack = new Attack(null, player)).init(Hud.missionList[slotIds[slot]]);
                    player.attack = attack;
                }
                return;
        }
    }

    /**
     * For an item slot, the item is used, one matching item is taken out of the bag, and the slot
     * is then refilled with another bag item of the same subtype and tier, or cleared if none is
     * left.
     */
    private void useSlot(int slot) {
        switch (slotTypes[slot]) {
            case 1:
                if (slotSprites[slot] == null || !Item.useItem(player, slotSprites[slot])) {
                    break;
                }
                for (int k = 0; k < Item.bag.length; k++) {
                    if (Item.bag[k] != null && Item.bag[k] == slotSprites[slot]) {
                        Item.removeFromBag(k);
                        break;
                    }
                }
                int count = 0;
                Item found = null;
                // The loop stops at the first match, so count is never more than 1.
                for (int l = 0; l < Item.bag.length; l++) {
                    if (Item.bag[l] != null && Item.bag[l].subtype == slotSprites[slot].subtype && Item.bag[l].tier == slotSprites[slot].tier) {
                        count++;
                        found = Item.bag[l];
                        break;
                    }
                }
                if (count > 0) {
                    slotSprites[slot] = found;
                    return;
                } else {
                    slotSprites[slot] = null;
                    break;
                }
            case 2:
                // Skills cannot be used while not running or while the player is stunned.
                if (!running || player.stunned) return;
                Mission item = Hud.missionList[slotIds[slot]];
                // A skill starts only when the player is not already in state 3, no skill is
                // active, and its cooldown has run out.
                if (player.state != 3 && activeSkill == null &&
                        item.cooldown <= 0) {
                    int mpNeeded;
                    // The mana cost is rate percent of power plus bonus; with rate 50, power 80
                    // and bonus 10 that gives 50.
                    if (player.mana < (mpNeeded = item.rate * player.power / 100 + item
                            .bonus) && Db.ready && busy2) {
                        // The "not enough mana" message is shown only when no other message is
                        // queued, so repeated presses do not stack it.
                        if (GameCanvas.messages.size() == 0) {
                            GameCanvas.showMessage("\u9b54\u6cd5\u503c\u4e0d\u8db3", 2000, 500);
                        }
                        break;
                    }
                    Attack attack;
                    (attack = new Attack(this, player)).init(item);
                    // The cooldown is reset when the skill starts, so it cannot be triggered again
                    // until it counts down.
                    item.cooldown = item.maxCooldown;
                    activeSkill = attack;
                    (player).state = 3;
                    // The pending-action flag moves into paused and is then cleared.
                    paused = actionPending;
                    actionPending = false;
                    (player).timer = 3;
                    player.moving = false;
                    if (Db.ready && busy2) {
                        // The mana cost is charged by passing its negative to knockback.
                        player.knockback(-mpNeeded);
                    }
                }
        }
    }
}
