package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld extends BaseScene implements CommandHandler {

    public static byte mode = 0;
    public static byte stage;
    public DialogBox bonus;
    public static MapLayer camera;
    private static byte phase = 10;
    private static byte subState;
    private static short shakeX;
    private static Entity focusEntity;
    private static Entity[] entities;
    public static Enemy player;
    private static Vector effects = new Vector();
    private static Vector objList = new Vector();
    private static Vector pendingList = new Vector();
    private static byte controlFlag;
    public static DataBuffer activeCaller;
    private static String currentMap;
    private static short tick;
    public static boolean paused;
    public static boolean actionPending;
    private static boolean mapChanged;
    public static boolean demoMode;
    public boolean loaded;
    public static Attack activeSkill;
    private static boolean busy;
    private static boolean objectsAdded;
    private static Table npcDb;
    public static short[][] layerData;
    public static boolean active;
    private static String pendingMap;
    private boolean initialized;
    private static boolean effectActive;
    private static Sprite effect;
    private static int effectFrame;
    private static int effectMode;
    private static int effectDuration2;
    private static int effectSpeed;
    private boolean worldMapOpen;

    private short[] menuX = {144, 129, 102, 44, 55, 84, 100, 42, 126, 99, 95, 75, 51, 58, 70, 164, 197, 189};
    private short[] menuY = {229, 229, 232, 167, 196, 179, 189, 215, 183, 122, 138, 142, 77, 66, 52, 96, 125, 143};

    private static byte[][] eventTable;
    private String[] menuLabels2;
    private short menuSelected;
    private short hardSelect;
    private byte menuZoom = 1;
    private DataBuffer stateHandler;

    private String infoText;
    private short armorBonus;

    private Image backgroundImage;

    /**
     * Builds a map object from its type code, position and params; it returns true for every type,
     * including ones it ignores.
     */
    public final boolean spawnObject(int objectType, int frame, int x, int y, String params, int flags) {
        String[] values = Db.split(params, ',');
        System.out.println(new StringBuffer().append("objectID   =").append(objectType).toString());
        switch (objectType) {
            case 2: {
                // When busy is false this type spawns nothing, but the method still reports
                // success.
                if (!busy) {
                    return true;
                }

                // 对齐到16像素格子
                int tileX = x / 16;
                int tileY = y / 16;
                Enemy unit;
                (unit = new Enemy(this)).setId(Integer.parseInt(values[Db.randomIndex(values.length)]));
                // Snaps the unit to the centre of its 16-pixel column, e.g. x = 37 gives tile 2
                // and posX 40.
                unit.posX = (short) ((tileX << 4) + 8);
                // The shift binds looser than the addition, so this is (tileY + 1) * 16, the
                // bottom edge of the tile: y = 37 gives posY 48.
                unit.posY = (short) (tileY + 1 << 4);
                unit.setPos(unit.posX, unit.posY);
                unit.setSize(4, 4);
                unit.state = 1;
                unit.unitType = 6;
                unit.setSprite(SpriteLoader.load("/cxdh.sprite", "/cxdh.png"));
                unit.alive = true;
                addPlayerUnit(unit);
                break;
            }

            case 3:
            case 8: {
                System.out.println("TYPE_COLLECTION =8");
                MapObject item = new MapObject(this, 0);
                if (objectType == 8) {
                    item.type = MapObject.KIND_DB;
                    if (npcDb == null) {
                        npcDb = Db.loadTable("/gamedb/npc.db");
                    }

                    // The row is looked up by the whole params string; columns 1 and 2 name the
                    // sprite, and columns 4 and 5 hold comma lists that are narrowed to byte and
                    // short.
                    String[] row = Db.getRow(npcDb, params);
                    item.sprite = SpriteLoader.load(row[1], row[2]);
                    String[] byteParts = Db.split(row[4], ',');
                    item.byteValues = new byte[byteParts.length];

                    for (int n = 0; n < byteParts.length; ++n) {
                        item.byteValues[n] = (byte) Integer.parseInt(byteParts[n]);
                    }

                    String[] shortParts = Db.split(row[5], ',');
                    item.shortValues = new short[shortParts.length];

                    for (int n = 0; n < shortParts.length; ++n) {
                        item.shortValues[n] = (short) Integer.parseInt(shortParts[n]);
                    }

                    // These columns are parsed and the values thrown away, so a non-numeric value
                    // here still fails the spawn with an exception.
                    Integer.parseInt(row[6]);
                    item.level = (short) Integer.parseInt(row[7]);
                    Integer.parseInt(row[8]);
                } else if (objectType == 3) {
                    item.type = MapObject.KIND_LIST;
                    item.sprite = SpriteLoader.load(MapObject.spriteNames[frame], MapObject.spriteFiles[frame]);
                    item.byteValues = new byte[values.length];

                    for (int n = 0; n < values.length; ++n) {
                        item.byteValues[n] = (byte) Integer.parseInt(values[n]);
                    }

                    // 1000 on the 0–1000 scale used in the check below, so list items always
                    // spawn.
                    item.level = 1000;//机率 100.0
                }

                item.setPos(x, y);
                // Width and height come from entries 2 and 3 of the sprite size array, so the
                // sprite must be loaded in both branches; any other type never reaches here.
                short[] size = item.sprite.getSize();
                item.width = size[2];
                item.height = size[3];
                item.setState(0);
                // An item is added only when its level is at least a random index; with random
                // values from 0 to 999, a level of 1000 always passes, and for list items a level
                // of 500 would pass about half the time.
                if (item.level >= Db.randomIndex(1000)) {
                    addMonster(item);
                }
                break;
            }
            case 4:
                spawnMonster(x, y);
                break;
            case 6:
                // An empty params string cannot name a sprite, so only the error message is
                // printed and nothing is added.
                if (!params.equals("")) {
                    System.out.println(new StringBuffer().append("obj   ").append(params).toString());
                    String[] parts = Db.split(params, ',');
                    Entity entity;
                    (entity = new Entity(this)).setPos(x, y);
                    entity.sprite = SpriteLoader.load(parts[0], parts[1]);
                    entity.sprite.setFrame(frame);
                    // Only a top byte of exactly 1 makes the entity visible on layer 0; any other
                    // value leaves its defaults unchanged.
                    if (flags >> 24 == 1) {
                        entity.visible = true;
                        entity.layer = 0;
                    }

                    Entity added = entity;
                    entity.kind = 6;
                    addMapFlag(added.sprite.mapFlag);
                    objList.addElement(added);
                    objectsAdded = true;
                    break;
                }

                System.out.println("\u5730\u56fe\u6dfb\u52a0OBJ\u7684ID\u9519\u8bef");
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * Runs one script command by name; each branch must read exactly the arguments the script
     * wrote, in the same order, or later reads go out of step.
     */
    private void handleScriptCommand(final DataBuffer dataBuffer, final String s) {
        if (s.equals("3_alwaysMove")) {
            // The flag is read and dropped so that the argument stream stays aligned.
            dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_setShort")) {
            final short n = (short) dataBuffer.readInt();
            moveTo(n, 2, (short) dataBuffer.readInt());
            return;
        }
        if (s.equals("3_toWorldMap")) {
            final String string = dataBuffer.readString();
            this.stateHandler = SpriteLoader.loadBuffer(string, this);
            if (this.menuLabels2 == null) {
                this.menuLabels2 = new String[]{"\u6469\u6839", "\u66ae\u8272\u68ee\u6797", "\u535a\u5361\u77ff\u4e95", "\u83f2\u65af\u7279", "\u83f2\u65af\u7279\u6d77\u5cb8", "\u5e7d\u6697\u68ee\u6797", "\u7cbe\u7075\u6751\u5e84", "\u83f2\u65af\u7279\u6d77\u5cb8\u6df1\u5904", "\u7cbe\u7075\u5723\u5730", "\u62c9\u7c73\u4e9a", "\u65e7\u57ce\u533a", "\u535a\u62c9\u53e4\u5821", "\u5188\u6735\u5c71\u8109\u8425\u5730", "\u4e3b\u6218\u573a", "\u517d\u4eba\u8425\u5730", "\u9ea6\u65af\u7279", "\u8def\u897f\u6cd5\u5de2\u7a74", "\u9ed1\u6697\u6df1\u6e0a"};
            }
            this.menuZoom = 1;
            this.armorBonus = 0;
            // menuSelected indexes the 18-entry coordinate tables, so it must stay from 0 to 17 or
            // this throws.
            final short n2 = this.menuSelected;
            Hud.mapData[0] = this.menuX[n2];
            Hud.mapData[1] = this.menuY[n2];
            this.infoText = null;
            this.worldMapOpen = true;
            return;
        }
        if (s.equals("3_getWorldSelect")) {
            dataBuffer.write(this.menuSelected);
            return;
        }
        if (s.equals("3_getHardSelect")) {
            dataBuffer.write(this.hardSelect);
            return;
        }
        if (s.equals("3_setWorldSelect")) {
            this.menuSelected = (short) dataBuffer.readInt();
            return;
        }
        if (s.equals("3_setCurWorldMapDes")) {
            this.infoText = dataBuffer.readString();
            return;
        }
        if (s.equals("3_closeWorldMap")) {
            this.backgroundImage = null;
            this.stateHandler = null;
            this.armorBonus = 0;
            this.infoText = null;
            this.worldMapOpen = false;
            return;
        }
        if (s.equals("3_setWorldMapType")) {
            final byte b = (byte) dataBuffer.readInt();
            final int int1 = dataBuffer.readInt();
            // The first argument is the value and the second is the row, so the argument order is
            // the reverse of the array indexing.
            GameWorld.eventTable[int1][1] = b;
            return;
        }
        if (s.equals("3_initCopyDate")) {
            this.bonus = new DialogBox(this, dataBuffer.readInt());
            return;
        }
        if (s.equals("3_toCopyView")) {
            if (this.bonus != null) {
                GameWorld.player.setStandAnim(true);
                GameWorld.activeSkill = null;
                GameWorld.player.target = null;
                GameWorld.actionPending = true;
                final DialogBox bonus = this.bonus;
                bonus.baseValue *= bonus.factorA;
                bonus.extra *= bonus.factorB;
                bonus.penalty *= bonus.factorC;
                bonus.rate /= 10;
                // Each score part is scaled by its own factor and the rate is divided by 10 with
                // integer division (rate 95 adds 9), then the penalty is subtracted; a negative
                // total is clamped to 0 below.
                bonus.total = bonus.rate + bonus.baseValue + bonus.extra - bonus.penalty;
                if (bonus.total < 0) {
                    bonus.total = 0;
                }
                // Picks the highest index whose threshold the total reaches, scanning from the top
                // down; if the total is below every threshold, level keeps its previous value.
                for (byte i = (byte) (bonus.thresholds.length - 1); i >= 0; --i) {
                    if (bonus.total >= Integer.parseInt(bonus.thresholds[i])) {
                        bonus.level = i;
                        break;
                    }
                }
                bonus.sprite = SpriteLoader.load("/ui/pjtx.sprite", "/ui/pjtx.png");
                Hud.show(4, bonus.total);
                this.bonus.active = true;
            }
            // The buffer is kept as the active caller and stops running until resumed from
            // elsewhere.
            GameWorld.activeCaller = dataBuffer;
            dataBuffer.pending = false;
            return;
        }
        if (s.equals("3_toBuy")) {
            final int int2 = dataBuffer.readInt();
            // The three arguments are passed to openShop in reverse of the order they are read.
            final int int3 = dataBuffer.readInt();
            final int int4 = dataBuffer.readInt();
            GameCanvas.openShop(int4, int3, int2);
            return;
        }
        if (s.equals("3_toStore")) {
            GameCanvas.openStore();
            return;
        }
        if (s.equals("3_toStrengThen")) {
            GameCanvas.openStrengthen(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_addProp")) {
            final int int5 = dataBuffer.readInt();
            final int int6 = dataBuffer.readInt();
            final Item item = new Item();
            if (int5 == 0) {
                item.loadChest(int6);
            } else if (int5 == 1) {
                item.loadFromRow(int6);
            }
            Item.addToWarehouse(item);
            return;
        }
        if (s.equals("3_addStren")) {
            Item.addGold(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_getFighting")) {
            dataBuffer.write(GameWorld.player.getFighting());
            return;
        }
        if (s.equals("3_getExMissionId")) {
            dataBuffer.write(findMission(1).missionId);
            return;
        }
        if (s.equals("3_addArchivesPoint")) {
            Hud.archivesPoint += dataBuffer.readInt();
            return;
        }
        if (s.equals("3_getArchivesPoint")) {
            dataBuffer.write(Hud.archivesPoint);
            return;
        }
        if (s.equals("3_delArchivesPoint")) {
            Hud.archivesPoint -= dataBuffer.readInt();
            return;
        }
        if (s.equals("3_addChest")) {
            final int int7 = dataBuffer.readInt();
            final Item item2 = new Item();
            item2.loadChest(int7);
            Item.addToWarehouse(item2);
            return;
        }
        if (s.equals("3_clearProp")) {
            // Unequips every slot on the player before the storage is reset.
            for (int j = 0; j < Item.equipped.length; ++j) {
                Item.equip(GameWorld.player, j, null, 0);
            }
            Item.resetStorage();
            return;
        }
        if (s.equals("3_getRoleType")) {
            dataBuffer.write(GameWorld.mode);
            return;
        }
        if (s.equals("3_getPropEquipType")) {
            dataBuffer.write(Item.getEquippedType(1));
            return;
        }
        if (s.equals("3_setDrawMap")) {
            Hud.drawMap = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_openArchives")) {
            Hud.archives = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_setArchives")) {
            Hud.setArchives(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_addSkillNum")) {
            Enemy.skillNum += dataBuffer.readInt();
            return;
        }
        if (s.equals("3_setDemo")) {
            GameWorld.demoMode = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_drawEffect")) {
            GameWorld.effectMode = dataBuffer.readInt();
            GameWorld.effectFrame = 0;
            GameWorld.effectSpeed = dataBuffer.readInt();
            GameWorld.effectDuration2 = dataBuffer.readInt();
            final int int8 = dataBuffer.readInt();
            final String string2 = dataBuffer.readString();
            final String string3 = dataBuffer.readString();
            GameWorld.effectActive = true;
            (GameWorld.effect = SpriteLoader.load(string3, string2)).setFrame(int8);
            GameWorld.activeCaller = dataBuffer;
            dataBuffer.pending = false;
        }
    }

}
