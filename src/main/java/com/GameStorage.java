/*
 * Saves the game's player data, best records and level progress in three MIDP record stores, each
 * holding one record of big-endian 32-bit ints. loadAll allocates every array field, then for each
 * store either decodes its ints back into the static fields in a fixed order or resets those
 * fields to defaults. savePlayer, saveProgress and saveRecords write the fields out in that same
 * order. The read order in loadAll and the write order in each save method must stay in step,
 * since nothing in a record marks where a field starts.
 */
package com;

import javax.microedition.rms.RecordStore;

public final class GameStorage {

    /**
     * Returns true only when the store opens and holds at least one record. A missing store
     * throws, the exception is swallowed and the count stays 0, so an existing but empty store
     * also counts as absent.
     */
    private static boolean recordStoreExists(String recordName) {
        int recordNum = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            recordNum = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        if (recordNum == 0) {
            return false;
        }
        return true;
    }

    public static void loadAll() {
        System.out.println("try to get rms infor import ");
        // The arrays are allocated before any store is read because the reset methods write into
        // them element by element and would fail on null.
        GameStorage.hintUsed = new boolean[4];
        GameStorage.helpSeen = new boolean[4];

        GameStorage.upgrades = new int[3][3];
        GameStorage.firstPlaces = new boolean[3][12];

        GameStorage.achievements = new boolean[10];

        GameStorage.records = new int[12];

        GameStorage.tutorialSeen = new boolean[3][4];
        GameStorage.worldsOpen = new boolean[3][4];
        GameStorage.levelsOpen = new boolean[3][12];
        //player
        if (recordStoreExists("rmsPlayer")) {
            // The player record is 68 ints: 3 single values, 4 pairs of hint and help flags,
            // points, credits, 9 upgrade values row by row, 36 first-place flags and 10
            // achievement flags, matching savePlayer. Booleans are stored as 1 for true, and any
            // other value reads as false.
            int[] buff = readInts("rmsPlayer");
            int i = 0;
            GameStorage.gameStarted = buff[i++] == 1;
            GameStorage.difficulty = buff[i++];
            GameStorage.secondItemSlot = buff[i++] == 1;
            for (int k = 0; k < 4; k++) {
                GameStorage.hintUsed[k] = buff[i++] == 1;
                GameStorage.helpSeen[k] = buff[i++] == 1;
            }
            GameStorage.points = buff[i++];
            GameStorage.credits = buff[i++];
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 3; j++) {
                    GameStorage.upgrades[k][j] = buff[i++];
                }
            }
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 12; j++) {
                    GameStorage.firstPlaces[k][j] = buff[i++] == 1;
                }
            }
            for (int j = 0; j < 10; j++) {
                GameStorage.achievements[j] = buff[i++] == 1;
            }
        } else {
            resetPlayerDefaults();
        }

        //record
        if (recordStoreExists("rmsRecord")) {
            int[] buff = readInts("rmsRecord");
            int i = 0;
            for (int j = 0; j < 12; j++) {
                GameStorage.records[j] = buff[i++];
            }
        } else {
            resetRecordDefaults();
        }

        //game
        if (recordStoreExists("rmsProgress")) {
            // The progress record holds 4 ints (stage, world, subLevel, bonus) and then, for each
            // of 3 rows, 4 tutorial flags, 4 world flags and 12 level flags, 64 ints in all as
            // written by saveProgress.
            int[] buff = readInts("rmsProgress");
            int i = 0;
            GameStorage.stage = buff[i++];
            GameStorage.world = buff[i++];
            GameStorage.subLevel = buff[i++];
            GameStorage.bonus = buff[i++];
            GameStorage.tutorialSeen = new boolean[3][4];
            GameStorage.worldsOpen = new boolean[3][4];
            GameStorage.levelsOpen = new boolean[3][12];
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 4; j++) {
                    GameStorage.tutorialSeen[k][j] = buff[i++] == 1;
                }
                for (int j = 0; j < 4; j++) {
                    GameStorage.worldsOpen[k][j] = buff[i++] == 1;
                }
                for (int j = 0; j < 12; j++) {
                    GameStorage.levelsOpen[k][j] = buff[i++] == 1;
                }
            }
        } else {
            resetProgressDefaults();
        }
        // log
        GameStorage.qqNumber = new StringBuffer();
    }

    private static void resetPlayerDefaults() {
        GameStorage.gameStarted = false;
        GameStorage.difficulty = 0;
        GameStorage.secondItemSlot = true;
        for (int k = 0; k < 4; k++) {
            GameStorage.hintUsed[k] = false;
            GameStorage.helpSeen[k] = false;
        }
        GameStorage.points = 0;
        GameStorage.credits = 0;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 3; j++) {
                GameStorage.upgrades[k][j] = 0;
            }
        }
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 12; j++) {
                GameStorage.firstPlaces[k][j] = false;
            }
        }
        for (int j = 0; j < 10; j++) {
            GameStorage.achievements[j] = false;
        }
    }

    private static void resetProgressDefaults() {
        // Stage -1 is the default when the progress store holds no record.
        GameStorage.stage = -1;
        GameStorage.world = 0;
        GameStorage.subLevel = 0;
        GameStorage.bonus = 0;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 4; j++) {
                GameStorage.tutorialSeen[k][j] = false;
            }
            for (int j = 0; j < 4; j++) {
                GameStorage.worldsOpen[k][j] = false;
            }
            for (int j = 0; j < 12; j++) {
                GameStorage.levelsOpen[k][j] = false;
            }
        }
    }

    private static void resetRecordDefaults() {
        for (int j = 0; j < 12; j++) {
            GameStorage.records[j] = 0;
        }
    }

    /**
     * Reads record ID 1 only. Returns null if the store is missing or the read fails, and the
     * exception is discarded.
     */
    private static byte[] readRecord(String recordname) {
        byte[] res = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordname, false);
            res = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return res;
    }

    private static int[] readInts(String record) {
        byte[] buff = readRecord(record);

        // Big-endian decoding, the inverse of writeInts
        int[] arr = new int[buff.length / 4];
        for (int i = 0; i < arr.length; i++) {
            // Each byte is sign-extended when shifted, so the masks keep only its own 8 bits. For
            // example, bytes 00 00 01 2C give 256 + 44 = 300, and FF FF FF FF give 0xFF000000 +
            // 0xFF0000 + 0xFF00 + 0xFF, which wraps to -1. Any trailing bytes past a multiple of 4
            // are dropped by the integer division.
            arr[i] = (buff[i * 4 + 0] << 24 & 0xFFFFFFFF) + (buff[i * 4 + 1] << 16 & 0xFFFFFF)
                    + (buff[i * 4 + 2] << 8 & 0xFFFF) + (buff[i * 4 + 3] & 0xFF);
        }
        return arr;
    }

    public static void savePlayer() {
        // The size 68 must equal the number of ints written below and read back in loadAll.
        int[] buff = new int[68];
        int i = 0;
        buff[i++] = GameStorage.gameStarted ? 1 : 0;
        buff[i++] = GameStorage.difficulty;
        buff[i++] = GameStorage.secondItemSlot ? 1 : 0;
        for (int k = 0; k < 4; k++) {
            buff[i++] = GameStorage.hintUsed[k] ? 1 : 0;
            buff[i++] = GameStorage.helpSeen[k] ? 1 : 0;
        }
        buff[i++] = GameStorage.points;
        buff[i++] = GameStorage.credits;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 3; j++) {
                buff[i++] = GameStorage.upgrades[k][j];
            }
        }
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 12; j++) {
                buff[i++] = GameStorage.firstPlaces[k][j] ? 1 : 0;
            }
        }
        for (int j = 0; j < 10; j++) {
            buff[i++] = GameStorage.achievements[j] ? 1 : 0;
        }
        writeInts("rmsPlayer", buff);
    }

    public static void saveProgress() {
        // 64 = 4 single values + 3 × (4 + 4 + 12) flags.
        int[] buff = new int[64];
        int i = 0;
        buff[i++] = GameStorage.stage;
        buff[i++] = GameStorage.world;
        buff[i++] = GameStorage.subLevel;
        buff[i++] = GameStorage.bonus;
        for (int k = 0; k < 3; k++) {
            for (int j = 0; j < 4; j++) {
                buff[i++] = GameStorage.tutorialSeen[k][j] ? 1 : 0;
            }
            for (int j = 0; j < 4; j++) {
                buff[i++] = GameStorage.worldsOpen[k][j] ? 1 : 0;
            }
            for (int j = 0; j < 12; j++) {
                buff[i++] = GameStorage.levelsOpen[k][j] ? 1 : 0;
            }
        }
        writeInts("rmsProgress", buff);
    }

    public static void saveRecords() {
        int[] buff = new int[12];
        int i = 0;

        for (int j = 0; j < 12; j++) {
            buff[i++] = GameStorage.records[j];
        }
        writeInts("rmsRecord", buff);

    }

    private static void writeRecord(String sRecord, byte[] info) {
        RecordStore rs = null;
        try {
            // Existence is checked before opening with create set to true, because that open would
            // create the store and the check could then no longer tell a new store from an old
            // one.
            boolean hasRecord = recordStoreExists(sRecord);
            rs = RecordStore.openRecordStore(sRecord, true);

            // In a newly created store the first added record gets ID 1, the ID that readRecord
            // and the else branch use, so later saves overwrite that record in place. Errors are
            // only printed, and the finally block closes the store whichever path ran.
            if (!hasRecord) {
                rs.addRecord(info, 0, info.length);
            } else {
                rs.setRecord(1, info, 0, info.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void writeInts(String sRecord, int[] array) {
        int i = 0;

        byte[] buff = new byte[array.length * 4];

        while (i < buff.length) {
            // Writes each int high byte first; the byte cast keeps the low 8 bits of each shifted
            // value, so 300 becomes 00 00 01 2C, the order readInts expects.
            buff[i] = (byte) (array[i / 4] >> 24);
            buff[i + 1] = (byte) (array[i / 4] >> 16);
            buff[i + 2] = (byte) (array[i / 4] >> 8);
            buff[i + 3] = (byte) (array[i / 4]);
            i += 4;
        }
        writeRecord(sRecord, buff);
    }

    public static boolean secondItemSlot;

    public static boolean gameStarted;

    public static int difficulty;

    public static boolean[] hintUsed;

    public static boolean[] helpSeen;

    public static int points;

    public static int credits;

    public static int[][] upgrades;

    public static boolean[][] firstPlaces;

    public static boolean[] achievements;

    public static int[] records;

    public static int stage, world, subLevel, bonus;

    /**
     * These three tables each have 3 rows, and loadAll and saveProgress interleave them row by row
     * rather than storing each table whole.
     */
    public static boolean[][] tutorialSeen;

    public static boolean[][] worldsOpen;
    public static boolean[][] levelsOpen;

    public static StringBuffer qqNumber;
}
