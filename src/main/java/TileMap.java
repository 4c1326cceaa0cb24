/**
 * Map class. Contains the map layout, path and event data, as well as the
 * neighbourhood relations, spawns, doors etc...
 */
public class TileMap {
	/**
	 * The format version of the map.
	 */
	public long version = 0;
	
	/**
	 * Tile data, one int per tile. Bit usage:
	 * <br>
	 * 0x0000003F tile id
	 * 0x00000FC0 attribute
	 * 0x0001F000 sub type
	 * 0x00020000 lit
	 * 0x00FC0000 extra
	 * 0x0F000000 palette
	 * 0x40000000 blocked
	 * 0x80000000 transparent
	 */
	public int[][] tiles = { { } };
	
	/**
	 * Tile type data, four byte-sized values per entry.
	 */
	public int[][] tileInfo = new int[][] { };
	
	/**
	 * Region scanline data.
	 */
	public short[][][] regions = new short[][][] { };
	
	/**
	 * True once the base map data has been read.
	 */
	public boolean loaded = false;
	
	/**
	 * Game reference used for distance computation.
	 */
	protected Game game;
	
	/**
	 * Junction data: coordinates and the indices of the connected neighbour
	 * entries.
	 */
	public short[][][] junctions = new short[][][] { };
	
	/**
	 * Neighbour information (three short elements representing two
	 * junctions and the distance between them).
	 */
	public short[][] neighbours;
	
	/**
	 * Spawn information. Elements are triples.
	 */
	public short[][] spawns;
	
	/**
	 * Object data. Each object has a header of twelve values followed by
	 * pairs of values.
	 */
	public short[][][] objects;
	
	/**
	 * Path information.
	 */
	public short[][][] paths;
	
	/**
	 * Event data structure, elements are pairs of values.
	 */
	public int[][][] events;
	
	/**
	 * Type of each event.
	 */
	public int[] eventTypes;
	
	/**
	 * Trigger data. The first element of each entry is the trigger header,
	 * the remaining elements are its children.
	 */
	public short[][][] triggers;
	
	/**
	 * Door data, four values per door.
	 */
	public int[][] doors;
	
	/**
	 * Item data.
	 */
	public int[][] items;
	
	/**
	 * Map variant.
	 */
	public int variant = 3;
	
	/**
	 * Level flags.
	 */
	public int flags = 0;

	public int auxValue = 0;

	/**
	 * Set by Game while a level's sprites are created, so each claims its tile.
	 */
	public boolean trackOccupancy = false;

	public void setGame(Game game) {
		this.game = game;
	}

	/**
	 * Returns the level width in tiles.
	 */
	public final int getColumns() {
		// Width comes from row 0, so all rows are taken to be equally long; a non-null array needs
		// at least one row.
		if (tiles != null) return tiles[0].length;
		return 0;
	}
	
	/**
	 * Returns the level height in tiles.
	 */
	public final int getRows() {
		if (tiles != null) return tiles.length;
		return 0;
	}
	
	/**
	 * Checks whether the map is defined at a certain position.
	 */
	public final boolean isInside(int[] xy) {
		if (!loaded) return false;
		if (xy[0] < 0) return false;
		if (xy[1] < 0) return false;
		if (xy[0] >= getColumns()) return false;
		if (xy[1] >= getRows()) return false;
		return true;
		
	}
	
	/**
	 * Checks whether the map is defined at a certain position.
	 */
	public final boolean isInsideAt(int x, int y) {
		if (!loaded) return false;
		if (x < 0) return false;
		if (y < 0) return false;
		if (x >= getColumns()) return false;
		if (y >= getRows()) return false;
		return true;
		
	}
	
	/**
	 * Moves the argument towards the map.
	 */
	public final void clampToMap(int[] xy) {
		if (xy[0] < 0) xy[0] = 0;
		if (xy[1] < 0) xy[1] = 0;
		// On a map with no columns or rows this yields -1.
		if (xy[0] >= getColumns()) xy[0] = getColumns() - 1;
		if (xy[1] >= getRows()) xy[1] = getRows() - 1;
	}
	
	
	public final int getTileId(int x, int y) {
		return (tiles[y][x] & 0x3F);
	}
	
	public final int getAttribute(int x, int y) {
		return (tiles[y][x] & 0xFC0) >>> 6;
	}
	
	public final void setAttribute(int x, int y, int value) {
		// value is not masked: it must be 0..63 or it spills into the sub type bits. For example,
		// 5 is stored as 0x140.
		tiles[y][x] = (tiles[y][x] & 0xFFFFF03F | (value << 6));
	}
	
	public final int getSubType(int x, int y) {
		return (tiles[y][x] & 0x1F000) >>> 12;
	}
	
	public final void setSubType(int x, int y, int value) {
		// value must be 0..31; the lit bit sits just above.
		tiles[y][x] = (tiles[y][x] & 0xFFFE0FFF | (value << 12));
	}
	
	public final int getExtra(int x, int y) {
		return (tiles[y][x] & 0xFC0000) >>> 18;
	}
	
	public final byte getPalette(int x, int y) {
		return (byte) ((tiles[y][x] & 0xF000000) >>> 24);
	}
	
	public final byte getBias(int x, int y) {
		return 0;
	}
	
	public final byte getPaletteIndex(int x, int y) {
		return (byte) (getPalette(x, y) + getBias(x, y));
	}
	
	/**
	 * Returns true if the top bit of the tile is set.
	 */
	public final boolean isTransparent(int x, int y) {
		// The masked value is negative as an int, so the unsigned shift is what turns it into 1.
		return ((tiles[y][x] & 0x80000000) >>> 31) == 1;
	}
	
	public final boolean isBlocked(int x, int y) {
		return ((tiles[y][x] & 0x40000000) >>> 30) == 1;
	}
	
	public final void setBlocked(int x, int y, boolean blocked) {
		if (blocked) {
			tiles[y][x] = (tiles[y][x] & 0xBFFFFFFF | 0x40000000);
		} else {
			tiles[y][x] = (tiles[y][x] & 0xBFFFFFFF | 0x00000000);
		}
	}
	
	public final boolean isLit(int x, int y) {
		return ((tiles[y][x] & 0x20000) >>> 17) == 1;
	}
	
	public final void setLit(int x, int y, boolean lit) {
		if (lit) {
			tiles[y][x] = (tiles[y][x] & 0xFFFDFFFF | 0x20000);
		} else {
			tiles[y][x] = (tiles[y][x] & 0xFFFDFFFF | 0x00000);
		}
	}
	
	public final boolean isClimbable(int x, int y) {
		int attribute = (tiles[y][x] & 0xFC0) >>> 6;
		// Attribute values 12 through 15 count as special.
		if (attribute >= 12 && attribute <= 15) return true;
		return false;
	}
	/**
	 * Terrain classes 0 and 1 block feet as they block sight; terrain 0 and ids past the class
	 * table walk.
	 */
	public final boolean isWalkable(int x, int y) {
		int[] classes = game.terrainClasses[game.terrainSet];
		int id = getTileId(x, y);
		if (id == 0 || id >= classes.length) return true;
		return classes[id] != 0 && classes[id] != 1;
	}
	
	/**
	 * Returns 1 + the index of the first object of type 2 anchored at the position, else 0.
	 */
	public int getTrigger(int x, int y) {
		for (int n = 0; n < objects.length; n++) {
			if (objects[n][0][0] == x && objects[n][0][1] == y && objects[n][0][2] == 2) return n + 1;
		}
		return 0;
	}
	
	/**
	 * Returns the type of the item at the position, else -1.
	 */
	public int getPickup(int x, int y) {
		for (int n = 0; n < items.length; n++) {
			if (items[n][0] == x && items[n][1] == y) return items[n][2];
		}
		return -1;
	}
	
	/**
	 * Asks the game to redraw the cell.
	 */
	public void refresh(int[] cell) {
		int[] corner = new int[2];
		game.tileToScreen(cell, corner);
		game.invalidateRect(new int[] { corner[0], corner[1] - 2 * Game.tileHeight, Game.tileWidth, 2 * Game.tileHeight });
	}
	/**
	 * Big-endian: bytes 00 00 01 02 give 258. Four bytes must exist from offset on.
	 */
	public int readInt(byte[] data, int offset) {
		int retval = 0;
		for (int i = offset; i <= offset + 3; i++) {
			retval = (retval << 8) | (data[i] & 0xFF);
		}
		return retval;
	}
	public void clearData() {
		tiles = null;
		tileInfo = null;
		regions = null;
		loaded = false;
	}
	public int readBaseData(byte[] data) {
		int floor = 0;
		int y = 0;
		int x = 0;
		int offset = 0;
		
		version = readInt(data, offset); offset += 4;
		
		// define the map-array
		byte width = (byte) readInt(data, offset); offset += 4;
		byte height = (byte) readInt(data, offset); offset += 4;
		
		// Width and height went through a byte cast, so only 0..127 work; larger values turn
		// negative and the allocation throws. Every count read with a byte cast below has the same
		// range.
		tiles = new int[height][width];
		
		// map tiles
		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				int tile = readInt(data, offset);
				// The stored blocked bit is cleared right after, so a map file cannot mark tiles
				// blocked; setBlocked sets it later.
				tiles[y][x] = tile;
				// no local collision
				setBlocked(x, y, false);
				
				offset += 4;
			}
		}
		
		// map tileInfo array
		floor = (byte) readInt(data, offset); offset += 4;
		tileInfo = new int[floor][4];
		
		for (int tileType = 0; tileType < floor; tileType++) {
			for (int paramid = 0; paramid < 4; paramid++) {
				// Raw bytes are signed, so each value lands in -128..127.
				tileInfo[tileType][paramid] = data[offset++];
			}
			// Codes are remapped before the checks below, so those checks see 2, 3 or 6; a stored
			// 2 and a stored 0 end up treated alike.
			switch (tileInfo[tileType][0]) {
				case 0: tileInfo[tileType][0] = 2; break;
				case 1: tileInfo[tileType][0] = 3; break;
				case 11: tileInfo[tileType][0] = 6; break;
			}
			if (tileInfo[tileType][0] == 2 || tileInfo[tileType][0] == 6) {
				// Lowered by 2 but not below 0: 5 becomes 3, 1 becomes 0.
				tileInfo[tileType][3] -= 2;
				tileInfo[tileType][3] = Math.max(0, tileInfo[tileType][3]);
			}
			if (tileInfo[tileType][0] == 6) {
				// Decrement, then bring 6 and above down by 6 once: 7 becomes 0, 3 becomes 2.
				tileInfo[tileType][1]--;
				if (tileInfo[tileType][1] >= 6) {
					tileInfo[tileType][1] -= 6;
				}
			}
		}
		
		// regions and regionInfo arrays
		floor = (byte) readInt(data, offset); offset += 4;
		regions = new short[floor][][];
		
		for (int ycoord = 0; ycoord < floor; ycoord++) {
			byte regionEnds = data[offset++];
			
			// One three-value head entry, then regionEnds two-value entries whose third slot stays
			// 0.
			regions[ycoord] = new short[regionEnds + 1][3];
			// fill first element
			regions[ycoord][0][0] = data[offset++];
			regions[ycoord][0][1] = data[offset++];
			regions[ycoord][0][2] = data[offset++];
			for (int xcoord = 0; xcoord < regionEnds; xcoord++) {
				// fill the rest of the line
				regions[ycoord][xcoord + 1][0] = data[offset++];
				regions[ycoord][xcoord + 1][1] = data[offset++];
			}
		}
		
		loaded = true;
		return offset;
		
	}
	public void clearAll() {
		// Delete all stuff remaining from the previous level.
		clearData();
		
		neighbours = null;
		spawns = null;
		
		objects = null;
		paths = null;
		
		events = null;
		eventTypes = null;
		
		triggers = null;
		doors = null;
		
		items = null;
	}
	public void setDoorState(int x, int y, int state) {
		// States 0..3 map to sub types 9..12; any other state leaves the tile unchanged.
		// getDoorState reverses this and returns -1 for other sub types.
		switch (state) {
			case 0:
			setSubType(x, y, 9); break;
			case 1:
			setSubType(x, y, 10); break;
			case 2:
			setSubType(x, y, 11); break;
			case 3:
			setSubType(x, y, 12); break;
		}
	}
	public void clearDoorState(int x, int y) {
		switch (getSubType(x, y)) {
			case 9:
			case 10:
			case 11:
			case 12:
			setSubType(x, y, 0); break;
		}
	}
	public int getDoorState(int x, int y) {
		switch (getSubType(x, y)) {
			case 9:
			return 0;
			case 10:
			return 1;
			case 11:
			return 2;
			case 12:
			return 3;
		}
		return -1;
	}
	int readPos;
	public int readExtendedData(byte[] data) {
		int floor;
		int end = 0;
		int n = 0;
		int m = 0;
		
		// This returns the offset just past the base data; the extended blocks follow from there
		// in fixed order.
		readPos = readBaseData(data); // calls loaded = true
		
		// path[][] array
		floor = (byte) readInt(data, readPos); readPos += 4;
		paths = new short[floor][][];
		
		for (n = 0; n < floor; n++) {
			byte pathEnds = data[readPos++];
			
			paths[n] = new short[pathEnds + 1][3];
			// fill first element
			paths[n][0][0] = data[readPos++];
			paths[n][0][1] = data[readPos++];
			paths[n][0][2] = data[readPos++];
			for (m = 0; m < pathEnds; m++) {
				// fill the rest of the line
				paths[n][m + 1][0] = data[readPos++];
				paths[n][m + 1][1] = data[readPos++];
			}
		}
		
		// Junction data
		floor = (byte) readInt(data, readPos); readPos += 4;
		// Slot 0 holds the junction's x and y; slot 1 is filled after the neighbours are read.
		junctions = new short[floor][2][];
		
		for (n = 0; n < floor; n++) {
			junctions[n][0] = new short[2];
			junctions[n][0][0] = data[readPos++];
			junctions[n][0][1] = data[readPos++];
		}
		
		
		// Neighbour data
		floor = (byte) readInt(data, readPos); readPos += 4;
		neighbours = new short[floor][3];
		
		for (n = 0; n < floor; n++) {
			for (m = 0; m < 2; m++) {
				neighbours[n][m] = data[readPos++];
			}
			// This needs the junction coordinates, so junctions must be read before neighbours;
			// both ends must be valid junction indices.
			neighbours[n][2] = distance(neighbours[n][0], neighbours[n][1]);
		}
		// collect for each junction the neighbour entries it takes part in
		for (n = 0; n < junctions.length; n++) {
			end = 0;
			for (m = 0; m < neighbours.length; m++) {
				if (neighbours[m][0] == n || neighbours[m][1] == n) end++;
			}
			short[] targetJunction = new short[end];
			end = 0;
			for (m = 0; m < neighbours.length; m++) {
				if (neighbours[m][0] == n || neighbours[m][1] == n) {
					targetJunction[end++] = (short) m;
				}
			}
			junctions[n][1] = targetJunction;
		}
		
		// Spawn data
		floor = (byte) readInt(data, readPos); readPos += 4;
		spawns = new short[floor][3];
		
		for (n = 0; n < floor; n++) {
			for (m = 0; m < 3; m++) {
				spawns[n][m] = data[readPos++];
			}
		}
		
		// Object data
		floor = (byte) readInt(data, readPos); readPos += 4;
		objects = new short[floor][2][];
		
		for (n = 0; n < floor; n++) {
			objects[n][0] = new short[12];
			objects[n][0][0] = data[readPos++];
			objects[n][0][1] = data[readPos++];
			objects[n][0][2] = data[readPos++];
			objects[n][0][3] = data[readPos++];
			objects[n][0][4] = data[readPos++];
			objects[n][0][5] = data[readPos++];
			objects[n][0][6] = data[readPos++];
			objects[n][0][7] = data[readPos++];
			objects[n][0][8] = data[readPos++];
			
			// Later format versions add fields; older files get the defaults below. The version is
			// compared as a signed value.
			if (version >= -559087610L) {
				objects[n][0][9] = data[readPos++];
				objects[n][0][10] = data[readPos++];
			} else {
				objects[n][0][9] = 0;
				objects[n][0][10] = 2;
			}
			if (version >= -559087608L) {
				// Two bytes, low byte first; Java evaluates left to right, so 0x2C then 0x01 give
				// 300.
				objects[n][0][11] = (short) ((data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8));
			} else {
				objects[n][0][11] = 100;
			}
			
			// This is the number of coordinate pairs that follow.
			end = data[readPos++];
			objects[n][1] = new short[end * 2];
			
			for (m = 0; m < end; m++) {
				objects[n][1][2 * m] = data[readPos++];
				objects[n][1][2 * m + 1] = data[readPos++];
			}
		}
		
		// From here each block exists only from some version on. Returning early leaves the
		// remaining fields as they were, e.g. events and triggers stay null after clearAll.
		if (version < -559087614L) {
			return readPos;
		}
		variant = data[readPos++];
		
		if (version < -559087613L) {
			return readPos;
		}
		// Event data
		floor = (byte) readInt(data, readPos); readPos += 4;
		events = new int[floor][][];
		eventTypes = new int[floor];
		
		for (n = 0; n < floor; n++) {
			// Stored types start at 1 and are kept zero-based; the second value of each pair is
			// stored 2 higher.
			byte type = (byte) (data[readPos++] - 1);
			byte eventEnds = data[readPos++];
			events[n] = new int[eventEnds][2];
			eventTypes[n] = type;
			
			for (m = 0; m < eventEnds; m++) {
				events[n][m][0] = data[readPos++];
				events[n][m][1] = data[readPos++] - 2;
			}
		}
		
		if (version < -559087612L) {
			return readPos;
		}
		// Trigger data
		floor = (byte) readInt(data, readPos); readPos += 4;
		triggers = new short[floor][][];
		
		for (n = 0; n < floor; n++) {
			triggers[n] = new short[2][];
			
			short[] parent = new short[7];
			
			parent[0] = data[readPos++];
			parent[1] = data[readPos++];
			parent[2] = data[readPos++];
			// Older files carry parent[3] and a single flat child list; newer ones leave parent[3]
			// at 0.
			if (version < -559087607L) {
				parent[3] = data[readPos++];
			}
			parent[4] = data[readPos++];
			parent[5] = data[readPos++];
			parent[6] = 0;
			
			end = data[readPos++];
			if (version < -559087607L) {
				triggers[n] = new short[2][];
				triggers[n][0] = parent;
				
				triggers[n][1] = new short[end + 1];
				// The old flat list is wrapped as one child, with parent[3] in its first slot.
				triggers[n][1][0] = parent[3];
				
				for (m = 1; m <= end; m++) {
					triggers[n][1][m] = data[readPos++];
				}
			} else {
				triggers[n] = new short[end + 1][];
				triggers[n][0] = parent;
				
				for (m = 1; m < triggers[n].length; m++) {
					short childID = data[readPos++];
					byte childEnds = data[readPos++];
					// Child layout: id, a zero slot, then childEnds values.
					triggers[n][m] = new short[childEnds + 2];
					triggers[n][m][0] = childID;
					triggers[n][m][1] = 0;
					
					for (int k = 2; k < triggers[n][m].length; k++) {
						triggers[n][m][k] = data[readPos++];
					}
				}
			}
		}
		
		if (version < -559087611L) {
			return readPos;
		}
		flags = data[readPos++];
		
		if (version < -559087609L) {
			return readPos;
		}
		// Door data
		floor = (byte) readInt(data, readPos); readPos += 4;
		doors = new int[floor][4];
		for (n = 0; n < floor; n++) {
			doors[n][0] = data[readPos++];
			doors[n][1] = data[readPos++];
			doors[n][2] = data[readPos++];
			doors[n][3] = data[readPos++];
		}
		
		if (version < -559087600L) {
			return readPos;
		}
		
		auxValue = readInt(data, readPos); readPos += 4;
		
		if (version < -559087599L) {
			return readPos;
		}
		// Item data
		floor = (byte) readInt(data, readPos); readPos += 4;
		items = new int[floor][3];
		for (n = 0; n < floor; n++) {
			for (int obji = 0; obji < 3; obji++) {
				items[n][obji] = (byte) data[readPos++];
			}
		}
		return readPos;
	}
	public short distance(short junction1, short junction2) {
		int x1 = Math.abs(junctions[junction1][0][0] - junctions[junction2][0][0]);
		int y1 = Math.abs(junctions[junction1][0][1] - junctions[junction2][0][1]);
		// The squared distance between the two junctions goes to game.sqrt; (0,0) and (3,4)
		// pass 25. The result is cut to a short.
		return (short) game.sqrt(x1 * x1 + y1 * y1);
	}
	public TileMap(Game game) {
		setGame(game);
	}
}
