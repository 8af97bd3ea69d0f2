/*
 * Persists a list of strings as one RMS record: save writes them as consecutive modified UTF-8
 * entries into record 1, and load reads them back until the bytes run out. load never throws: any
 * failure, including a missing store, returns the caller's defaultValue array itself, which
 * callers can detect by identity.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class SettingsStorage
{
   static final String[] load(String settingsRecordName, String[] defaultValue)
   {
      String[] result = defaultValue;
      try
      {
         RecordStore settingsStore = RecordStore.openRecordStore(settingsRecordName, false);
         try
         {
            // The nested try closes the store even when the record is missing or unreadable.
            DataInputStream loader = new DataInputStream(new ByteArrayInputStream(settingsStore.getRecord(1)));
            var loadedValues = new Vector();
            while(loader.available() > 0)
            {
               loadedValues.addElement(loader.readUTF());
            }
            loader.close();
            result = new String[loadedValues.size()];
            loadedValues.copyInto(result);
         }
         catch(Exception e) { } // ignore, result already set to defaultValue
         settingsStore.closeRecordStore();
      }
      catch(Exception e) { } // ignore, result already set to defaultValue
      return result;
   }
   
   static final void save(String settingsRecordName, String[] settings) throws Exception
   {
      var buf = new ByteArrayOutputStream();
      var saver = new DataOutputStream(buf);
      for(var i = 0; i < settings.length; i++)
      {
         saver.writeUTF(settings[i]);
      }
      var recordToStore = buf.toByteArray();
      saver.close();
      RecordStore settingsStore = RecordStore.openRecordStore(settingsRecordName, true);
      try
      {
         // A new store has no records, so the first save adds one, which RMS numbers 1; later
         // saves overwrite that record.
         if(settingsStore.getNumRecords() < 1)
         {
            settingsStore.addRecord(recordToStore, 0, recordToStore.length);
         }
         else
         {
            settingsStore.setRecord(1, recordToStore, 0, recordToStore.length);
         }
      }
      finally
      {
         settingsStore.closeRecordStore();
      }
   }
}
