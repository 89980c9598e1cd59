/*
 * Keeps the five best scores as one delimited UTF string in record 1 of the record store "DDBB",
 * mirrored in GMIDlet.canvas.highScores. The constructor either writes an all-zero record on first
 * run or parses the existing one into that array. saveScores merges the canvas's current score
 * into the array and rewrites the record. GMIDlet.canvas must be set before either runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScoreStore {

	 RecordStore recordStore;
	 /**
	  * Each score follows one of the markers @ # $ % ^ in order, and & ends the string.
	  */
	 String scoreData = "@0#0$0%0^0&";
	
	public ScoreStore(GMIDlet parent) {

		try {
		recordStore = RecordStore.openRecordStore("DDBB",true);
		// An empty store means first run. The first record added to a new store gets ID 1, which
		// later getRecord and setRecord calls rely on. This branch leaves the array as the canvas
		// set it.
		if (recordStore.getNumRecords() == 0) {
			// No scores stored yet, store the default values
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(baos);
			scoreData = "@0#0$0%0^0&";
			try {
				writer.writeUTF(scoreData);
				byte[] tmpData = baos.toByteArray();
				writer.close();
				baos.close();
				recordStore.addRecord(tmpData, 0, tmpData.length);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} else {
			// Previous stored records, try to extract highScores from the record
			try {
				byte[] tmpData = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(tmpData);
				DataInputStream reader = new DataInputStream(bais);
				scoreData = reader.readUTF();
			
				reader.close();
				bais.close();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Each score is the text between its marker and the next one; "@120#90$0%0^0&" gives 120,
		// 90, 0, 0, 0.
		GMIDlet.canvas.highScores[0] = Integer.parseInt(scoreData.substring(scoreData.indexOf("@") + 1, scoreData.indexOf("#")));
		GMIDlet.canvas.highScores[1] = Integer.parseInt(scoreData.substring(scoreData.indexOf("#") + 1, scoreData.indexOf("$")));
		GMIDlet.canvas.highScores[2] = Integer.parseInt(scoreData.substring(scoreData.indexOf("$") + 1, scoreData.indexOf("%")));
		GMIDlet.canvas.highScores[3] = Integer.parseInt(scoreData.substring(scoreData.indexOf("%") + 1, scoreData.indexOf("^")));
		GMIDlet.canvas.highScores[4] = Integer.parseInt(scoreData.substring(scoreData.indexOf("^") + 1, scoreData.indexOf("&")));
		}
	System.out.println(scoreData);
	}catch(RecordStoreFullException recordStoreFull)
	{
		recordStoreFull.printStackTrace();
	}catch(RecordStoreNotFoundException recordStoreNotFound)
	{
		recordStoreNotFound.printStackTrace();
	}catch(RecordStoreException recordException)
	{
		recordException.printStackTrace();
	}
}

	/**
	 * Inserts the current score into the descending list by carrying it down: wherever it beats an
	 * entry they swap, and the displaced entry moves on. Example: {500, 300, 200, 100, 50} with
	 * 250 becomes {500, 300, 250, 200, 100}, and 50 drops out. A tie does not displace an entry.
	 */
	final void saveScores() {
		int newScore = Integer.parseInt(GMIDlet.canvas.score.trim());

		// Order last best points
		for (int i = 0; i < 5; i++) {
			if (newScore > GMIDlet.canvas.highScores[i]) {
				int tmp = GMIDlet.canvas.highScores[i];
				GMIDlet.canvas.highScores[i] = newScore;
				newScore = tmp;
			}
		}

		// Update the scoreData String
		scoreData = "@" + GMIDlet.canvas.highScores[0] + "#" + GMIDlet.canvas.highScores[1] + "$" + GMIDlet.canvas.highScores[2] + "%"
				+ GMIDlet.canvas.highScores[3] + "^" + GMIDlet.canvas.highScores[4] + "&";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(baos);
		try {
			writer.writeUTF(scoreData);
			byte[] tmpData = baos.toByteArray();
			// If the store never opened, the new list stays only in memory.
			if (recordStore != null) {
				recordStore.setRecord(1, tmpData, 0, tmpData.length);
			}
			writer.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

}
