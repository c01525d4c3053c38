/*
 * Keeps stats for five sections and stores them, together with state held by the menu and the game
 * screen, as one record in the "wordsearch" record store. save() serializes everything into a byte
 * array before it opens, writes and closes the store. load() reads the same fields back in the
 * same order, so the two loops must change together. Both methods need midlet.menu and
 * midlet.gameScreen to be built first, because they read and write those objects' arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// the saved game: each section's stats, the goodies, how far the section list is open
public final class GameStore {

    public MainMidlet midlet;
    public RecordStore recordStore;
    /**
     * Each of these arrays is indexed by section, 0 to 4.
     */
    public int[] attempts = new int[5];
    public int[] bestTimes = new int[5];
    public int[] scores = new int[5];
    public int[] totalTimes = new int[5];

    public GameStore(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public final void save() throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeInt(this.attempts[i]);
            out.writeInt(this.bestTimes[i]);
            out.writeInt(this.scores[i]);
            out.writeInt(this.totalTimes[i]);
            out.writeByte(this.midlet.menu.assets[i]);
            out.writeBoolean(this.midlet.gameScreen.bonusUnlocked[i]);
        }
        for (int i = 0; i < this.midlet.menu.unlocked.length; i++) {
            out.writeBoolean(this.midlet.menu.unlocked[i]);
        }
        // The layout is 18 bytes per section (four ints, a byte and a boolean), then one boolean
        // per unlocked entry, then this int.
        out.writeInt(this.midlet.menu.maxIndexPerMenu[2]);
        byte[] data = bytes.toByteArray();
        this.recordStore = RecordStore.openRecordStore("wordsearch", true);
        try {
            // The first addRecord in a new store gets record ID 1, which setRecord here and
            // getRecord in load() both use.
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
        } finally {
            close();
        }
    }

    public final void load() throws RecordStoreException, IOException {
        this.recordStore = RecordStore.openRecordStore("wordsearch", true);
        try {
            if (this.recordStore.getNumRecords() == 0) {
                // An empty store leaves every field as it is.
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStore.getRecord(1)));
            // grandTotal is rebuilt from zero as the sum of the five loaded scores.
            this.midlet.menu.grandTotal = 0;
            for (int i = 0; i < 5; i++) {
                this.attempts[i] = in.readInt();
                this.bestTimes[i] = in.readInt();
                this.scores[i] = in.readInt();
                this.totalTimes[i] = in.readInt();
                this.midlet.menu.assets[i] = in.readByte();
                this.midlet.gameScreen.bonusUnlocked[i] = in.readBoolean();
                this.midlet.menu.grandTotal += this.scores[i];
            }
            for (int i = 0; i < this.midlet.menu.unlocked.length; i++) {
                this.midlet.menu.unlocked[i] = in.readBoolean();
            }
            this.midlet.menu.maxIndexPerMenu[2] = in.readInt();
        } finally {
            close();
        }
    }

    public final void close() throws RecordStoreException {
        if (this.recordStore != null) {
            RecordStore open = this.recordStore;
            // The field is cleared before closing, so a close that throws leaves no stale
            // reference and a second close() does nothing.
            this.recordStore = null;
            open.closeRecordStore();
        }
    }
}
