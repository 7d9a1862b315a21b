/*
 * Keeps the best and last score, a pending score, the count of unlocked levels and a seven-row
 * table of name/value strings, all stored as one record in the record store named "Rat". The
 * constructor loads that record, or writes the defaults as a new record if loading throws.
 * saveScores updates the fields and overwrites record 1. Both paths write the fields in the same
 * order, and neither writes row 0 of the table or cell [1][0].
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameData
{

/**
 * Index 0 holds the best score and index 1 the last saved score.
 */
public int[] scores = {0,0};
public int unlockedLevels = 2;
public int pendingScore;
/**
 * Only rows 1 to 6 are written to the store; on load, [1][0] is rebuilt from the last score.
 */
public String[][] records = new String[7][2];

public GameData()
{
  records[1][0] = "0";
  records[1][1] = "0";
  for (int i = 0; i < 5; i++)
  {
	records[2+i][0]= "-";
	records[2+i][1]= "0";
  }
	
  // This local store hides the String array field of the same name, so the code below reaches the
  // array through this.
  RecordStore records = null;
  
  try
  {
    records = RecordStore.openRecordStore("Rat", true);
    // Only the first record the enumeration returns is read.
    RecordEnumeration recordEnum = records.enumerateRecords(null, null, true);
    int recordId = recordEnum.nextRecordId();
    byte[] recordData = records.getRecord(recordId);
    ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
    DataInputStream dis = new DataInputStream(bais); 
    // The read order must match the write order: best, last, pendingScore, unlockedLevels, a UTF
    // string, then five UTF pairs.
    this.scores[0] = dis.readInt();
    this.scores[1] = dis.readInt();
    this.pendingScore = dis.readInt();
    this.unlockedLevels = dis.readInt();
    this.records[1][0] = "" + this.scores[1];
    this.records[1][1] = dis.readUTF();
    for (int i = 0; i < 5; i++)
    {
      this.records[2+i][0]= dis.readUTF();
      this.records[2+i][1]= dis.readUTF();
    }
    records.closeRecordStore(); 
  }
  catch (Exception e)
  {
	try
	{
	  // With the defaults the record is 49 bytes: the four ints take 16, and each of the eleven
	  // one-character UTF strings takes a 2-byte length plus 1 byte.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(this.scores[0]);
      dos.writeInt(this.scores[1]);
      dos.writeInt(this.pendingScore);
      dos.writeInt(this.unlockedLevels);
      dos.writeUTF(this.records[1][1]);
      for (int i = 0; i < 5; i++)
      {
    	dos.writeUTF(this.records[2+i][0]);
    	dos.writeUTF(this.records[2+i][1]);
      }
      dos.flush();
      dos.close();
      byte[] prefBytes = baos.toByteArray();
      records.addRecord(prefBytes,0,prefBytes.length);
	}
	catch (Exception ex){}
  }
  finally
  {
	try
	{
	  if (records != null) records.closeRecordStore();
	}
	catch (Exception e3){}
  }
}

public final void saveScores(int score, int unlockedLevels, String[][] records)
{
 // The caller's array is kept by reference, so later changes the caller makes to it show here too.
 this.records = records;
 // The best score only rises: with a best of 100, a score of 120 gives {120,120} and a score of 80
 // gives {120,80}.
 if (score > this.scores[0]) this.scores[0] = score;
 this.scores[1] = score;
 this.unlockedLevels = unlockedLevels;
 RecordStore recordStore = null;
 try
 {
   recordStore = RecordStore.openRecordStore("Rat", true);
   
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   DataOutputStream dos = new DataOutputStream(baos);
   dos.writeInt(this.scores[0]);
   dos.writeInt(this.scores[1]);
   dos.writeInt(this.pendingScore);
   dos.writeInt(this.unlockedLevels);
   dos.writeUTF(this.records[1][1]);
   for (int i = 0; i < 5; i++)
   {
     dos.writeUTF(this.records[2+i][0]);
     dos.writeUTF(this.records[2+i][1]);
   }
   dos.flush();
   dos.close();
   
   byte[] prefBytes = baos.toByteArray();
   recordStore.setRecord(1,prefBytes,0,prefBytes.length);
 }
 catch (Exception e){}
 finally
 {
  try
  {
    if (recordStore != null) recordStore.closeRecordStore();
  }
  catch (Exception e3){}
 } 
}

}
