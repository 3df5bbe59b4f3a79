/*
 * Loads game objects, monsters, characters and skill tables from bundled resources, handles the
 * "nswd" save record, looks up sprite data on the active map, and drives MIDI music. loadIndex
 * fills recordIds, recordOffsets and recordData from /i.dat, and loadObjectById reads those
 * tables, so loadIndex has to run before objects are requested. A lookup first binary-searches
 * objectCache, then on a miss parses the record at its offset through readObject and inserts it
 * into the cache in id order. The typed getters keep only records with a matching type code, and
 * the create methods turn those templates into fresh instances. playMusic, stopMusic and setVolume
 * share currentPlayer and currentMusic, so the last requested track can be restarted when the
 * volume is raised again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.util.ContextHolder;

public final class GameData {

    public static Image imageMenu = null;

    public static int cameraMode = 2;

    public static Entity cameraTarget = null;

    public static boolean mapBlackout = false;

    public static Image imageDigits = null;

    public static Image imageBigDigits = null;

    public static Image imageArrow = null;

    public static Image imageBack = null;

    public static Image imageFrame = null;

    public static Image imageOk = null;

    public static boolean soundEnabled = false;

    /**
     * Parsed records kept in ascending id order. loadObjectById binary-searches this array, so
     * entries must only be added through insertSorted.
     */
    private static Item[] objectCache = null;

    /**
     * Index read from /i.dat: the record with id recordIds[i] starts at byte recordOffsets[i] of
     * recordData.
     */
    private static short[] recordIds = null;

    private static int[] recordOffsets = null;

    private static byte[] recordData = null;

    /**
     * Null whenever no track is loaded; stopMusic clears it after closing the player.
     */
    private static Player currentPlayer = null;

    /**
     * Id of the last requested track, -1 at start. It is kept after stopMusic, so setVolume can
     * start the same track again.
     */
    public static int currentMusic = -1;

    /**
     * Monster table from /monster.dat. It is filled at the start of loadMonsters and set back to
     * null before that call returns.
     */
    private static short[] monsterIds = null;

    private static int[] monsterOffsets = null;

    private static byte[] monsterData = null;

    /**
     * Maps a volume index 0..3 to a VolumeControl level on the 0..100 scale. Index 0 means
     * silence, and playMusic and setVolume stop the player for it.
     */
    public static final int[] volumeLevels = {
            0, 30, 60, 100
    };

    public static int musicVolumeIndex = 0;

    /**
     * 获取效果节点
     */
    public static Skill getSkill(int id, int level) {
        // Negative levels are clamped to 0 before the skill is built. An id that is not a
        // type-12 record gives null.
        if (level < 0) {
            level = 0;
        }
        ItemTemplate template = getSkillTemplate(id);

        return (template == null) ? null : template.createSkill(level);
    }

    /**
     * Returns the record only when its type code matches. A record of another type still goes
     * through loadObjectById, so it is still cached.
     */
    private static Item findObjectOfType(int id, byte expectedType) {
        Item item = GameData.loadObjectById(id);

        if ((item != null) && (item.typeCode == expectedType)) {
            return item;
        } else {

            return null;
        }
    }

    /**
     * The leading type byte picks the class to build, and that object's readBody reads the rest of
     * the record. Any exception while reading is printed and turned into a null result.
     */
    private static Item readObject(DataInputStream stream) {
        if (stream == null) {

            return null;
        }

        Item item = null;

        try {
            byte typeCode = stream.readByte();

            switch (typeCode) {
                case 1: {
                    item = new Modifier();

                    break;
                }

                case 3:
                case 4:
                case 5:
                case 6:
                    item = new SaveRecord(typeCode);

                    break;
                case 8: {
                    item = new PersistentRecord();

                    break;
                }

                case 10: {
                    item = new TerrainType();

                    break;
                }

                case 12: {
                    item = new ItemTemplate();

                    break;
                }

                case 13: {
                    item = new RangeEffect();

                    break;
                }

                default: {
                    new StringBuffer().append(
                            TextResources.getText(106)).append(typeCode).toString();

                    break;
                }
            }

            // The type byte has already been consumed, so readBody starts at the body of the
            // record.
            item.readBody(stream);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }

        return item;
    }

    /**
     * Only records with type code 13 are returned. Any other id gives null.
     */
    public static RangeEffect getGemTemplate(int id) {
        Item item = GameData.findObjectOfType(id, (byte) 13);

        return ((item == null) ? null : (RangeEffect) item);
    }

    /**
     * Units are searched before board sprites. A blank name, or no active MapScreen, gives null.
     */
    public static SpriteSheet findFrameByName(String name) {
        if ((name == null) || (name.trim().length() == 0)) {

            return null;
        }

        if (MapScreen.instance == null) {

            return null;
        }

        SpriteSheet data = findDataInArray(name, MapScreen.instance.allUnits);

        if (data != null) {

            return data;
        }

        if (MapScreen.instance.board != null) {
            data = findDataInArray(name, MapScreen.instance.board.sprites);

            if (data != null) {

                return data;
            }
        }

        return null;
    }

    private static SpriteSheet findDataInArray(String name, Actor[] actors) {
        if ((actors == null) || (name == null) || (name.trim().length() == 0)) {

            return null;
        }

        // The loop walks backwards, so when several actors carry a frame with this name, the one
        // with the highest index wins.
        for (int i = actors.length - 1; i >= 0; --i) {
            Animation2 data = actors[i].getData();

            if (data == null) {
                continue;
            }

            SpriteSheet frame = data.findFrame(name);

            if (frame != null) {

                return frame;
            }
        }

        return null;
    }

    /**
     * The track is read from "/midi/" + musicId + ".mid", so musicId 7 loads "/midi/7.mid". A
     * negative id or a zero volume level stops playback.
     */
    public static void playMusic(int musicId, int loopCount, int volumeIndex) {
        InputStream inputStream = null;

        try {
            // An out-of-range volumeIndex throws here. The catch below prints it, and neither the
            // player nor currentMusic changes.
            int volume = volumeLevels[volumeIndex];

            if (musicId < 0) {
                stopMusic();

                return;
            } else if (volume > 0) {

                // If this track is already loaded, the player is left alone, so its loop count and
                // volume are not updated by this call.
                if ((musicId != currentMusic) || (currentPlayer == null)) {
                    if (currentPlayer != null) {
                        stopMusic();
                    }

                    inputStream = ContextHolder.getResourceAsStream("".getClass(), "/midi/" +
                            musicId + ".mid");

                    // A missing file returns before currentMusic is updated.
                    if (inputStream == null) {

                        return;
                    }

                    currentPlayer = javax.microedition.media.Manager
                            .createPlayer(inputStream, "audio/midi");

                    // Prefetching moves the player past the REALIZED state, which getControl
                    // needs, before the loop count and volume are set and playback starts.
                    currentPlayer.prefetch();
                    currentPlayer.setLoopCount(loopCount);

                    VolumeControl volumeControl = (VolumeControl) currentPlayer
                            .getControl("VolumeControl");

                    volumeControl.setLevel(volume);
                    currentPlayer.start();
                }
            } else {
                stopMusic();
            }

            // The id is recorded even when the level was zero, so a later setVolume with a nonzero
            // index can start this track.
            currentMusic = musicId;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            GraphicsUtil.closeQuietly(inputStream);
        }
    }

    /**
     * 存档
     */
    public static void saveGameState(MapScreen game) {
        // A null game is ignored. saveSnapshot runs before createSave, and the bytes are stored
        // under "nswd", the name loadSavedState reads.
        if (game != null) {
            game.saveSnapshot();

            SaveData save = game.createSave();
            byte[] data = save.toBytes();

            GraphicsUtil.saveRecord("nswd", data);
        }
    }

    /**
     * Builds a new array one element longer and leaves the input untouched. Elements with a
     * smaller id are copied first, then the item, then the rest shifted by one. For ids [2,5,9],
     * inserting 6 copies 2 and 5, puts 6 at index 2, and moves 9 to index 3. An equal id goes
     * before the existing one, so duplicates are kept.
     */
    private static Item[] insertSorted(Item[] array, Item item) {
        if (item == null) {

            return array;
        }

        Item[] newArray = null;

        if (array == null) {
            newArray = new Item[1];
            newArray[0] = item;

            return newArray;
        }

        newArray = new Item[array.length + 1];

        int i = 0;

        while ((i < array.length) && (array[i].getId() < item.getId())) {
            newArray[i] = array[i];
            i++;
        }

        newArray[i] = item;
        i++;

        for (; i < newArray.length; i++) {
            newArray[i] = array[i - 1];
        }

        return newArray;
    }

    /**
     * Reads the whole monster table on each call, then parses one EnemyUnit for every table entry
     * whose id matches a requested id. The results follow the order of ids, so a repeated id gives
     * repeated monsters. Entries that fail to parse are skipped. The method returns null when ids
     * is null or empty, or when nothing matched.
     */
    public static EnemyUnit[] loadMonsters(int[] ids) {
        if ((ids == null) || (ids.length <= 0)) {

            return null;
        }

        InputStream inputStream = null;
        DataInputStream stream = null;

        try {
            inputStream = ContextHolder.getResourceAsStream("".getClass(), "/monster.dat");

            if (inputStream != null) {
                stream = new DataInputStream(inputStream);

                // The file holds a short count, then count pairs of (short id, int offset), then
                // an int byte length followed by the data those offsets point into.
                int monsterCount = stream.readShort();
                monsterIds = new short[monsterCount];
                monsterOffsets = new int[monsterCount];

                for (int i = 0; i < monsterCount; ++i) {
                    monsterIds[i] = stream.readShort();
                    monsterOffsets[i] = stream.readInt();
                }

                monsterData = new byte[stream.readInt()];

                stream.readFully(monsterData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            GraphicsUtil.closeQuietly(inputStream);
            GraphicsUtil.closeQuietly(stream);
        }

        Vector monsters = new Vector();

        for (int i = 0; i < ids.length; ++i) {
            // This loop has no break, so if the table lists an id twice, both entries are loaded.
            for (int k = 0; k < monsterIds.length; ++k) {
                if (monsterIds[k] != ids[i]) {
                    continue;
                }

                // The stream runs from the entry's offset to the end of the data, and readFrom
                // consumes only what one monster needs.
                ByteArrayInputStream bais = new ByteArrayInputStream(monsterData, monsterOffsets[k],
                        monsterData.length - monsterOffsets[k]);

                DataInputStream dis = new DataInputStream(bais);
                EnemyUnit monster = new EnemyUnit();

                try {
                    monster.readFrom(dis);
                    monsters.addElement(monster);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    GraphicsUtil.closeQuietly(bais);
                    GraphicsUtil.closeQuietly(dis);
                }
            }
        }

        // The table is dropped after each call, so every call reads the file again.
        monsterData = null;
        monsterIds = null;
        monsterOffsets = null;

        if (monsters.size() == 0) {

            return null;
        }

        EnemyUnit[] monsterArray = new EnemyUnit[monsters.size()];

        for (int i = 0; i < monsterArray.length; i++) {
            monsterArray[i] = (EnemyUnit) monsters.elementAt(i);
        }

        return monsterArray;
    }

    /**
     * /c.dat starts with the character count as a signed byte, so values above 127 turn negative.
     * The array allocation then throws, and the method returns null.
     */
    public static Character[] loadCharacters() {
        InputStream inputStream = null;
        DataInputStream stream = null;

        try {
            inputStream = ContextHolder.getResourceAsStream("".getClass(), "/c.dat");

            if (inputStream == null) {

                return null;
            }

            stream = new DataInputStream(inputStream);

            int characterCount = stream.readByte();

            return readCharacters(stream, characterCount);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        } finally {
            GraphicsUtil.closeQuietly(stream);
            GraphicsUtil.closeQuietly(inputStream);
        }
    }

    /**
     * The skill table is loaded once and shared by every Character.load call. If /skills.dat is
     * missing, null is passed through.
     */
    private static Character[] readCharacters(DataInputStream stream, int count) throws IOException {
        short[][] skills = loadSkills();
        Character[] result = new Character[count];

        for (int i = 0; i < count; i++) {
            Character c = new Character();

            c.load(stream, skills);
            result[i] = c;
        }

        return result;
    }

    /**
     * Counts the enabled characters in a first pass, then copies them in their original order. If
     * none are enabled, the result is an empty array, not null.
     */
    public static Character[] filterActive(Character[] characters) {
        if (characters == null) {

            return null;
        }

        int count = 0;

        for (int i = 0; i < characters.length; i++) {
            if (characters[i].isEnabled() == false) {
                continue;
            }

            count++;
        }

        Character[] result = new Character[count];
        int index = 0;

        for (int i = 0; i < characters.length; i++) {
            if (characters[i].isEnabled() == false) {
                continue;
            }

            result[index] = characters[i];
            index++;

            if (index >= count) {

                return result;
            }
        }

        return result;
    }

    /**
     * The second parameter is ignored. The instance is generated at 0 from the type-10 template.
     */
    public static Fighter createWeapon(int id, int unused) {
        TerrainType item = GameData.getWeaponTemplate(id);

        return ((item == null) ? null : item.generate(0));
    }

    /**
     * Rolls a new instance from the type-13 template, so each call can yield a different amount.
     */
    public static ItemEffect createGem(int id) {
        RangeEffect item = GameData.getGemTemplate(id);

        return ((item == null) ? null : item.rollRange());
    }

    public static Animation2 findAnimationByName(String name) {
        // Units are searched before board actors, in the same order as findFrameByName.
        if ((name == null) || (name.trim().length() == 0)) {

            return null;
        }

        if (MapScreen.instance == null) {

            return null;
        }

        Animation2 record = findRecordInArray(name, MapScreen.instance.allUnits);

        if (record != null) {

            return record;
        }

        if (MapScreen.instance.board != null) {
            record = findRecordInArray(name, MapScreen.instance.board.sprites);

            if (record != null) {

                return record;
            }
        }

        return null;
    }

    /**
     * The name must equal getName() exactly. As in findDataInArray, the last matching actor wins.
     */
    private static Animation2 findRecordInArray(String name, Actor[] actors) {
        if ((name == null) || (name.trim().length() == 0) || (actors == null)) {

            return null;
        }

        for (int i = actors.length - 1; i >= 0; --i) {
            Animation2 data = actors[i].getData();

            if (data == null) {
                continue;
            }

            if (data.getName().equals(name)) {

                return data;
            }
        }

        return null;
    }

    /**
     * /skills.dat holds a signed byte row count followed by 60 shorts per row. A count of 3 reads
     * 180 shorts, and result[row][level] holds the value for that level. A read failure returns
     * null.
     */
    public static short[][] loadSkills() {
        byte[] data = GraphicsUtil.readResource("/skills.dat");

        if (data == null) {

            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bais);
        short[][] result = null;

        try {
            int rowCount = stream.readByte();
            result = new short[rowCount][60];

            for (int row = 0; row < result.length; row++) {
                for (int level = 0; level < result[row].length; level++) {
                    result[row][level] = stream.readShort();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            GraphicsUtil.closeQuietly(bais);
            GraphicsUtil.closeQuietly(stream);
        }

        return result;
    }

    public static ItemTemplate getSkillTemplate(int id) {
        Item item = GameData.findObjectOfType(id, (byte) 12);

        return ((item == null) ? null : (ItemTemplate) item);
    }

    /**
     * The second parameter is ignored. The copy is made with 0 steps from the type-11 template.
     */
    public static SkillInfo createArmour(int id, int unused) {
        SaveRecord item = GameData.getArmourTemplate(id);

        return ((item == null) ? null : item.copyWithSteps(0));
    }

    /**
     * /i.dat holds an int count, then count pairs of (short id, int offset), then an int length
     * followed by the record bytes. A count of zero or less leaves the tables as they were. That
     * early return still runs the finally block, so both streams are closed.
     */
    public static void loadIndex() {
        InputStream inputStream = ContextHolder.getResourceAsStream("".getClass(), "/i.dat");

        if (inputStream != null) {
            DataInputStream stream = new DataInputStream(inputStream);

            try {
                int entries = stream.readInt();

                if (entries <= 0) {

                    return;
                }

                recordIds = new short[entries];
                recordOffsets = new int[entries];

                for (int i = 0; i < entries; i++) {
                    recordIds[i] = stream.readShort();
                    recordOffsets[i] = stream.readInt();
                }

                recordData = new byte[stream.readInt()];
                stream.readFully(recordData);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                GraphicsUtil.closeQuietly(inputStream);
                GraphicsUtil.closeQuietly(stream);
            }
        }
    }

    /**
     * Only records with type code 10 are returned.
     */
    public static TerrainType getWeaponTemplate(int id) {
        Item item = GameData.findObjectOfType(id, (byte) 10);

        return ((item == null) ? null : (TerrainType) item);
    }

    /**
     * Returns null when no "nswd" record exists. Otherwise SaveData.read parses the bytes that
     * saveGameState wrote.
     */
    public static SaveData loadSavedState() {
        byte[] data = GraphicsUtil.loadRecord("nswd");

        if (data == null) {

            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bais);

        SaveData result = SaveData.read(stream);

        GraphicsUtil.closeQuietly(bais);
        GraphicsUtil.closeQuietly(stream);

        return result;
    }

    /**
     * The player is stopped, then deallocated, then closed. currentPlayer is cleared only after
     * all three calls succeed.
     */
    private static void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Works in two levels: a binary search over objectCache, and on a miss, a parse of the raw
     * record.
     */
    public static Item loadObjectById(int id) {
        Item item = null;

        if (objectCache != null) {
            int left = 0;
            int right = objectCache.length - 1;

            while (left <= right) {
                // Cache ids are shorts and the cache is small, so left + right cannot overflow.
                int mid = (left + right) / 2;

                if (objectCache[mid].getId() == id) {
                    item = objectCache[mid];

                    break;
                } else if (objectCache[mid].getId() < id) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }
        }

        if (item == null) {
            int index = GraphicsUtil.indexOfSorted(recordIds, id);

            // An id missing from the index returns null and leaves the cache unchanged.
            if (index < 0) {

                return null;
            }

            int offset = recordOffsets[index];

            ByteArrayInputStream bais = new ByteArrayInputStream(recordData, offset,
                    recordData.length - offset);

            DataInputStream stream = new DataInputStream(bais);

            item = readObject(stream);
            GraphicsUtil.closeQuietly(bais);
            GraphicsUtil.closeQuietly(stream);
            // A null from readObject is ignored by insertSorted, so a failing record is parsed
            // again on every request.
            objectCache = insertSorted(objectCache, item);
        }

        return item;
    }

    /**
     * Templates of types 10 to 13 are turned into fresh instances at level or step 0. Any other
     * type is returned as the cached object itself, which is shared with later callers.
     */
    public static Item getItem(int id) {
        Item item = GameData.loadObjectById(id);

        if (item == null) {

            return null;
        }

        switch (item.typeCode) {
            case 10: {
                return ((TerrainType) item).generate(0);
            }

            case 11: {
                return ((SaveRecord) item).copyWithSteps(0);
            }

            case 12: {
                return ((ItemTemplate) item).createSkill(0);
            }

            case 13: {
                return ((RangeEffect) item).rollRange();
            }
        }

        return item;
    }

    /**
     * Only records with type code 11 are returned.
     */
    public static SaveRecord getArmourTemplate(int id) {
        Item item = findObjectOfType(id, (byte) 11);

        return ((item == null) ? null : (SaveRecord) item);
    }

    /**
     * With a player loaded, a zero level stops it and any other level is applied in place. With no
     * player, playMusic restarts currentMusic with a loop count of -1, which loops without end. If
     * currentMusic is -1, playMusic only stops.
     */
    public static void setVolume(int volumeIndex) {
        int level = volumeLevels[volumeIndex];

        if (currentPlayer != null) {
            if (level <= 0) {
                stopMusic();
            } else {
                VolumeControl vc = (VolumeControl) currentPlayer
                        .getControl("VolumeControl");

                vc.setLevel(level);
            }
        } else if (currentPlayer == null) {
            playMusic(currentMusic, -1, volumeIndex);
        }
    }

    /**
     * Indexes 0..3 match volumeLevels. Any other index gives "error:" plus the number, so 5 gives
     * "error:5".
     */
    public static String getVolumeName(int index) {
        String result = null;

        switch (index) {
            case 0: {
                result = TextResources.getText(208);

                break;
            }

            case 1: {
                result = TextResources.getText(209);

                break;
            }

            case 2: {
                result = TextResources.getText(210);

                break;
            }

            case 3: {
                result = TextResources.getText(211);

                break;
            }

            default: {
                result = new StringBuffer().append("error:").append(index).toString();

                break;
            }
        }

        return result;
    }
}
