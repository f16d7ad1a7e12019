/*
 * Stand-in for the billing library's launch-count trial, which no registry serves. It keeps the
 * launches that passed in a record store of its own and answers expired once they reach
 * LAUNCHES. It never answers paid: no key, setting or date lifts the limit.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TrialOnLaunches {

    public static final int LAUNCHES = 5;

    private static final String STORE = "trial";

    private TrialOnLaunches() {
    }

    public static boolean expirationOnLaunches(MIDlet midlet) {
        return readCount() >= LAUNCHES;
    }

    // Counts the launch that passed the check
    public static void setIsCheckedExpiration() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            byte[] count = new byte[] {(byte) (readCount(store) + 1)};
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
    }

    private static int readCount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            return readCount(store);
        } catch (RecordStoreException e) {
            // A store that cannot be read counts as used up, so the trial is not lifted.
            return LAUNCHES;
        } finally {
            close(store);
        }
    }

    private static int readCount(RecordStore store) throws RecordStoreException {
        if (store.getNumRecords() == 0) {
            return 0;
        }
        return store.getRecord(1)[0];
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
}
