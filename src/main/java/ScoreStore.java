/*
 * Keeps saved data as one byte record in a named MIDP record store. Callers write through output,
 * and save copies everything buffered into the store's first record. exists opens the store and,
 * if it can be read, points input at that record's bytes for reading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Saved data kept as the one record of the MIDP record store of the given name.
public final class ScoreStore {

	public DataInputStream input;

	public DataOutputStream output;

	private String name;

	private ByteArrayOutputStream buffer;

	public ScoreStore(String name) {
		this.name = name;
		this.buffer = new ByteArrayOutputStream();
		this.output = new DataOutputStream(this.buffer);
	}

	public final boolean exists() {
		try {
			// Passing false keeps a missing store from being created; the exception lands in the
			// catch and reports false.
			RecordStore store = RecordStore.openRecordStore(this.name, false);
			try {
				this.input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final void save() throws RecordStoreException {
		// The buffer is never reset here, so each save writes every byte written since
		// construction.
		byte[] data = this.buffer.toByteArray();
		RecordStore store = RecordStore.openRecordStore(this.name, true);
		try {
			// An empty store gets its first record added; otherwise record 1 is overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
