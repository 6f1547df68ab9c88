/*
 * Models a game item (consumables and task items from physic.db, chests from chest.db, and
 * generated equipment from createPropointdb.db and createProdb.db) and holds the player's shared
 * inventory state in static fields. A chest rolls level, subtype and color when loaded. Opening it
 * passes those rolls to rollValue, which sets power and picks a template id; initCreate then turns
 * that id into a name and attribute list. resetStorage must run before any bag or equip method,
 * because bag and equipped stay null until then. addItemTo and removeItem keep the per-type bag
 * counters in step, and equip and applyStats move attribute values onto and off an Enemy.
 */
package unnamed;

import java.io.IOException;

public final class Item extends Entity {
	private static Sprite goodsSprite;
	
	
	public static Sprite uiSprite;
	
	
	/**
	 * Frame index in goodsSprite's animation; save and load write and read it.
	 */
	private byte spriteIndex;
	
	
	public byte quality;
	
	
	/**
	 * Warehouse capacity; getFullMessage uses the same 21 as its limit.
	 */
	private static short bagSize;
	public static Item[] warehouse;
	/**
	 * Null until resetStorage allocates 140 slots, so every bag method needs that call first.
	 */
	public static Item[] bag;
	/**
	 * Occupancy counters kept by addItemTo and removeItem, and consumeCount also by addGold;
	 * getFullMessage compares each bag counter with 35.
	 */
	public static byte warehouseCount;
	public static byte equipCount;
	public static byte propCount;
	public static byte consumeCount;
	public static byte taskCount;
	/**
	 * Codes for the type field; the rest of the class compares type with the literals 1 to 4
	 * directly.
	 */
	public static byte typeNone;
	public static byte typeEquip;
	public static byte typeProp;
	public static byte typeConsume;
	public static byte typeTask;
	/**
	 * Five equipment slots, allocated by resetStorage; a change to slot 0 also updates the sword
	 * sprite in equip.
	 */
	public static Item[] equipped;
	public static byte goldRate;
	public static byte scoreRate;
	public static byte statusThree;
	public static boolean flagA;
	public static boolean flagB;
	public static int score;
	public static int money;
	public static int maxMoney;
	private static int counter;
	public static int lastIndex;
	private static Table physicDb;
	public short quantity;
	public int amount;
	public byte type;
	/**
	 * Indexed by attribute key minus one. initCreate and upgrade divide by these costs, so no
	 * entry may be zero when they run.
	 */
	private static int[] attributeScores;
	/**
	 * 6x6 tables indexed by row minus one and subtype minus one, filled by loadProNames.
	 */
	private static String[][] proNames;
	private static byte[][] proTypes;
	private static String[][] proDesc;
	private static Table propointDb;
	private static Table createDb;
	public int power;
	public short upgradeLevel;
	/**
	 * After an upgrade, holds the raised attribute's key, its value before the raise, and its
	 * index.
	 */
	public short[] lastUpgrade;
	private short row;
	public byte subtype;
	public byte color;
	public int maxValue;
	public short step;
	/**
	 * One key and value pair per rolled attribute; keys 1 to 11 are the ones applyStats acts on.
	 */
	public short[][] attributes;
	public String name;
	public String desc;
	private static Table chestDb;
	public boolean opened;
	public short reward;
	public short extra;
	public byte chestType;
	/**
	 * Chest rolls are kept until openChest, so the generated equipment uses what was rolled at
	 * load.
	 */
	public byte rollLevel;
	private byte rollSubtype;
	private byte rollColor;
	public byte slotD;
	public String tip;
	
	
	static {
		goodsSprite = SpriteLoader.loadSprite("/goods.sprite", "/goods.png");
		bagSize = 21;
		warehouse = new Item[bagSize];
		bag = null;
		typeNone = 0;
		typeEquip = 1;
		typeProp = 2;
		typeConsume = 3;
		typeTask = 4;
		equipped = null;
		goldRate = 1;
		scoreRate = 1;
		statusThree = 1;
		flagA = false;
		flagB = false;
		money = 0;
		maxMoney = 999999;
		lastIndex = 0;
	}

	/**
	 * Starts with quantity 1, an empty tip and no sprite; initSprite or load attaches one.
	 */
	public Item() {
		super(null);
		this.quantity = 1;
		this.tip = "";
		this.width = 16;
		this.height = 8;
		this.offsetX = 2;
		this.offsetY = -3;
		this.hitRadius = 4;
	}

	public static Item create(final int id) {
		final Item item;
		(item = new Item()).loadFromRow(id);
		return item;
	}

	/**
	 * Loads physic.db once and keeps it until resetPhysicCache; the id is turned into the string
	 * key the table is searched by.
	 */
	public static String[] loadRow(final int id) {
		if (Item.physicDb == null) {
			Item.physicDb = Db.loadTable("/gamedb/physic.db");
		}
		final String[] row;
		return row = Db.getRow(Item.physicDb, new StringBuffer().append("").append(id).toString());
	}

	/**
	 * Makes a gold pickup: type 3 with subtype 4, which useItem turns into addGold(amount).
	 */
	public final void setGold(final int amount) {
		this.type = 3;
		this.subtype = 4;
		this.amount = amount;
		this.name = new StringBuffer().append("金钱 ").append(this.amount).toString();
		this.initSprite(26);
	}

	/**
	 * Copies goodsSprite only the first time, so a second call just switches the animation.
	 */
	private void initSprite(final int index) {
		if (this.sprite == null) {
			this.sprite = SpriteLoader.copy(Item.goodsSprite);
		}
		this.setAnimation(index);
	}

	/**
	 * Columns: 1 name, 2 subtype, 3 amount, 4 max value, 5 sprite frame, 6 description. Subtype 2
	 * marks a task item (type 4); all others stay consumables (type 3). step is half of maxValue,
	 * e.g. 50 for a max of 100.
	 */
	public final void loadFromRow(final int id) {
		this.type = 3;
		final String[] parts = loadRow(id);
		this.itemId = (byte) id;
		this.name = parts[1];
		this.subtype = (byte) Integer.parseInt(parts[2]);
		if (this.subtype == 2) {
			this.type = 4;
		}
		this.amount = Integer.parseInt(parts[3]);
		this.maxValue = Integer.parseInt(parts[4]);
		this.step = (short) (this.maxValue / 2);
		this.spriteIndex = (byte) Integer.parseInt(parts[5]);
		this.desc = parts[6];
		this.initSprite(this.spriteIndex);
	}

	/**
	 * Columns: 1 chest type, 6 step, 8 description, 9 sprite frame, 10 name. maxValue is step
	 * times 100, e.g. step 3 gives 300.
	 */
	public final void loadChest(final int id) {
		if (Item.chestDb == null) {
			Item.chestDb = Db.loadTable("/gamedb/chest.db");
		}
		final String[] parts = Db.getRow(Item.chestDb, new StringBuffer().append("").append(id).toString());
		this.chestType = (byte) Integer.parseInt(parts[1]);
		int index = 0;
		this.step = (short) Integer.parseInt(parts[6]);
		this.maxValue = this.step * 100;
		this.desc = parts[8];
		this.type = 2;
		this.name = parts[10];
		this.sprite = SpriteLoader.copy(Item.goodsSprite);
		this.spriteIndex = (byte) Integer.parseInt(parts[9]);
		// Every chest type except 6 stores its rolls for later equipment; type 6 instead draws a
		// reward id.
		if (this.chestType != 6) {
			this.reward = (short) id;
			final String[] range = Db.split(parts[2], ',');
			// Column 2 holds "low,high". The rolled level's tens digit later becomes the row and
			// its units digit the level inside rollValue.
			this.rollLevel = (byte) Db.randomBetween(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
			this.rollSubtype = (byte) Integer.parseInt(parts[3]);
			// values 7..10 stand for a random pick among several subtypes
			byte[] choices = null;
			if (this.rollSubtype == 7) {
				choices = new byte[] { 1, 2 };
			} else if (this.rollSubtype == 8) {
				choices = new byte[] { 3, 4 };
			} else if (this.rollSubtype == 9) {
				choices = new byte[] { 5, 6 };
			} else if (this.rollSubtype == 10) {
				choices = new byte[] { 1, 2, 3, 4, 5, 6 };
			}
			if (choices != null) {
				// E.g. 9 becomes 5 or 6, and 10 any of 1 to 6.
				this.rollSubtype = choices[Db.randomInt(choices.length)];
			}
			// The roll is 0..99. Column 4 holds rising cumulative limits, and rollColor becomes the
			// index of the first limit above the roll. If no limit is above it, rollColor keeps its
			// previous value.
			final int roll = Db.randomInt(1000) / 10;
			final String[] thresholds = Db.split(parts[4], '|');
			for (int t = 0; t < thresholds.length; ++t) {
				if (roll < Integer.parseInt(thresholds[t])) {
					this.rollColor = (byte) t;
					break;
				}
			}
			// Type 5 chests open at once and become equipment straight away, skipping the
			// animation set below.
			if (this.chestType == 5) {
				this.opened = true;
				this.initCreate(this.rollValue(this.rollLevel, this.rollSubtype, this.rollColor));
				return;
			}
			Integer.parseInt(parts[5]);
			// Column 7 is kept in slotD and saved with the item.
			this.slotD = (byte) Integer.parseInt(parts[7]);
			this.setAnimation(this.spriteIndex);
		} else {
			// Same cumulative roll as above. E.g. limits "60|90|100" and a roll of 75 give tier 1;
			// tier stays 0 when no limit is above the roll.
			final String[] thresholds = Db.split(parts[4], '|');
			final int roll = Db.randomInt(1000) / 10;
			int tier = 0;
			for (int t = 0; t < thresholds.length; ++t) {
				if (roll < Integer.parseInt(thresholds[t])) {
					tier = t;
					break;
				}
			}
			// Column 5 lists one reward id per tier; the chest id goes into extra and the chosen
			// id into reward.
			final String[] rewards = Db.split(parts[5], '|');
			this.setAnimation(this.spriteIndex);
			this.extra = (short) id;
			this.reward = (short) Integer.parseInt(rewards[tier]);
		}
	}

	/**
	 * Reuses the rolls stored by loadChest, while rollValue still draws the template id and
	 * initCreate the attribute values anew on each call.
	 */
	public final void openChest() {
		this.opened = true;
		this.initCreate(this.rollValue(this.rollLevel, this.rollSubtype, this.rollColor));
	}

	/**
	 * Column 1 divided by 10 gives the row index and column 2 minus one the subtype index, e.g. 20
	 * and 3 fill [2][2]. Column 3 is the name suffix, 4 the sprite frame and 5 the tip. This must
	 * run before initCreate, which reads all three tables.
	 */
	public static void loadProNames() {
		if (Item.proNames == null) {
			Item.proNames = new String[6][6];
			Item.proTypes = new byte[6][6];
			Item.proDesc = new String[6][6];
		}
		final Table table = Db.loadTable("/gamedb/proName.db");
		final int[] ids = (int[]) table.get(0);
		for (int i = 0; i < ids.length; ++i) {
			final String[] parts = Db.getRow(table, new StringBuffer().append(ids[i]).append("").toString());
			Item.proNames[Integer.parseInt(parts[1]) / 10][Integer.parseInt(parts[2]) - 1] = parts[3];
			Item.proTypes[Integer.parseInt(parts[1]) / 10][Integer.parseInt(parts[2]) - 1] = (byte) Integer.parseInt(parts[4]);
			Item.proDesc[Integer.parseInt(parts[1]) / 10][Integer.parseInt(parts[2]) - 1] = parts[5];
		}
	}

	/**
	 * Column 0 is the attribute key (1 to 11) and column 1 its point cost. This must run before
	 * initCreate or upgrade divide by these costs.
	 */
	public static void loadAttributePoints() {
		if (Item.attributeScores == null) {
			Item.attributeScores = new int[11];
		}
		final Table table = Db.loadTable("/gamedb/attributePoint.db");
		final short[] ids = (short[]) table.get(0);
		for (int i = 0; i < ids.length; ++i) {
			final String[] parts = Db.getRow(table, new StringBuffer().append(ids[i]).append("").toString());
			Item.attributeScores[Integer.parseInt(parts[0]) - 1] = Integer.parseInt(parts[1]);
		}
	}

	// Sets row, subtype and color of a generated equipment piece and returns the id of its template
	private short rollValue(final int value, final int subtypeValue, final int colorIndex) {
		// E.g. value 23 gives level 3 and row 3 (23 / 10 + 1); the table key is row * 10 +
		// subtype, e.g. 31 for subtype 1.
		final short level = (short) (value % 10);
		this.row = (byte) (value / 10 + 1);
		this.subtype = (byte) subtypeValue;
		this.type = 1;
		this.color = (byte) colorIndex;
		if (Item.propointDb == null) {
			Item.propointDb = Db.loadTable("/gamedb/createPropointdb.db");
		}
		String[] parts;
		final String[] weights = Db.split((parts = Db.getRow(Item.propointDb, String.valueOf(this.row * 10 + this.subtype)))[5], '|');
		// power = (base + growth × (level − 1)) × color weight / 100. E.g. base 100, growth 20,
		// level 3 and weight 150 give (100 + 40) × 150 / 100 = 210. A level digit of 0 subtracts
		// one growth step.
		this.power = (short) ((Integer.parseInt(parts[3]) + Integer.parseInt(parts[4]) * (level - 1)) * Integer.parseInt(weights[colorIndex]) / 100);
		final String[] values = Db.split(parts[6], '|');
		final String[] chances = Db.split(parts[7], '|');
		final String[] ids = Db.split(values[colorIndex], ',');
		final String[] limits = Db.split(chances[colorIndex], ',');
		// Columns 6 and 7 give, per color, a list of template ids and rising cumulative limits.
		// The roll picks the first id whose limit is above it, and 0 is returned when none is.
		short roll = (short) Db.randomInt(100);
		for (int i = 0; limits != null && i < limits.length; ++i) {
			if (roll < Integer.parseInt(limits[i])) {
				short result;
				return result = (short) Integer.parseInt(ids[i]);
			}
		}
		return 0;
	}

	/**
	 * Template row: column 1 name prefix, column 2 attribute count, then a key list and a weight
	 * list per attribute in columns 3+2i and 4+2i.
	 */
	private void initCreate(final int index) {
		if (Item.createDb == null) {
			Item.createDb = Db.loadTable("/gamedb/createProdb.db");
		}
		final String[] parts = Db.getRow(Item.createDb, String.valueOf(index));
		// Unless save label 1 equals 4, subtypes 1 and 2 are set to 1 in mode 0 and 2 in mode 1,
		// so the name, frame and tip follow the current mode.
		if (LabelStore.getSaveLabel(1) != 4 && (this.subtype == 1 || this.subtype == 2)) {
			if (GameWorld.mode == 0) {
				this.subtype = 1;
			} else if (GameWorld.mode == 1) {
				this.subtype = 2;
			}
		}
		this.name = new StringBuffer().append(parts[1]).append(Item.proNames[this.row - 1][this.subtype - 1]).toString();
		final short count = Short.parseShort(parts[2]);
		this.attributes = new short[count][2];
		for (int i = 0; i < count; ++i) {
			final String[] keys = Db.split(parts[3 + (i << 1)], ',');
			final String[] weights = Db.split(parts[4 + (i << 1)], ',');
			// c / 100 picks each key index with equal chance, since each index covers 100 values
			// of c.
			final int c = Db.randomInt(keys.length * 100);
			this.attributes[i][0] = Short.parseShort(keys[c / 100]);
			// E.g. power 210, weight 80 and a point cost of 4 give 210 × 80 / 100 / 4 = 42;
			// results of zero or below are raised to 1.
			this.attributes[i][1] = (short) (this.power * Short.parseShort(weights[c / 100]) / 100 / Item.attributeScores[this.attributes[i][0] - 1]);
			if (this.attributes[i][1] <= 0) {
				this.attributes[i][1] = 1;
			}
		}
		this.maxValue = this.power;
		// step is a tenth of power but at least 1.
		this.step = (short) Math.max(1, this.maxValue / 10);
		this.spriteIndex = Item.proTypes[this.row - 1][this.subtype - 1];
		this.tip = Item.proDesc[this.row - 1][this.subtype - 1];
		this.initSprite(this.spriteIndex);
	}

	/**
	 * Maps color tiers 1 to 4 to the value passed to drawRect and drawString. Tier 0 and any other
	 * tier return 0, which draw treats as no frame.
	 */
	private int getColor() {
		int c = 0;
		if (this.color == 0) {
			c = 0;
		} else if (this.color == 1) {
			c = 54031;
		} else if (this.color == 2) {
			c = 26835;
		} else if (this.color == 3) {
			c = 12189951;
		} else if (this.color == 4) {
			c = 16727808;
		}
		return c;
	}

	/**
	 * Upgraded items show their level after a plus sign, e.g. a name followed by "+3".
	 */
	public final void drawText(final int x, final int y, final boolean shadow, final int width, final int height) {
		final int col = this.getColor();
		if (this.upgradeLevel > 0) {
			SpriteLoader.drawString(new StringBuffer().append(this.name).append("+").append(this.upgradeLevel).toString(), x, y, width, col, height);
		} else {
			SpriteLoader.drawString(this.name, x, y, width, col, height);
		}
	}

	public final void draw(final int x, final int y, final int z) {
		int col;
		// Only equipment with a nonzero color gets a 16x16 rectangle, drawn before the sprite
		// itself.
		if (this.type == 1 && this.sprite != null && (col = this.getColor()) != 0) {
			SpriteLoader.drawRect((byte) 1, x, y, 16, 16, false, 0, col, z);
		}
		super.draw(x, y, z);
	}

	/**
	 * 5% of power, cut to 16 bits; e.g. power 210 gives 10.
	 */
	public final int getDamage() {
		return this.power * 5 / 100 & 0xFFFF;
	}

	/**
	 * 1.08% of power, cut to 16 bits; e.g. 210 × 108 / 10000 = 2.
	 */
	public final int getDefense() {
		return this.power * 108 / 10000 & 0xFFFF;
	}

	/**
	 * Between 1% and 4% of power as the bonus runs from 5 to 20; e.g. power 500 gives 5 to 20.
	 */
	public final int getRandomBonus() {
		final int bonus = Db.randomBetween(5, 20);
		return this.power * bonus / 500;
	}

	/**
	 * Percent chance by level: 100, 90 … 60 for levels 0 to 4, 55 … 35 for 5 to 9, and 25 … 5 for
	 * 10 to 14.
	 */
	public final int getUpgradeChance() {
		int zero = 0;
		int chance;
		if (this.upgradeLevel < 5) {
			chance = 100 - this.upgradeLevel * 10;
		} else if (this.upgradeLevel < 10) {
			chance = 55 - (this.upgradeLevel - 5) * 5;
		} else {
			chance = 25 - (this.upgradeLevel - 10) * 5;
		}
		return chance;
	}

	public final boolean upgrade() {
		if (this.upgradeLevel < 15) {
			int roll;
			// With randomInt(1000) in 0..999 the roll is 1..100, and failure needs a roll above
			// the chance. So level 0 always succeeds, and level 3 (chance 70) fails on 71 to 100.
			if ((roll = (1000 - Db.randomInt(1000)) / 10) > this.getUpgradeChance()) {
				return false;
			}
			++this.upgradeLevel;
			// gain is 8% of power, e.g. 20 for power 250. The chosen attribute grows by gain
			// divided by its point cost, and power grows by the full gain.
			final int gain = (this.power << 3) / 100;
			// odd levels raise the first attribute, even levels a random one
			int pick;
			if (this.upgradeLevel % 2 == 0) {
				pick = Db.randomInt(this.attributes.length * 1000) / 1000;
			} else {
				pick = 0;
			}
			final int add = gain / Item.attributeScores[this.attributes[pick][0] - 1];
			if (this.lastUpgrade == null) {
				this.lastUpgrade = new short[3];
			}
			this.lastUpgrade[0] = this.attributes[pick][0];
			this.lastUpgrade[1] = this.attributes[pick][1];
			this.lastUpgrade[2] = (short) pick;
			final short[] array = this.attributes[pick];
			array[1] += (short) add;
			this.power += gain;
			Hud.update(5, this.upgradeLevel);
			return true;
		}
		return false;
	}

	/**
	 * Drops the cached physic table so the next loadRow reads it again.
	 */
	public static void resetPhysicCache() {
		Item.physicDb = null;
	}

	public static boolean addToWarehouse(final Item item) {
		return addItemTo(item, 1);
	}

	public static boolean addToBag(final Item item) {
		return addItemTo(item, 0);
	}

	/**
	 * Returns the subtype of the first equipment piece found in the bag, or -1 when there is none.
	 */
	public static int getEquippedType(final int unused) {
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].type == 1) {
				return Item.bag[i].subtype;
			}
		}
		return -1;
	}

	/**
	 * Returns bag indexes of type-3, subtype-0 items, one per distinct amount, keeping the first
	 * slot found; the array grows by one for each new amount.
	 */
	public static int[] findUnique(final int unusedA, final int unusedB) {
		int[] result = new int[0];
		int count = 0;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].type == 3 && Item.bag[i].subtype == 0) {
				int fresh = 1;
				for (int j = 0; j < result.length; ++j) {
					if (Item.bag[i].amount == Item.bag[result[j]].amount) {
						fresh = 0;
						break;
					}
				}
				if (fresh != 0) {
					final int[] old = result;
					System.arraycopy(old, 0, result = new int[result.length + 1], 0, old.length);
					result[old.length] = i;
				}
			}
		}
		return result;
	}

	// Gold is also kept as stacks of at most 999 in the bag
	public static void addGold(int amount) {
		// money changes by the full amount first, then the loop spreads the same amount over gold
		// stacks (type 3, subtype 5). A positive amount fills stacks under 999 and carries the
		// overflow, e.g. 300 into a stack of 800 leaves 999 and carries 101. A negative amount
		// that takes a stack below zero clears it and carries the shortfall to the next stack.
		Item.money += amount;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].type == 3 && Item.bag[i].subtype == 5) {
				if (amount > 0 && Item.bag[i].quantity < 999 || amount < 0 && Item.bag[i].quantity <= 999) {
					final Item item = Item.bag[i];
					item.quantity += amount;
					if (amount > 0 && Item.bag[i].quantity > 999) {
						amount = Item.bag[i].quantity - 999;
						Item.bag[i].quantity = 999;
					} else if (amount < 0 && Item.bag[i].quantity < 0) {
						amount = Item.bag[i].quantity;
						Item.bag[i] = null;
						--Item.consumeCount;
					} else {
						amount = 0;
						break;
					}
				}
			}
		}
		// Leftover gold goes into new stacks in empty slots, built from physic row 25; e.g. 1500
		// fills one slot with 999 and the next with 501. A new item starts at quantity 1, hence
		// amount − 1.
		if (amount > 0) {
			for (int i = 0; i < Item.bag.length; ++i) {
				if (Item.bag[i] == null) {
					final Item gold;
					(gold = new Item()).loadFromRow(25);
					++Item.consumeCount;
					Item.bag[i] = gold;
					Item.bag[i].quantity += (short) (amount - 1);
					if (Item.bag[i].quantity <= 999) {
						break;
					}
					amount = Item.bag[i].quantity - 999;
					Item.bag[i].quantity = 999;
				}
			}
		}
	}

	/**
	 * Zero returns false; any other amount, negative included, is added.
	 */
	public static boolean addScore(final int amount) {
		if (amount == 0) {
			return false;
		}
		Item.score += amount;
		return true;
	}

	/**
	 * target 0 is the bag, anything else the warehouse. Consumables and task items first join a
	 * stack of the same type and itemId that is below 99. Otherwise the item takes the first empty
	 * slot and the matching counter goes up. Returns false for null or when no slot is free.
	 */
	private static boolean addItemTo(final Item item, final int target) {
		if (item == null) {
			return false;
		}
		Item[] list;
		if (target == 0) {
			list = Item.bag;
		} else {
			list = Item.warehouse;
		}
		if (item.type == 3 || item.type == 4) {
			for (int i = 0; i < list.length; ++i) {
				if (list[i] != null && list[i].type == item.type && list[i].itemId == item.itemId && list[i].quantity < 99) {
					++list[i].quantity;
					return true;
				}
			}
		}
		for (int i = 0; i < list.length; ++i) {
			if (list[i] == null) {
				list[i] = item;
				if (target == 0) {
					if (item.type == 1) {
						++Item.equipCount;
					} else if (item.type == 2) {
						++Item.propCount;
					} else if (item.type == 3) {
						++Item.consumeCount;
					} else if (item.type == 4) {
						++Item.taskCount;
					}
				} else {
					++Item.warehouseCount;
				}
				return true;
			}
		}
		return false;
	}

	public static void removeFromWarehouse(final int index) {
		removeItem(Item.warehouse, index, 1);
	}

	public static void removeFromBag(final int index) {
		removeItem(Item.bag, index, 0);
	}

	/**
	 * Removes one unit. Only when quantity reaches zero is the slot cleared and a counter lowered:
	 * mode 0 lowers the bag counters, any other mode the warehouse count.
	 */
	private static void removeItem(final Item[] items, final int index, final int mode) {
		if (items[index] != null) {
			final Item item = items[index];
			--item.quantity;
			if (items[index].quantity <= 0) {
				if (mode == 0) {
					if (items[index].type == 1) {
						--Item.equipCount;
					} else if (items[index].type == 2) {
						--Item.propCount;
					} else if (items[index].type == 3) {
						--Item.consumeCount;
					} else if (items[index].type == 4) {
						--Item.taskCount;
					}
				} else {
					--Item.warehouseCount;
				}
				items[index] = null;
			}
		}
	}

	/**
	 * Removes one unit from the first matching bag stack only.
	 */
	public static void removeByTypeAndId(final int type, final int id) {
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].type == type && Item.bag[i].itemId == id) {
				removeFromBag(i);
				break;
			}
		}
	}

	/**
	 * Adds each attribute, or subtracts it when add is false. Keys 1 to 6 and 11 change one stat
	 * and keys 7 to 10 several; 7 and 9 also add attack per point, only in GameWorld mode 0 and
	 * mode 1 respectively. Undoing a change needs the same item with the opposite flag under the
	 * same mode.
	 */
	private static void applyStats(final Enemy enemy, final Item item, final boolean add) {
		int sign;
		if (add) {
			sign = 1;
		} else {
			sign = -1;
		}
		for (int i = 0; i < item.attributes.length; ++i) {
			if (item.attributes[i][0] == 1) {
				enemy.attack += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 2) {
				enemy.defense += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 3) {
				enemy.maxHp += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 4) {
				enemy.maxMp += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 5) {
				enemy.setBonus(enemy.getBonus() + item.attributes[i][1] * sign);
			} else if (item.attributes[i][0] == 6) {
				enemy.luck += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 7) {
				enemy.strength += item.attributes[i][1] * sign;
				enemy.maxHp += item.attributes[i][1] * sign;
				if (GameWorld.mode == 0) {
					enemy.attack += Enemy.attackPerStat * item.attributes[i][1] * sign;
				}
			} else if (item.attributes[i][0] == 8) {
				enemy.intelligence += item.attributes[i][1] * sign;
				enemy.maxMp += item.attributes[i][1] * sign;
			} else if (item.attributes[i][0] == 9) {
				enemy.agility += item.attributes[i][1] * sign;
				enemy.dexterity += item.attributes[i][1] * sign;
				if (GameWorld.mode == 1) {
					enemy.attack += Enemy.attackPerStat * item.attributes[i][1] * sign;
				}
			} else if (item.attributes[i][0] == 10) {
				enemy.stamina += item.attributes[i][1] * sign;
				enemy.setBonus(enemy.getBonus() + item.attributes[i][1] * 5 * sign);
			} else if (item.attributes[i][0] == 11) {
				enemy.dexterity += item.attributes[i][1] * sign;
			}
			enemy.recalculate();
			enemy.refresh();
		}
	}

	/**
	 * slot must be 0 to 4, and a null item just unequips. The old piece goes back into the bag
	 * before the new one leaves it, so a full bag makes the call fail with nothing changed.
	 * bagIndex must be the new item's bag slot.
	 */
	public static boolean equip(final Enemy enemy, final int slot, final Item item, final int bagIndex) {
		if (slot < 0 || slot > 4) {
			return false;
		}
		if (Item.equipped[slot] != null) {
			final Item old;
			// With no free bag slot for the old item nothing changes.
			if (!addItemTo(old = Item.equipped[slot], 0)) {
				return false;
			}
			applyStats(enemy, Item.equipped[slot], false);
		}
		Item.equipped[slot] = item;
		if (item != null) {
			removeFromBag(bagIndex);
			applyStats(enemy, Item.equipped[slot], true);
		}
		if (slot == 0) {
			GameWorld.updateSwordSprite(item);
		}
		Hud.update(1, GameWorld.player.getPower());
		return true;
	}

	/**
	 * Only consumables act: subtype 1 restores HP, 3 restores MP and 4 adds gold. Any type-3 item
	 * returns true, even with another subtype, and other types return false. The item is not
	 * removed from the bag here.
	 */
	public static boolean useItem(final Enemy enemy, final Item item) {
		if (item.type == 3) {
			if (item.subtype == 1) {
				enemy.restoreHp(item.amount);
			} else if (item.subtype == 3) {
				enemy.restoreMp(item.amount);
			} else if (item.subtype == 4) {
				addGold(item.amount);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sums quantities over every matching stack, so split stacks count together.
	 */
	public static int countItems(final int type, final int id) {
		int count = 0;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].type == type && Item.bag[i].itemId == id) {
				count += Item.bag[i].quantity;
			}
		}
		return count;
	}

	/**
	 * Resets the bag, equipped slots, counters, score and money, while an existing warehouse and
	 * its count are kept.
	 */
	public static void resetStorage() {
		if (Item.warehouse == null) {
			Item.warehouse = new Item[bagSize];
			Item.warehouseCount = 0;
		}
		Item.bag = new Item[140];
		Item.equipCount = 0;
		Item.propCount = 0;
		Item.consumeCount = 0;
		Item.taskCount = 0;
		Item.equipped = new Item[5];
		Item.score = 0;
		Item.money = 0;
		Item.counter = 0;
		Item.lastIndex = 0;
	}

	public static boolean isBagFull() {
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a message for a full category (kinds 1 to 4 are bag categories at 35 each, kind 5
	 * the warehouse at 21), or null when there is room or the kind is unknown.
	 */
	public static String getFullMessage(final int kind) {
		if (kind == 1) {
			if (Item.equipCount >= 35) {
				return "装备背包已满";
			}
		} else if (kind == 2) {
			if (Item.propCount >= 35) {
				return "道具背包已满";
			}
		} else if (kind == 3) {
			if (Item.consumeCount >= 35) {
				return "消耗背包已满";
			}
		} else if (kind == 4) {
			if (Item.taskCount >= 35) {
				return "任务背包已满";
			}
		} else if (kind == 5 && 21 <= Item.warehouseCount) {
			return "仓库已满";
		}
		return null;
	}

	public static int countEmptySlots() {
		int count = 0;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] == null) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Field order here must match load exactly. An IOException is only printed, so a failed save
	 * can leave a partial record.
	 */
	public final void save(final DataStream out) {
		try {
			out.writeByte(this.type);
			out.writeInt(this.power);
			out.writeShort(this.upgradeLevel);
			out.writeShort(this.row);
			out.writeByte(this.subtype);
			out.writeByte(this.color);
			out.writeInt(this.maxValue);
			out.writeShort(this.step);
			out.writeString(this.name);
			out.writeBoolean(this.opened);
			out.writeByte(this.rollLevel);
			out.writeByte(this.rollSubtype);
			out.writeByte(this.rollColor);
			out.writeByte(this.slotD);
			out.writeByte(this.chestType);
			out.writeString(this.desc);
			out.writeInt(this.amount);
			out.writeShort(this.itemId);
			out.writeString(this.tip);
			// A null attribute list is written as count 0.
			if (this.attributes == null) {
				out.writeByte(0);
			} else {
				final byte count = (byte) this.attributes.length;
				out.writeByte(count);
				for (int i = 0; i < count; ++i) {
					out.writeShort(this.attributes[i][0]);
					out.writeShort(this.attributes[i][1]);
				}
			}
			out.writeByte(this.spriteIndex);
			out.writeShort(this.reward);
			out.writeShort(this.extra);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the fields in save's order and, unlike save, rethrows an IOException after printing
	 * it. A count of 0 leaves attributes as they were, which is null for a new Item.
	 */
	public final void load(final DataStream in) throws IOException {
		try {
			this.type = in.readByte();
			this.power = in.readInt();
			this.upgradeLevel = in.readShort();
			this.row = in.readShort();
			this.subtype = in.readByte();
			this.color = in.readByte();
			this.maxValue = in.readInt();
			this.step = in.readShort();
			this.name = in.readString();
			this.opened = in.readBoolean();
			this.rollLevel = in.readByte();
			this.rollSubtype = in.readByte();
			this.rollColor = in.readByte();
			this.slotD = in.readByte();
			this.chestType = in.readByte();
			this.desc = in.readString();
			this.amount = in.readInt();
			this.itemId = in.readShort();
			this.tip = in.readString();
			byte count;
			if ((count = in.readByte()) != 0) {
				this.attributes = new short[count][2];
				for (int i = 0; i < count; ++i) {
					this.attributes[i][0] = in.readShort();
					this.attributes[i][1] = in.readShort();
				}
			}
			this.spriteIndex = in.readByte();
			this.reward = in.readShort();
			this.extra = in.readShort();
			// The sprite is not part of the record, so it is rebuilt here and its frame set from
			// spriteIndex.
			if (this.sprite == null) {
				this.sprite = SpriteLoader.copy(Item.goodsSprite);
			}
			this.sprite.setFrame(this.spriteIndex);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
}
