import javax.microedition.rms.RecordStore;

// The save: career progress, first-run flag and the driver's name, kept in one RMS record.
public final class SaveData
{
    static SaveData instance;
    // 2 next race of the championship, 26 current championship, 27 first-run flag,
    // 28 championships open, 29-31 the driver's name.
    int defaults[] = new int[32];
    byte data[] = new byte[32];

    SaveData()
    {
        defaults[26] = 1;
        defaults[28] = 1;
        defaults[29] = 'n';
        defaults[30] = 'n';
        defaults[31] = 'm';
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) defaults[i];
        }
    }

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
            try {
                RecordStore store = RecordStore.openRecordStore("rally", true);
                if (store.getNumRecords() > 0) {
                    store.getRecord(1, instance.data, 0);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("rally", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
